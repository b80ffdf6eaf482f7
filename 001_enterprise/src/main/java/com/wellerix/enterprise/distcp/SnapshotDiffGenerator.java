package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.util.CdhUtils;
import com.wellerix.enterprise.distcp.util.DistCpUtils;
import com.wellerix.enterprise.distcp.util.FsCache;
import com.wellerix.enterprise.distcp.util.VersionChecker;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.DFSUtil;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;

public class SnapshotDiffGenerator {

    private static final Log LOG = LogFactory.getLog(SnapshotDiffGenerator.class);

    private DistCpOptions options;
    private SnapshotMgr snapshotMgr;

    // Diffs by type for each source path, and rename/delete diffs for each target path
    private HashMap<Path, EnumMap<DiffInfo.DiffType, List<DiffInfo>>> srcPathToDiffMap;
    private HashMap<Path, List<DiffInfo>> pathToRenameDeleteDiff;

    // for performance to not build it multiple times, with the source path it was built for
    private DiffInfo[] renameDiffs;
    private Path renameDiffsSourcePath;

    // filter the file which matches the filter and also handles absolute exclusion
    // paths whenever traversing directories and eventually building file listing.
    private CopyFilter copyFilter;

    // Diff report per snapshot path
    private HashMap<Path, Object> diffReportMap = Maps.newHashMap();

    public SnapshotDiffGenerator(DistCpOptions options, SnapshotMgr snapshotMgr) {
        this.options = options;
        this.snapshotMgr = snapshotMgr;
        srcPathToDiffMap = new HashMap<>();
        pathToRenameDeleteDiff = new HashMap<>();

        // The copy filter is set up whether or not a filters file is given
        String filters = null;
        if (options.getFiltersFile() != null) {
            filters = DistCpUtils.getFilterPatterns(options.getFiltersFile());
        }
        // A null filters string is passed when no filters file is set, so copyFilter is never null
        // after this constructor.
        this.copyFilter = CopyFilter.getCopyFilter(filters);
        this.copyFilter.initialize();
    }

    /**
     * This constructor leaves every field null except diffReportMap. Only the static helpers are
     * usable on such an instance.
     */
    public SnapshotDiffGenerator() {}

    // Load the source path from copylist and get snapshot diff for each of them
    public boolean generateDiffs(Configuration conf, boolean useSnapshotRootBasedDiff) throws IOException {
        List<Path> sourcePaths = options.getSourcePaths();
        if (CollectionUtils.isEmpty(sourcePaths)) {
            LOG.warn("No source paths are provided");
            return false;
        }

        // The first source path alone decides the file system, which is then used for all sources.
        Path sourcePath0 = sourcePaths.get(0);
        FileSystem sfs = sourcePath0.getFileSystem(conf);

        if (!(sfs instanceof DistributedFileSystem)) {
            LOG.warn("To use diff-based distcp, the source FileSystem needs to be DistributedFileSystem");
            return false;
        }

        DistributedFileSystem sourceFs = (DistributedFileSystem) sfs;

        Path rootTargetPath = options.getTargetPath();
        boolean isCloudTarget = "target".equals(options.getCloudUsage());
        boolean hadError = false;
        for (Path sourcePath : sourcePaths) {
            LOG.info("Source: Checking changes since last run under " + sourcePath);
            boolean success = getDiffForPath(sourcePath, sourceFs,
                    snapshotMgr.getSnapshottableDirs(),
                    snapshotMgr.getOldSnapshotName(), snapshotMgr.getNewSnapshotName(), isCloudTarget,
                    srcPathToDiffMap, copyFilter, useSnapshotRootBasedDiff);

            // Failure of a single path makes the whole run fail,
            // but the remaining sources are still processed.
            if (!success) {
                hadError = true;
                // No entry is stored for a failed path. getDiffList and related calls for that
                // path would find no map.
                continue;
            }

            EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap = srcPathToDiffMap.get(sourcePath);
            // CLOUD_DELETE entries are not counted. When the only changes are cloud-target
            // renames, their CREATE half still counts.
            int diffCount = diffMap.get(DiffInfo.DiffType.CREATE).size() + diffMap.get(DiffInfo.DiffType.MODIFY).size()
                    + diffMap.get(DiffInfo.DiffType.RENAME).size()
                    + diffMap.get(DiffInfo.DiffType.DELETE).size();
            if (diffCount > 0) {
                LOG.info("Source: Detected " + diffCount + " change(s) under " + sourcePath);
                Path targetPath = DistCpUtils.getTargetPath(options, rootTargetPath, sourcePath);
                List<DiffInfo> renameAndDeleteDiffs = getRenameAndDeleteDiffs(sourcePath, targetPath);
                // Only non-empty lists are stored, so targets with just creates or modifies do not
                // appear in pathToRenameDeleteDiff.
                if(CollectionUtils.isNotEmpty(renameAndDeleteDiffs)) {
                    pathToRenameDeleteDiff.put(targetPath, renameAndDeleteDiffs);
                }
            } else {
                LOG.info("Source: No changes since last run under " + sourcePath);
            }
        }

        return !hadError;
    }

