/*
 * Entry point that parses the options, picks an exporter or importer variant and runs it on a
 * daemon thread. Meanwhile the main thread rewrites the job summary every ten seconds. The process
 * exits with status 0 unless the summary reports fatal errors.
 */
package com.wellerix.enterprise.chive;

import java.io.IOException;

public class Main {
    /**
     * Milliseconds between job summary writes while the task runs.
     */
    private static final long POLL_INTERVAL = 10000L;

    public static void main(String[] args) throws Exception {
        final ChiveOptions options;

        try {
            options = new ChiveOptions(args);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.exit(64); //Exit Code corresponds to EX_USAGE, see sysexits.h
            // Needed so the compiler sees options as definitely assigned, since it cannot know
            // that System.exit never returns.
            return;
        }

        final JobSummary summary = new JobSummary(options);
        final ChiveTask task;
        if (options.isExport()) {
            // Incremental export takes precedence over the multithreading option.
            if (options.isIncremental()) {
                task = new IncrementalExporter(options, summary);
            } else if(options.isUseMultithreading()) {
                task = new MTExporter(options, summary);
            }
            else task = new Exporter(options, summary);
        } else {
            //Store file metadata - version and context to overall job summary
            ChiveUtils.updateJobSummary(summary);

            // The import variant depends only on the multithreading option.
            if(options.isUseMultithreading()) {
                task = new MTImporter(options, summary);
            }
            else task = new Importer(options, summary);
        }

        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            task.execute();
                        } catch (Exception ex) {
                            summary.addError(ex);
                            ex.printStackTrace();
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                            System.err.println("Error occurs, exit with 1.");
                            System.exit(1);
                        } finally {
                            try {
                                task.close();
                            } catch (IOException ex) {
                                System.err.println("Exception occuring during task 'close'.");
                                ex.printStackTrace();
                            }
                        }
                    }
                }
        );
        thread.setName("chive-task");
        // The thread does not keep the JVM alive; the main thread joins it and then calls
        // System.exit.
        thread.setDaemon(true);
        thread.start();

        while (thread.isAlive()) {
            summary.writeSummary();
            // Joining with a timeout lets the loop rewrite the summary about every ten seconds
            // until the task ends.
            thread.join(POLL_INTERVAL);
        }

        summary.writeSummary();
        summary.writeErrorsToStdErr();
        summary.writeCountersToStdErr();

        // Only fatal errors in the summary change the exit status to 1.
        boolean success = !summary.hasFatalErrors();

        int ret = success ? 0 : 1;
        if (ret == 1) {
            System.err.println("Error, exit with 1.");
        }
        System.exit(ret);
    }
}
