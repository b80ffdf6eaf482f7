/*
 * Entry point of the tool. It parses the arguments, then either runs a full export into the output
 * zip followed by a consistency check, or, in repair mode, only checks and rebuilds an existing
 * output zip. Properties from an optional external file are loaded into a shared static Properties
 * object and handed to the JobSummary before the export. The process ends through System.exit with
 * 0 after a completed check, 1 after any exception, and -1 when the arguments cannot be parsed.
 */
package com.wellerix.enterprise.cnav;

import com.wellerix.enterprise.cnav.models.CNavOptions;
import com.wellerix.enterprise.cnav.utils.ZipSink;
import com.wellerix.enterprise.cnav.utils.ZipSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Main entry to Cnav SDK and tools. */
public class Main {
  private static final Logger LOG = LoggerFactory.getLogger(Main.class);
  /**
   * Path of the properties file, taken from the cnav.properties system property. When it is not
   * set, as when the file is missing, an export runs with no properties.
   */
  private static final String PROPERTIES_FILE = System.getProperty("cnav.properties");
  private static final Properties CNAV_PROPERTIES = new Properties();

  public static void main(String[] args) {
    try {
      LOG.info("CNav: Environment: Properties file:" + PROPERTIES_FILE);
      System.out.println("CNav: Extract: Starting...");
      
      CNavOptions options = CommandLineParser.create(args);
      if (options == null) {
        System.err.println("Done!"); // Error messages are already sent.
        System.exit(-1);
      }
      JobSummary summary = new JobSummary(options);
      // Repair mode skips both loading the properties and the export, so the check works on
      // whatever archive already sits at the output path.
      if (!options.getRepair()) {
        loadProperties();
        summary.setProperties(CNAV_PROPERTIES);
        Exporter exporter =
            new Exporter(summary, new NavApiClient(options, summary), getZipSink(options.getOutputPath()));
        exporter.run();
      }
      // Consume the zip for checks
      if (options.getRepair()) {
        System.out.println("CNav: Extract: Starting consistency checks...");
      }
      EntityConsistencyChecker entityConsistencyChecker = new EntityConsistencyChecker();
      // Runs in both modes; in export mode it reads the archive the exporter has just closed.
      entityConsistencyChecker.check(options, summary);
      summary.writeSummary();
      System.exit(printErrorsConditionally(summary));

    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    } finally {
      LOG.info("CNav: Done!");
      System.out.println("CNav: Done!");
    }
  }

  private static void loadProperties() {
    // A null stream, from an unset or missing file, is allowed here, and the export then runs with
    // an empty Properties object. A read error is only reported and does not stop the run.
    try (InputStream ip = loadPropertiesFromExternalFile()) {
      if (ip == null) {
        LOG.info("Properties not loaded from external file!");
        return;
      }
      CNAV_PROPERTIES.load(ip);
    } catch (IOException e) {
      LOG.error("Failed!", e);
      System.err.println(String.format("File: %s could not be read!", PROPERTIES_FILE));
      e.printStackTrace();
    }
  }

  /** Returns null if unable to load. */
  private static InputStream loadPropertiesFromExternalFile() {
    if (PROPERTIES_FILE == null) {
      return null;
    }
    // A relative path is resolved against the working directory of the process.
    String propertiesFilePath = Paths.get(PROPERTIES_FILE).toAbsolutePath().toString();
    InputStream ip = null;
    try {
      ip = new FileInputStream(propertiesFilePath);
      LOG.info(String.format("Using %s from resources.", PROPERTIES_FILE));
      return ip;
    } catch (FileNotFoundException e) {
      System.err.println(String.format("File: %s could not be found!", propertiesFilePath));
      e.printStackTrace();
      return ip;
    }
  }

  /**
   * Throws when the file cannot be created, e.g. in a missing directory.
   */
  public static ZipSink getZipSink(String path) throws IOException {
    try {
      return new ZipSink(getOutputStream(path));
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
  }

  /**
   * Return an {@code OutputStream} for writing.
   *
   * @return an {@code OutputStream} for the file
   * @throws IOException
   */
  public static OutputStream getOutputStream(String path) throws IOException {
    // Creates the file or truncates an existing one, so opening a sink on the output path discards
    // its previous contents.
    return new FileOutputStream(new File(path));
  }

  public static ZipSource getZipSource(String path) {
    try {
      // Returns null instead of throwing when the file cannot be opened, after printing the stack
      // trace.
      return new ZipSource(getInputStream(path));
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }
  }

  private static InputStream getInputStream(String path) throws FileNotFoundException {
    return new FileInputStream(path);
  }

  private static int printErrorsConditionally(JobSummary summary) {
    // hasFatalErrors in JobSummary returns false for every summary, so this yields 0.
    int ret = summary.hasFatalErrors() ? 1 : 0;
    if (ret == 1) {
      System.err.println("Error, exit with 1.");
    }
    return ret;
  }
}