    // Get the diff between the old and new snapshot for the given path and store it in pathToDiffMap.
    //
    // If useSnapshotRootBasedDiff is false, the diff is first tried on the parent of the path instead
    // of the snapshot root; if that fails, the snapshot root is used.
    //
    // The parameter isCloudTarget indicates whether renames must be turned into create and delete.
    private boolean getDiffForPath(final Path path, final DistributedFileSystem fs,
                                   final List<String> snapshottableDirs, final String oldSnapshotName, final String newSnapshotName,
                                   boolean isCloudTarget,
                                   final HashMap<Path, EnumMap<DiffInfo.DiffType, List<DiffInfo>>> pathToDiffMap,
                                   final CopyFilter copyFilter, boolean useSnapshotRootBasedDiff) {
        Path snapshotRootPath = DistCpUtils.findSnapshottablePath(path, snapshottableDirs);
        if (snapshotRootPath != null) {
            LOG.info("Found a snapshottable ancestor (or self): " + snapshotRootPath);
        } else {
            LOG.warn(path + " is not under any snapshottable directories");
            return false;
        }

        try {
            // Check if snapshot is present
            if (!SnapshotMgr.isSnapshotPresent(fs, oldSnapshotName, snapshotRootPath)) {
                logSnapshotNotPresentWarning(oldSnapshotName);
                return false;
            }
            if (!SnapshotMgr.isSnapshotPresent(fs, newSnapshotName, snapshotRootPath)) {
                logSnapshotNotPresentWarning(newSnapshotName);
                return false;
            }

            Object report = null;
            boolean isSnapshotRootBasedDiff = true;
            Path parentPath = path;
            // The diff is first tried on the path's parent, which is cheaper than the snapshot
            // root. If that call throws, isSnapshotRootBasedDiff stays true and the root is used
            // below.
            if (!useSnapshotRootBasedDiff) {
                // The parent is used only when the path lies strictly below the snapshot root. If
                // the path is the root itself, it is diffed as is.
                if (isParentOf(snapshotRootPath, path))
                    parentPath = path.getParent();
                // for performance -- diff off the parent instead of the root for given path
                try {
                    report = getSnapshotDiffReport(fs, parentPath, oldSnapshotName, newSnapshotName);
                    isSnapshotRootBasedDiff = false;
                    LOG.info("snapshotDiffReport with subdir of the snapshot root is successful. ");
                } catch (Exception e) {
                    LOG.info("snapshotDiffReport with subdir of the snapshot root failed. " +
                            "Trying snapshotDiffReport with the snapshot root");
                }
            }

            if (isSnapshotRootBasedDiff) {
                report = getSnapshotDiffReport(fs, snapshotRootPath, oldSnapshotName, newSnapshotName);
            }

            EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap = new EnumMap<DiffInfo.DiffType, List<DiffInfo>>(DiffInfo.DiffType.class);
            // The map is registered before it is filled. If generateDiffForPath throws partway
            // through, a partly filled entry remains in pathToDiffMap even though false is
            // returned.
            pathToDiffMap.put(path, diffMap);

            // Every type gets an empty list, so callers can call get(type).size() without null
            // checks.
            for (DiffInfo.DiffType type : DiffInfo.DiffType.values()) {
                diffMap.put(type, new ArrayList<DiffInfo>());
            }

            Path snapshotReportRootPath = isSnapshotRootBasedDiff ? snapshotRootPath : parentPath;

            generateDiffForPath(path, fs, snapshotReportRootPath, isCloudTarget, copyFilter, report, diffMap, isSnapshotRootBasedDiff);
        } catch (Exception e) {
            LOG.warn("Failed to getDiffForPath - ", e);
            return false;
        }
        return true;
    }

