/*
 * Drives one export run. It fetches cluster, source, namespace and mapping JSON from a
 * NavApiProvider and writes each as a named entry of the output zip, then streams relations and
 * entities, then writes a summary entry. Each step marks its operation in the JobSummary as Start,
 * then Done or Error. An IOException on one entry is recorded instead of stopping the run. The
 * sink is closed and the provider cleared when run ends, whether or not it fails.
 */
package com.wellerix.enterprise.cnav;

import com.wellerix.enterprise.cnav.utils.ZipSink;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to format Json output from Navigator APIs and write to file
 *
 */
public class Exporter {

  private static final Logger LOG = LoggerFactory.getLogger(Exporter.class);

  private final NavApiProvider apiProvider;
  private final JobSummary summary;
  private final ZipSink sink;

  public Exporter(JobSummary summary, NavApiProvider apiProvider, ZipSink zipSink) {
    this.summary = summary;
    this.apiProvider = apiProvider;
    this.sink = zipSink;
  }
  /** Call the APIs and Write to the file specified */
  public void run() throws InterruptedException {
    try {
      long startTime = System.nanoTime();
      summary.addMetric("StartTime", startTime);
      write(sink, ZipSink.FileNames.CLUSTER, apiProvider.getCluster());

      write(sink, ZipSink.FileNames.SOURCES, apiProvider.getSources());
      write(sink, ZipSink.FileNames.NAMESPACES, apiProvider.getNamespaceAndProperties());
      write(sink, ZipSink.FileNames.PROPERTY_MAPPINGS, apiProvider.getMappings());

      // Called after the four metadata entries are written and before relations and entities are
      // streamed from the provider.
      this.apiProvider.process();

      writeRelations(sink, ZipSink.FileNames.RELATIONS.toString());
      writeEntities(sink);

      long endTime = System.nanoTime();
      summary.addMetric("EndTime", endTime);
      summary.addMetric("Duration", endTime - startTime);
      // The conversion truncates to whole minutes: a run of 150 seconds gives a Duration of
      // 150,000,000,000 and a DisplayDuration of 2.
      summary.addMetric("DisplayDuration", TimeUnit.NANOSECONDS.toMinutes(endTime - startTime));
      // The summary entry captures only the metrics and errors collected up to this point, so
      // later changes to the summary do not reach it.
      write(sink, ZipSink.FileNames.SUMMARY, summary.writeSummary());
      summary.writeErrorsToStdErr();
      LOG.info(summary.writeSummary());
    } finally {
      if (sink != null) {
        sink.close();
      }
      apiProvider.clear();
    }
  }

  /**
   * A failed entry stays as Error in operations, with its exception in errors.
   */
  private void write(ZipSink sink, ZipSink.FileNames fileName, String jsonData) {
    summary.startOperation(fileName.toString());
    try {
      sink.add(fileName, jsonData);
      summary.endOperation(fileName.toString());
    } catch (IOException e) {
      e.printStackTrace();
      summary.addError(fileName.toString(), e);
      summary.errorOperation(fileName.toString());
      return;
    }
  }

  private void writeRelations(ZipSink sink, String fileName) {
    summary.startOperation(fileName);
    try {
      // Relations and entities are streamed straight into an open entry instead of being built as
      // one string, and endEntry is called before the next entry starts.
      OutputStream outputStream = sink.startEntry(fileName);
      this.apiProvider.writeRelations(outputStream);
      sink.endEntry();
      summary.endOperation(fileName);
    } catch (IOException e) {
      summary.addError(fileName, e);
      summary.errorOperation(fileName);
      return;
    }
  }

  private void writeEntities(ZipSink sink) {
    String fileName = ZipSink.FileNames.ENTITIES.toString();
    summary.startOperation(fileName);
    try {
      OutputStream outputStream = sink.startEntry(fileName);
      this.apiProvider.writeEntities(outputStream);
      sink.endEntry();
      summary.endOperation(fileName);
    } catch (IOException e) {
      summary.addError(fileName, e);
      summary.errorOperation(fileName);
      return;
    }
  }

  /** Close the file */
  public void close() {
    if (sink == null) {
      return;
    }

    sink.close();
  }
}
