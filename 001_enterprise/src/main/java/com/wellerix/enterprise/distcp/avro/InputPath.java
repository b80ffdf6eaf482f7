package com.wellerix.enterprise.distcp.avro;

import com.wellerix.enterprise.distcp.shaded.avro.AvroRuntimeException;
import com.wellerix.enterprise.distcp.shaded.avro.Schema;
import com.wellerix.enterprise.distcp.shaded.avro.data.RecordBuilder;
import com.wellerix.enterprise.distcp.shaded.avro.specific.SpecificRecord;
import com.wellerix.enterprise.distcp.shaded.avro.specific.SpecificRecordBase;
import com.wellerix.enterprise.distcp.shaded.avro.specific.SpecificRecordBuilderBase;

/**
 * * Avro view of a DistCp input file.
 *    *
 *    * Contains selected information from the HDFS FileStatus structure.
 */
@SuppressWarnings("all")
public class InputPath extends SpecificRecordBase
    implements SpecificRecord {
  /**
   * The field order in this schema fixes the indices used by get, put and the Builder: 0
   * sourcePath, 1 type, 2 length.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"InputPath\",\"namespace\":\"com.wellerix.enterprise.distcp.avro\",\"doc\":\"* Avro view of a DistCp input file.\\n   *\\n   * Contains selected information from the HDFS FileStatus structure.\",\"fields\":[{\"name\":\"sourcePath\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"type\",\"type\":{\"type\":\"enum\",\"name\":\"PathType\",\"symbols\":[\"FILE\",\"DIRECTORY\",\"SYMLINK\"]}},{\"name\":\"length\",\"type\":\"long\"}]}");
  @Deprecated public java.lang.String sourcePath;
  @Deprecated public PathType type;
  /**
   * Primitive long, so a record never holds a null length; a length never set reads as 0.
   */
  @Deprecated public long length;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use {@link #newBuilder()}.
   */
  public InputPath() {}

  public Schema getSchema() {
    return SCHEMA$;
  }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    // Indices follow the schema field order; any other index throws.
    switch (field$) {
    case 0: return sourcePath;
    case 1: return type;
    // The primitive length is boxed to a Long here.
    case 2: return length;
    default: throw new AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: sourcePath = (java.lang.String)value$; break;
    case 1: type = (PathType)value$; break;
    // Unboxing the value: a null throws NullPointerException rather than storing zero.
    case 2: length = (java.lang.Long)value$; break;
    default: throw new AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'sourcePath' field.
   */
  public java.lang.String getSourcePath() {
    return sourcePath;
  }

  /**
   * Sets the value of the 'sourcePath' field.
   * @param value the value to set.
   */
  public void setSourcePath(java.lang.String value) {
    this.sourcePath = value;
  }

  /**
   * Gets the value of the 'type' field.
   */
  public PathType getType() {
    return type;
  }

  /**
   * Sets the value of the 'type' field.
   * @param value the value to set.
   */
  public void setType(PathType value) {
    this.type = value;
  }

  /**
   * Gets the value of the 'length' field.
   */
  public java.lang.Long getLength() {
    // Never null, since the backing field is a primitive.
    return length;
  }

  /**
   * Sets the value of the 'length' field.
   * @param value the value to set.
   */
  public void setLength(java.lang.Long value) {
    // Unboxes the value, so passing null throws NullPointerException.
    this.length = value;
  }

  /**
   * Creates a new InputPath RecordBuilder.
   * @return A new InputPath RecordBuilder
   */
  public static com.wellerix.enterprise.distcp.avro.InputPath.Builder newBuilder() {
    return new InputPath.Builder();
  }

  /**
   * Creates a new InputPath RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new InputPath RecordBuilder
   */
  public static com.wellerix.enterprise.distcp.avro.InputPath.Builder newBuilder(com.wellerix.enterprise.distcp.avro.InputPath.Builder other) {
    return new InputPath.Builder(other);
  }

  /**
   * Creates a new InputPath RecordBuilder by copying an existing InputPath instance.
   * @param other The existing instance to copy.
   * @return A new InputPath RecordBuilder
   */
  public static com.wellerix.enterprise.distcp.avro.InputPath.Builder newBuilder(com.wellerix.enterprise.distcp.avro.InputPath other) {
    return new InputPath.Builder(other);
  }

  /**
   * RecordBuilder for InputPath instances.
   */
  public static class Builder extends SpecificRecordBuilderBase<InputPath>
    implements RecordBuilder<InputPath> {

    private java.lang.String sourcePath;
    private PathType type;
    private long length;

    /** Creates a new Builder */
    private Builder() {
      super(com.wellerix.enterprise.distcp.avro.InputPath.SCHEMA$);
    }

    /** Creates a Builder by copying an existing Builder */
    private Builder(com.wellerix.enterprise.distcp.avro.InputPath.Builder other) {
      super(other);
      // The base copies the set flags only; the values are copied here.
      this.sourcePath = other.sourcePath;
      this.type = other.type;
      this.length = other.length;
    }

    /** Creates a Builder by copying an existing InputPath instance */
    private Builder(com.wellerix.enterprise.distcp.avro.InputPath other) {
            super(com.wellerix.enterprise.distcp.avro.InputPath.SCHEMA$);
      // Only fields holding a value valid for their schema are copied and marked set; the rest
      // stay unset and fall back to the schema default in build().
      if (isValidValue(fields()[0], other.sourcePath)) {
        this.sourcePath = (java.lang.String) data().deepCopy(fields()[0].schema(), other.sourcePath);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.type)) {
        this.type = (PathType) data().deepCopy(fields()[1].schema(), other.type);
        fieldSetFlags()[1] = true;
      }
      // The length is boxed before the check and is never null.
      if (isValidValue(fields()[2], other.length)) {
        this.length = (java.lang.Long) data().deepCopy(fields()[2].schema(), other.length);
        fieldSetFlags()[2] = true;
      }
    }

    /** Gets the value of the 'sourcePath' field */
    public java.lang.String getSourcePath() {
      return sourcePath;
    }

    /** Sets the value of the 'sourcePath' field */
    public com.wellerix.enterprise.distcp.avro.InputPath.Builder setSourcePath(java.lang.String value) {
      // validate rejects null for a field whose schema has no null branch, so the value and flag
      // are left unchanged on failure.
      validate(fields()[0], value);
      this.sourcePath = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /** Checks whether the 'sourcePath' field has been set */
    public boolean hasSourcePath() {
      return fieldSetFlags()[0];
    }

    /** Clears the value of the 'sourcePath' field */
    public com.wellerix.enterprise.distcp.avro.InputPath.Builder clearSourcePath() {
      // Resets both the value and the flag, so build() asks for the schema default.
      sourcePath = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'type' field */
    public PathType getType() {
      return type;
    }

    /** Sets the value of the 'type' field */
    public com.wellerix.enterprise.distcp.avro.InputPath.Builder setType(PathType value) {
      validate(fields()[1], value);
      this.type = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /** Checks whether the 'type' field has been set */
    public boolean hasType() {
      return fieldSetFlags()[1];
    }

    /** Clears the value of the 'type' field */
    public com.wellerix.enterprise.distcp.avro.InputPath.Builder clearType() {
      type = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'length' field */
    public java.lang.Long getLength() {
      return length;
    }

    /** Sets the value of the 'length' field */
    public com.wellerix.enterprise.distcp.avro.InputPath.Builder setLength(long value) {
      validate(fields()[2], value);
      this.length = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /** Checks whether the 'length' field has been set */
    public boolean hasLength() {
      return fieldSetFlags()[2];
    }

    /** Clears the value of the 'length' field */
    public com.wellerix.enterprise.distcp.avro.InputPath.Builder clearLength() {
      // Only the flag is cleared; the old length stays in the builder, but build() ignores it and
      // asks for the schema default instead.
      fieldSetFlags()[2] = false;
      return this;
    }

    @Override
    public InputPath build() {
      try {
        InputPath record = new InputPath();
        // Each unset field falls back to its schema default; no field here declares one, so
        // building with any field unset fails.
        record.sourcePath = fieldSetFlags()[0] ? this.sourcePath : (java.lang.String) defaultValue(fields()[0]);
        record.type = fieldSetFlags()[1] ? this.type : (PathType) defaultValue(fields()[1]);
        record.length = fieldSetFlags()[2] ? this.length : (java.lang.Long) defaultValue(fields()[2]);
        return record;
      } catch (Exception e) {
        // Any failure, including a missing default, surfaces as AvroRuntimeException.
        throw new AvroRuntimeException(e);
      }
    }
  }
}