    private Object getSnapshotDiffReport(DistributedFileSystem fs, Path path, String oldSnapshotName, String newSnapshotName) {
        // Reports are cached per report root, because several source paths under the same snapshot
        // root would otherwise recompute the same diff. The cache key ignores the snapshot names,
        // so a single generator assumes one old/new pair.
        Object report = diffReportMap.get(path);
        if (report == null) {
            CdhUtils cdhUtils = VersionChecker.getCdhUtils();
            report = cdhUtils.getSnapshotDiffReport(fs, path, oldSnapshotName, newSnapshotName);
            diffReportMap.put(path, report);
        }
        return report;
    }

    // A "bridge-object" to go from the returned report to a common diff report format
    // typeLabel is the label returned from the diff report. diffType is the enum representation
    @VisibleForTesting
    public static class DiffReportEntry {
        public String typeLabel;
        public DiffInfo.DiffType diffType;
        public String diffSourceStr;
        public String diffTargetStr;

        public DiffReportEntry(String typeLabel, DiffInfo.DiffType diffType, String diffSourceStr, String diffTargetStr) {
            this.typeLabel = typeLabel;
            this.diffType = diffType;
            this.diffSourceStr = diffSourceStr;
            this.diffTargetStr = diffTargetStr;
        }
    }

    // Generate diff for the input path.
    // Diff entries outside the path or excluded by the copy filter are skipped.
    private static void generateDiffForPath(Path path, DistributedFileSystem fs, Path snapshotReportRootPath,
                                            boolean isCloudTarget,
                                            CopyFilter copyFilter,
                                            Object report,
                                            EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap, boolean isSnapshotRootBasedDiff) throws IOException {

        // Turn the list of DiffReport into our own DiffInfo format
        CdhUtils cdhUtils = VersionChecker.getCdhUtils();
        for (Object entry : cdhUtils.getSnapshotDiffReportDiffList(report)) {
            DiffReportEntry diffReportEntry = getDiffReportEntry(entry);
            List<DiffInfo> list = diffMap.get(diffReportEntry.diffType);

            Path diffSrcPath = getEffectiveDiffPath(copyFilter, path, diffReportEntry.diffSourceStr, fs, snapshotReportRootPath);

            // With a snapshot-root based diff, the path itself may lie inside a newly created directory
            if (diffSrcPath == null && isSnapshotRootBasedDiff) {
                diffSrcPath = getRelativePathIfInsideNewDir(copyFilter, path, diffReportEntry, snapshotReportRootPath);
            }

            // The effective path is empty only when the entry resolves to the source path itself,
            // as with the "." entry from a recreated snapshot. The isDirectory check hits the file
            // system for each such entry.
            if (diffSrcPath != null && diffSrcPath.toString().isEmpty() && diffReportEntry.diffType == DiffInfo.DiffType.CREATE && fs.isDirectory(path)) {
                // If a snapshot is deleted, and recreated, but nothing is done (no file/dir added), and the same path is in consideration,
                // HDFS will produce an entry with "Create" and the same name its parent directory.
                // As a workaround, we search for ".", and add that to the deletion list, only if it's a directory.
                diffMap.get(DiffInfo.DiffType.DELETE).add(new DiffInfo(diffSrcPath, null, DiffInfo.DiffType.DELETE));
            }

            if (diffReportEntry.diffType == DiffInfo.DiffType.RENAME) {
                Path diffTgtPath = getEffectiveDiffPath(copyFilter, path, diffReportEntry.diffTargetStr, fs, snapshotReportRootPath);
                // A rename is split by scope. If both ends lie inside the path and pass the
                // filter, it stays a rename, or becomes a create plus a cloud delete for a cloud
                // target. If only the target is in scope it becomes a create, and if only the
                // source is in scope it becomes a delete. If neither end is in scope, nothing is
                // recorded.
                handleRename(diffSrcPath, diffTgtPath, isCloudTarget, diffMap);
            } else {
                if (diffSrcPath != null) {
                    list.add(new DiffInfo(diffSrcPath, null, diffReportEntry.diffType));
                }
            }
        }
    }

