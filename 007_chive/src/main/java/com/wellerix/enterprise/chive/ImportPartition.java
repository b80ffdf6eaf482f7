package com.wellerix.enterprise.chive;

import com.wellerix.enterprise.chive.shaded.commons.lang.StringUtils;
import com.google.common.annotations.VisibleForTesting;

import org.apache.hadoop.hive.metastore.IMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;

/**
 * Task responsible for checking and then import a partition definition into Metastore
 */
public class ImportPartition extends ImportTask {

  /**
   * Exported partition definition; handlePartition rewrites its storage location and serde
   * parameters in place before it is compared or written.
   */
  private Partition part;

  public ImportPartition(Partition partition) {
    part = partition;
  }

  @Override
  public MTImporter.ImportStatus call() throws Exception {
    ChiveUtils.HiveObjectInfo hiveInfo = new ChiveUtils.HiveObjectInfo(part.getDbName(), part.getTableName());
    Importer.Status status = null;
    try {
      // Uses the metastore client bound to this worker thread, along with the options and summary
      // shared by every task.
      status = handlePartition(getMetastore(), part, options, summary);
    } catch (Exception e) {
      e.printStackTrace();
      status = Importer.Status.ERROR;
      summary.addError(hiveInfo, e);
    }

    return new MTImporter.ImportStatus(hiveInfo, this.getClass().getSimpleName(), status);
  }

  /*
   * Function to compare partition information between current and exported.
   * Returns a message if mismatch is found. null otherwise
   */
  @VisibleForTesting
  static String comparePartitions(Partition exported, Partition current,
      ChiveOptions options) {
    // A values mismatch is reported first. Privileges and parameters are checked only when the
    // matching update switch is off, because when it is on, handlePartition compares them later
    // instead.
    if (!equals(exported.getValues(), current.getValues())) {
      return String
          .format(
              ERROR_MSG_FORMAT,
              "Partition", "values", current.getValues(),
              exported.getValues());
    }
    if (!options.getUpdatePrivileges()
        && !equals(exported.getPrivileges(), current.getPrivileges())) {
      return String.format(
          ERROR_MSG_FORMAT,
          "Partition", "privileges", current.getPrivileges(),
          exported.getPrivileges());
    }
    // Parameters count here only when they are replicated and not set to be updated; with updating
    // on, a difference calls for a rewrite rather than an error.
    if (options.getReplicateParameters()
        && !options.getUpdateParameters()
        && !equals(exported.getParameters(), current.getParameters())) {
      return String.format(
          ERROR_MSG_FORMAT,
          "Partition", "parameters", current.getParameters(),
          exported.getParameters());
    }
    return null;
  }

  /*
   * Function to check if partition already exists. If it doesn't exist, import
   * partition. If partition exists and is identical, do nothing. If partition
   * exists and is different, update partition. If Overwrite mode is not used
   * and partition definition is different, return ERROR
   */
  public static Importer.Status handlePartition(IMetaStoreClient metaStore,
      Partition part, ChiveOptions options, JobSummary summary)
      throws Exception {

    // The filter is checked before anything else, so a partition that is skipped never adds data
    // paths to the summary.
    if (!options.shouldProcessTable(part.getDbName(), part.getTableName())) {
      return Importer.Status.IGNORED;
    }
    String dbName = part.getDbName();
    // might be a different path in the arguments.
    StorageDescriptor sd = part.getSd();
    if (sd != null) {
      // The original (unmapped) location goes into the summary, and only afterwards is the
      // location rewritten to the mapped path.
      summary.addDataPath(ChiveUtils.getPath(dbName, sd.getLocation()));
      sd.setLocation(getMappedPath(dbName, sd.getLocation(), options));

      restoreSerdeProperties(dbName, sd, options, summary);
    }

    Partition current;
    String errMsg;
    boolean match;

    // find the current partition definition
    try {
      // The partition is looked up with the exported values. NoSuchObjectException is the only
      // signal that it is new.
      current = metaStore.getPartition(part.getDbName(),
          part.getTableName(), part.getValues());
    } catch (NoSuchObjectException e) {
      // bingo, add the partition!
      if (!options.isDryRun()) {
        // In dry run nothing is written, yet SUCCESS is still returned.
        metaStore.add_partition(part);
      }
      return Importer.Status.SUCCESS;
    }

    // do the partition definitions match?
    errMsg = comparePartitions(part, current, options);
    // A null or empty message both count as a match.
    match = StringUtils.isEmpty(errMsg);

    // if they don't and the overwrite switch is off, leave now
    if (!match && !options.getOverwrite()) {
      summary.addError(part.getDbName(), part.getTableName(),
          "Partition does not match version in datastore. " + errMsg,
          JobSummary.ErrorType.PARTITION_MISMATCH_ERROR);
      return Importer.Status.ERROR;
    }
    // detailed checks where we normally don't need to go.
    if (match) {
      // The storage descriptor is compared only when the top-level fields match, and the result
      // replaces match outright. The two checks after it can only clear match.
      match = StringUtils.isEmpty(compareSds(part.getSd(),
          current.getSd()));
      if (options.getReplicateParameters() && options.getUpdateParameters()
          && !equals(part.getParameters(), current.getParameters())) {
        match = false;
      }
      if (options.getUpdatePrivileges()
          && !equals(part.getPrivileges(), current.getPrivileges())) {
        match = false;
      }
    }

    // the partitions are not equal. kill the old def and install the new one.
    if (!options.isDryRun() && !match) {
      // The partition is replaced by dropping and re-adding it; passing false keeps the data. If
      // add_partition fails after the drop, the partition is left missing.
      metaStore.dropPartition(current.getDbName(), current.getTableName(),
          current.getValues(), false);
      metaStore.add_partition(part);
    }

    // all done.
    return Importer.Status.SUCCESS;
  }
}
