package com.wellerix.enterprise.cnav.pc;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producer/consumer of the work items: start() runs them one after another on a single daemon
 * thread, in the order they were added, while write() hands each item's output over in order.
 * One thread keeps the job summary's metrics, which the items update, free of races.
 */
public class WorkItemManager {
  private static final Logger LOG = LoggerFactory.getLogger(WorkItemManager.class);

  private final List<WorkItem> items = new ArrayList<>();
  private final List<Future<File>> results = new ArrayList<>();
  private ExecutorService executor;

  public void add(WorkItem item) {
    items.add(item);
  }

  public int getSize(String category) {
    int size = 0;
    for (WorkItem item : items) {
      if (item.getCategory().equals(category)) {
        size++;
      }
    }
    return size;
  }

  public void start() {
    executor = Executors.newSingleThreadExecutor(r -> {
      Thread t = new Thread(r, "cnav-work-items");
      t.setDaemon(true);
      return t;
    });
    for (WorkItem item : items) {
      results.add(executor.submit(item::run));
    }
  }

  /**
   * Waits for the item of that category and index, copies its output into the stream and drops
   * its buffer. Returns false when there is no such item or it failed.
   */
  public boolean write(String category, int index, OutputStream os) throws IOException {
    for (int i = 0; i < items.size(); i++) {
      WorkItem item = items.get(i);
      if (!item.getCategory().equals(category) || item.getIndex() != index) {
        continue;
      }
      try {
        File buffer = results.get(i).get();
        Files.copy(buffer.toPath(), os);
        return true;
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return false;
      } catch (ExecutionException e) {
        LOG.error(String.format("%s: %s: Failed!", category, index), e.getCause());
        return false;
      } finally {
        item.delete();
      }
    }
    return false;
  }

  public void clear() {
    if (executor != null) {
      executor.shutdownNow();
    }
    for (WorkItem item : items) {
      item.delete();
    }
  }
}