    /**
     * If the diff entry is a newly created directory that contains the source path, and the source path
     * passes the copy filter, returns "." so the source path is treated as changed.
     */
    @VisibleForTesting
    public static Path getRelativePathIfInsideNewDir(CopyFilter copyFilter, Path sourcePath,
                                                     DiffReportEntry diffReportEntry,
                                                     Path snapshotRootPath) {
        if (diffReportEntry.diffType == DiffInfo.DiffType.CREATE) {
            // Note that the arguments to isDiffInScope are reversed here. This asks whether the
            // created directory contains sourcePath, not the other way around.
            Path absDiffPath = new Path(snapshotRootPath, diffReportEntry.diffSourceStr);
            boolean sourcePathInsideNewDir = isDiffInScope(absDiffPath, sourcePath);

            if (sourcePathInsideNewDir) {
                if (copyFilter.shouldCopy(sourcePath)) {
                    return new Path(".");
                }
            }
        }
        return null;
    }

    private static Path getEffectiveDiffPath(CopyFilter copyFilter, Path path, String diffStr, DistributedFileSystem fs,
                                             Path snapshotReportRootPath) throws IOException {
        Path diffPath = getRelativePathIfDiffInScope(fs, snapshotReportRootPath, path, diffStr);

        if (diffPath == null)
            return null;

        Path absDiffPath = new Path(path, diffPath);
        // The filter is checked on the absolute path under the source path, not on the relative
        // diff path.
        if (copyFilter.shouldCopy(absDiffPath)) {
            return diffPath;
        } else {
            LOG.debug("Excluding path " + absDiffPath + " from copy due to exclusion filter");
            return null;
        }
    }

    private static DiffReportEntry getDiffReportEntry(Object entry) {
        CdhUtils cdhUtils = VersionChecker.getCdhUtils();
        String typeLabel = cdhUtils.getDiffTypeLabel(cdhUtils.getDiffReportEntryType(entry));
        DiffInfo.DiffType diffType = DiffInfo.DiffType.getTypeFromLabel(typeLabel);

        // fullPath is the relative path
        String diffSourceStr = DFSUtil.bytes2String(cdhUtils.getDiffReportEntrySourcePath(entry));
        // An empty relative path from the report means the report root itself. It is turned into
        // "." so that later Path construction has a non-empty string to work with.
        diffSourceStr = diffSourceStr.isEmpty() ? "." : diffSourceStr;
        String diffTargetStr = null;

        if (diffType == DiffInfo.DiffType.RENAME) {
            diffTargetStr = DFSUtil.bytes2String(cdhUtils.getDiffReportEntryTargetPath(entry));
        }

        return new DiffReportEntry(typeLabel, diffType, diffSourceStr, diffTargetStr);
    }

