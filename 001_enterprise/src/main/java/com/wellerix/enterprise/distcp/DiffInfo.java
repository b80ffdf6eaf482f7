package com.wellerix.enterprise.distcp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.Comparator;

import org.apache.hadoop.fs.Path;

/**
 * One entry of a snapshot diff: a path created, modified, renamed or deleted between two
 * snapshots. Source and target are relative paths while the diff is built and absolute target
 * paths in the rename/delete list.
 */
public class DiffInfo {

  /**
   * Orders by target path, so that the entries under one directory are next to each other.
   */
  public static final Comparator<DiffInfo> targetComparator = new Comparator<DiffInfo>() {
    @Override
    public int compare(DiffInfo d1, DiffInfo d2) {
      if (d1.target == null || d2.target == null) {
        return d1.target == null ? (d2.target == null ? 0 : -1) : 1;
      }
      return d1.target.compareTo(d2.target);
    }
  };

  public enum DiffType {
    CREATE, MODIFY, RENAME, DELETE, CLOUD_DELETE;

    /**
     * Maps the label of an HDFS snapshot diff entry ("+", "M", "R", "-") to its type.
     */
    public static DiffType getTypeFromLabel(String label) {
      if ("+".equals(label)) {
        return CREATE;
      } else if ("M".equals(label)) {
        return MODIFY;
      } else if ("R".equals(label)) {
        return RENAME;
      } else if ("-".equals(label)) {
        return DELETE;
      }
      throw new IllegalArgumentException("Unknown diff type label: " + label);
    }
  }

  @JsonSerialize(using = ToStringSerializer.class)
  public Path source;
  @JsonSerialize(using = ToStringSerializer.class)
  public Path target;
  private final DiffType type;

  public DiffInfo(Path source, Path target, DiffType type) {
    this.source = source;
    this.target = target;
    this.type = type;
  }

  @JsonCreator
  DiffInfo(@JsonProperty("source") String source, @JsonProperty("target") String target,
      @JsonProperty("type") DiffType type) {
    this(source == null ? null : new Path(source), target == null ? null : new Path(target), type);
  }

  public DiffType getType() {
    return type;
  }

  @Override
  public String toString() {
    return type + ": " + source + (target != null ? " -> " + target : "");
  }
}