    private static void handleRename(Path diffSrcPath, Path diffTgtPath, boolean isCloudTarget, EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap) {
        // sourcePath, targetPath are relative path
        if (diffSrcPath != null && diffTgtPath != null) {
            if (isCloudTarget) {
                // Renames are not applied on a cloud target.
                // Instead the target path is created and the source path is deleted.
                diffMap.get(DiffInfo.DiffType.CREATE).add(new DiffInfo(diffTgtPath, null, DiffInfo.DiffType.CREATE));
                diffMap.get(DiffInfo.DiffType.CLOUD_DELETE).add(new DiffInfo(diffSrcPath, null, DiffInfo.DiffType.CLOUD_DELETE));
            } else {
                //HDFS
                diffMap.get(DiffInfo.DiffType.RENAME).add(new DiffInfo(diffSrcPath, diffTgtPath, DiffInfo.DiffType.RENAME));
            }
        } else if (diffSrcPath == null && diffTgtPath != null) {
            diffMap.get(DiffInfo.DiffType.CREATE).add(new DiffInfo(diffTgtPath, null, DiffInfo.DiffType.CREATE));
        } else if (diffSrcPath != null && diffTgtPath == null) {
            diffMap.get(DiffInfo.DiffType.DELETE).add(new DiffInfo(diffSrcPath, null, DiffInfo.DiffType.DELETE));
        }
    }

    private static void logSnapshotNotPresentWarning(String snapshotName) {
        LOG.warn(snapshotName + " is not present. It's normal if this is the first run of the replication " +
                "or previous replication run was failed");
    }

    /**
     * Given a relative diff path, determine whether the snapshot diff is under a certain source path; if it is, gives the
     * relative path between the diff path and given source path
     * (so that you can see whether it's actually *under* source paths)
     * <p>
     * Attention: given diffPath might be blank.
     * In that case, we assume it's pointing to snapshot root.
     * <p>
     * Given source path "/h1/a" and snapshot root "/h1"
     * You can't test whether "/h1/a" is under "/h1/a" because that will give you "."
     * You can't test "/h2" for whether it's under "/h1/a" because that will pop you over the root and get ".."
     */
    @VisibleForTesting
    static Path getRelativePathIfDiffInScope(FileSystem fs, Path snapshotRootPath,
                                             Path sourcePath, String diffPathStr) throws IOException {

        Path relativeDiffPath = null;

        Path absDiffPath;

        if (StringUtils.isBlank(diffPathStr)) {
            absDiffPath = snapshotRootPath;
        } else {
            absDiffPath = new Path(snapshotRootPath, diffPathStr);
        }

        boolean isDiffInScope = isDiffInScope(sourcePath, absDiffPath);

        if (isDiffInScope) {
            relativeDiffPath = new Path(DistCpUtils.getRelativePathWithoutLeadingSlash(sourcePath, absDiffPath));
        }

        return relativeDiffPath;
    }

    private static boolean isDiffInScope(Path sourcePath, Path absDiffPath) {
        String sourcePathString = sourcePath.toUri().getPath();
        String absDiffPathString = absDiffPath.toUri().getPath();
        // Both sides are compared as URI paths without scheme or authority, but isParentOf
        // compares full toString forms. A qualified and an unqualified path can match by equality
        // but never as parent and child.
        return sourcePathString.equals(absDiffPathString) || isParentOf(sourcePath, absDiffPath);
    }

    private DiffInfo[] getCreateAndModifyDiffs(Path sourcePath) {
        EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap = srcPathToDiffMap.get(sourcePath);
        List<DiffInfo> createDiff = diffMap.get(DiffInfo.DiffType.CREATE);
        List<DiffInfo> modifyDiff = diffMap.get(DiffInfo.DiffType.MODIFY);
        List<DiffInfo> diffs = new ArrayList<DiffInfo>(createDiff.size() + modifyDiff.size());
        diffs.addAll(createDiff);
        diffs.addAll(modifyDiff);
        return diffs.toArray(new DiffInfo[diffs.size()]);
    }

    /**
     * Returns true if child is contained in parent
     */
    private static boolean isParentOf(Path parent, Path child) {
        String parentPath = parent.toString();
        String childPath = child.toString();

        if (!parentPath.endsWith("/")) {
            parentPath += "/";
        }

        // The trailing slash is added so that "/h1/ab" is not treated as a child of "/h1/a". The
        // strict length check means a path is never its own parent, so "/h1/a/" under "/h1/a"
        // returns false.
        return childPath.length() > parentPath.length() && childPath.startsWith(parentPath);
    }

    private DiffInfo getRenameItem(DiffInfo diff, HashMap<Path, DiffInfo> renameMap) {
        DiffInfo renameDiffInfo = renameMap.get(diff.source);
        // An exact match is used only for MODIFY, so a modified file that was itself renamed takes
        // the rename's target.
        if (renameDiffInfo != null && diff.getType() == DiffInfo.DiffType.MODIFY) {
            return renameDiffInfo;
        } else {
            // traverse back in the path tree, until a rename diff record is found
            for (Path parent = diff.source.getParent(); parent != null; parent = parent.getParent()) {
                renameDiffInfo = renameMap.get(parent);
                if (renameDiffInfo != null) {
                    return renameDiffInfo;
                }
            }
        }

        return null;
    }

    private Path getTargetPath(Path sourcePath, DiffInfo renameItem) {
        // Both should be relative paths and have the same root
        if (sourcePath.equals(renameItem.source)) {
            return renameItem.target;
        } else {
            String sourceString = sourcePath.toString();

            // + 1 because we also we want to remove the slash
            String remain = sourceString.substring(renameItem.source.toString().length() + 1);
            return new Path(renameItem.target, remain);
        }
    }

    // Return a new list with all the create or modify items converted to final list of DiffInfo.
    // New directories created contain a final name, e.g.
    // If we have
    // mkdir /a/1/2/3
    // mv /a/1 /b/1
    // then /a/1/2/3 is converted to /b/1/2/3
    public ArrayList<DiffInfo> getDiffList(Path sourcePath) {
        // The scheme and authority are stripped because srcPathToDiffMap is keyed by the path as
        // passed into generateDiffs. The lookup only works if those keys are bare paths too.
        sourcePath = new Path(sourcePath.toUri().getPath());

        // Get just the map for this sourcepath
        // this is a map of enumNames (CREATE, DELETE etc.) of diffinfo
        EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap = srcPathToDiffMap.get(sourcePath);

        DiffInfo[] modifyAndCreateDiffs = getCreateAndModifyDiffs(sourcePath);

        // Setup rename map for faster lookup
        List<DiffInfo> renameDiffsList = diffMap.get(DiffInfo.DiffType.RENAME);
        HashMap<Path, DiffInfo> renameMap = Maps.newHashMap();

        for (DiffInfo diffInfo : renameDiffsList) {
            renameMap.put(diffInfo.source, diffInfo);
        }

        ArrayList<DiffInfo> finalListWithTarget = new ArrayList<DiffInfo>();
        for (DiffInfo diff : modifyAndCreateDiffs) {
            DiffInfo renameItem = getRenameItem(diff, renameMap);

            if (renameItem == null) {
                // If we are here, it means no rename entry is found.
                diff.target = diff.source;
            } else {
                // Diff entries are updated in place, so the DiffInfo objects stored in
                // srcPathToDiffMap gain targets as well.
                diff.target = getTargetPath(diff.source, renameItem);
            }

            finalListWithTarget.add(diff);
        }

        return finalListWithTarget;
    }

    /*
     * Generate the list of delete and rename diffs, resolved against the target directory,
     * for changes that must be applied to the target before copying.
     */
    private List<DiffInfo> getRenameAndDeleteDiffs(Path sourcePath, Path targetDir) {

        EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap = srcPathToDiffMap.get(sourcePath);
        List<DiffInfo> renameAndDeleteDiff = new ArrayList<DiffInfo>();

        // Add delete files in renameAndDelete list
        for (DiffInfo diff : diffMap.get(DiffInfo.DiffType.DELETE)) {
            LOG.debug("targetDir=" + targetDir + " diff.tyep=" + diff.getType() +
                    " diff.source=" + diff.source + " diff.target=" + diff.target);
            // Relative diff paths are resolved against the target directory, so the results are
            // absolute target paths ready to be applied before copying.
            Path source = new Path(targetDir, diff.source);
            renameAndDeleteDiff.add(new DiffInfo(source, null, diff.getType()));
        }

        // Add cloud delete files in renameAndDelete list
        for (DiffInfo diff : diffMap.get(DiffInfo.DiffType.CLOUD_DELETE)) {
            LOG.debug("targetDir=" + targetDir + " diff.tyep=" + diff.getType() +
                    " diff.source=" + diff.source + " diff.target=" + diff.target);
            Path source = new Path(targetDir, diff.source);
            renameAndDeleteDiff.add(new DiffInfo(source, null, diff.getType()));
        }

        // Add rename files in renameAndDelete list
        for (DiffInfo diff : diffMap.get(DiffInfo.DiffType.RENAME)) {
            LOG.debug("targetDir=" + targetDir + " diff.tyep=" + diff.getType() +
                    " diff.source=" + diff.source + " diff.target=" + diff.target);
            Path source = new Path(targetDir, diff.source);
            Path target = new Path(targetDir, diff.target);
            renameAndDeleteDiff.add(new DiffInfo(source, target, diff.getType()));
        }

        return renameAndDeleteDiff;
    }

    /**
     * Given a source path returns a set of exclusion paths that belong within that sourcePath and is
     * the target of a rename operation.
     * This can be used to build the traverseExcludeList which will be passed up to minimize the number
     * of files that need to be traversed when computing the source FileStatus objects in copy listing
     */
    public HashSet<String> getTraverseExcludeList(Path newDir, Path sourcePath) {
        sourcePath = new Path(sourcePath.toUri().getPath());
        // renameDiffs is built once per sourcePath and reused while calls pass the same one.
        if (renameDiffs == null || !sourcePath.equals(renameDiffsSourcePath)) {
            renameDiffsSourcePath = sourcePath;
            EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap = srcPathToDiffMap.get(sourcePath);
            List<DiffInfo> renameList = diffMap.get(DiffInfo.DiffType.RENAME);
            renameDiffs = renameList.toArray(new DiffInfo[renameList.size()]);
            Arrays.sort(renameDiffs, DiffInfo.targetComparator);
        }

        // Returns null rather than an empty set when there are no renames at all, so callers must
        // handle null.
        if (renameDiffs.length <= 0) {
            return null;
        }

        boolean foundChild = false;
        HashSet<String> excludeList = new HashSet<String>();
        // This early exit relies on renameDiffs being sorted by target, so that all children of
        // newDir sit next to each other.
        for (DiffInfo diff : renameDiffs) {
            if (isParentOf(newDir, diff.target)) {
                foundChild = true;
                excludeList.add(new Path(sourcePath, diff.target).toUri().getPath());
            } else if (foundChild) {
                // The list is sorted by target, so exit if we've already found a
                // child, but the current diff is not a child.
                return excludeList;
            }
        }

        return excludeList;
    }

    public HashMap<Path, List<DiffInfo>> getPathToRenameDeleteDiff() {
        return pathToRenameDeleteDiff;
    }

    /**
     * Detects changes on the target paths since the old snapshot.
     * Returns true if changes were found or the diff could not be computed for some target path.
     */
    public boolean changesOnTarget(Configuration srcConf, Configuration tgtConf) throws IOException {
        boolean useSnapshotRootBasedDiff = DistCpUtils.shouldUseSnapshotRootBasedDiff(options);
        options = DistCpUtils.convertSrcPathsToSimplePaths(srcConf == null ? tgtConf : srcConf,options);
        List<Path> sourcePaths = options.getSourcePaths();

        if (sourcePaths.size() < 1) {
            LOG.warn("No source paths are provided");
            return false;
        }

        DistCpUtils.disableFsCaching(srcConf, "source");
        DistCpUtils.disableFsCaching(tgtConf, "target");
        Path rootTargetPath = options.getTargetPath();
        FileSystem sfs = FsCache.get(srcConf == null ? tgtConf : srcConf);
        FileSystem tfs = FsCache.get(tgtConf);
        boolean isCloudTarget = "target".equals(options.getCloudUsage());
        // A non-HDFS target is accepted only for cloud replication, and in that case the loop
        // below does no diff at all.
        if (!(tfs instanceof DistributedFileSystem) && !isCloudTarget) {
            LOG.warn("To use diff-based distcp, the target FileSystem needs to be DistributedFileSystem"
                    +"or this should be cloud replication.");
            return false;
        }

        // This cast assumes the source file system is a DistributedFileSystem; no instanceof check
        // is made on sfs here.
        DistributedFileSystem sourceFs = (DistributedFileSystem) sfs;
        String diffErrorMsg = null;
        HashMap<Path, EnumMap<DiffInfo.DiffType, List<DiffInfo>>> tgtPathToDiffMap = new HashMap<>();
        for (Path sourcePath : sourcePaths) {
            Path targetPath = DistCpUtils.getTargetPath(sourceFs, options, rootTargetPath, sourcePath);
            if (!isCloudTarget) {
                LOG.info("Target: Checking changes since last run under " + targetPath);
                DistributedFileSystem distributedTargetFs = (DistributedFileSystem) tfs;
                boolean success = getDiffForPath(targetPath, distributedTargetFs,
                        snapshotMgr.getSnapshottableDirs(),
                        snapshotMgr.getOldSnapshotName(), "", isCloudTarget,
                        tgtPathToDiffMap, copyFilter, useSnapshotRootBasedDiff);

                if (!success) {
                    LOG.info("Target: Failure to get Diff for path " + targetPath);
                    // Only the last message is kept, so with several failing paths the reported
                    // text reflects whichever path failed last.
                    diffErrorMsg = "Failed to use diff for path, ";
                    continue;
                }

                Path logPath = options.getLogPath();
                Path targetDiffFilePath = null;
                // The diff file path is set only when failures are to be raised. Otherwise null is
                // passed to writeChangesOnTargetToFile.
                if (logPath != null && options.getRaiseSnapshotDiffFailures()) {
                    logPath = new Path(logPath.toUri().getPath().replace("PROXY_USER_PLACEHOLDER",
                            UserGroupInformation.getCurrentUser().getShortUserName()));
                    targetDiffFilePath = new Path(logPath, "changesOnTarget.diff");
                }

                EnumMap<DiffInfo.DiffType, List<DiffInfo>> diffMap = tgtPathToDiffMap.get(targetPath);
                int diffCount = diffMap.get(DiffInfo.DiffType.CREATE).size() + diffMap.get(DiffInfo.DiffType.MODIFY).size()
                        + diffMap.get(DiffInfo.DiffType.RENAME).size()
                        + diffMap.get(DiffInfo.DiffType.DELETE).size();
                if (diffCount > 0) {
                    LOG.warn("Target: Detected " + diffCount + " change(s) under " + targetPath);
                    String msg = "Here are the sample changes on target. ";
                    if(targetDiffFilePath != null) {
                        msg += "You can find the complete list of changes at " + targetDiffFilePath;
                    }
                    LOG.warn(msg);
                    DistCpUtils.writeChangesOnTargetToFile(diffMap, targetDiffFilePath, tfs);
                    diffErrorMsg = "There are changes on target, ";
                } else {
                    LOG.info("Target: No changes since last run under " + targetPath);
                }
            }
        }

        if (diffErrorMsg != null) {
            DistCpUtils.handleSnapshotDiffFailure(options, diffErrorMsg);
        }
        // Returns true both when changes were found and when a diff could not be computed, so
        // callers treat either case as a reason to act.
        return diffErrorMsg != null;
    }

    public static void writeDiffToFile(OutputStream os, HashMap<Path, List<DiffInfo>> pathToRenameDeleteDiff) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        try {
            // The map is serialized with Path keys, and readFromFile must be able to turn those
            // keys back into Path.
            mapper.writer().writeValue(os, pathToRenameDeleteDiff);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static HashMap<Path, List<DiffInfo>> readFromFile(InputStream is) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
        try {
            return mapper.readValue(is, new TypeReference<HashMap<Path, List<DiffInfo>>>() {
            });
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
