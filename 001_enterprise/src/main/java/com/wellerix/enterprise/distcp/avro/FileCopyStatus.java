package com.wellerix.enterprise.distcp.avro;

import com.wellerix.enterprise.distcp.shaded.avro.AvroRuntimeException;
import com.wellerix.enterprise.distcp.shaded.avro.Schema;
import com.wellerix.enterprise.distcp.shaded.avro.data.RecordBuilder;
import com.wellerix.enterprise.distcp.shaded.avro.specific.SpecificRecord;
import com.wellerix.enterprise.distcp.shaded.avro.specific.SpecificRecordBase;
import com.wellerix.enterprise.distcp.shaded.avro.specific.SpecificRecordBuilderBase;

/**
 * * Avro view of the copy result of one DistCp path.
 *    *
 *    * Holds the path, its status and an optional message.
 */
@SuppressWarnings("all")
public class FileCopyStatus extends SpecificRecordBase
    implements SpecificRecord {
  /**
   * The field order in this schema fixes the indices used by get, put and the Builder: 0 path,
   * 1 status, 2 message. The message is a union with null, so a record may carry no message.
   */
  public static final Schema SCHEMA$ = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"FileCopyStatus\",\"namespace\":\"com.wellerix.enterprise.distcp.avro\",\"doc\":\"* Avro view of the copy result of one DistCp path.\\n   *\\n   * Holds the path, its status and an optional message.\",\"fields\":[{\"name\":\"path\",\"type\":{\"type\":\"string\",\"avro.java.string\":\"String\"}},{\"name\":\"status\",\"type\":{\"type\":\"enum\",\"name\":\"CopyStatus\",\"symbols\":[\"DELETED\",\"ERROR\",\"SKIPPED\"]}},{\"name\":\"message\",\"type\":[\"null\",{\"type\":\"string\",\"avro.java.string\":\"String\"}]}]}");
  @Deprecated public java.lang.String path;
  @Deprecated public CopyStatus status;
  @Deprecated public java.lang.String message;

  /**
   * Default constructor.  Note that this does not initialize fields
   * to their default values from the schema.  If that is desired then
   * one should use {@link #newBuilder()}.
   */
  public FileCopyStatus() {}

  public Schema getSchema() {
    return SCHEMA$;
  }
  // Used by DatumWriter.  Applications should not call.
  public java.lang.Object get(int field$) {
    switch (field$) {
    case 0: return path;
    case 1: return status;
    case 2: return message;
    default: throw new AvroRuntimeException("Bad index");
    }
  }
  // Used by DatumReader.  Applications should not call.
  @SuppressWarnings(value="unchecked")
  public void put(int field$, java.lang.Object value$) {
    switch (field$) {
    case 0: path = (java.lang.String)value$; break;
    case 1: status = (CopyStatus)value$; break;
    case 2: message = (java.lang.String)value$; break;
    default: throw new AvroRuntimeException("Bad index");
    }
  }

  /**
   * Gets the value of the 'path' field.
   */
  public java.lang.String getPath() {
    return path;
  }

  /**
   * Sets the value of the 'path' field.
   * @param value the value to set.
   */
  public void setPath(java.lang.String value) {
    this.path = value;
  }

  /**
   * Gets the value of the 'status' field.
   */
  public CopyStatus getStatus() {
    return status;
  }

  /**
   * Sets the value of the 'status' field.
   * @param value the value to set.
   */
  public void setStatus(CopyStatus value) {
    this.status = value;
  }

  /**
   * Gets the value of the 'message' field.
   */
  public java.lang.String getMessage() {
    return message;
  }

  /**
   * Sets the value of the 'message' field.
   * @param value the value to set.
   */
  public void setMessage(java.lang.String value) {
    this.message = value;
  }

  /**
   * Creates a new FileCopyStatus RecordBuilder.
   * @return A new FileCopyStatus RecordBuilder
   */
  public static com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder newBuilder() {
    return new FileCopyStatus.Builder();
  }

  /**
   * Creates a new FileCopyStatus RecordBuilder by copying an existing Builder.
   * @param other The existing builder to copy.
   * @return A new FileCopyStatus RecordBuilder
   */
  public static com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder newBuilder(com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder other) {
    return new FileCopyStatus.Builder(other);
  }

  /**
   * Creates a new FileCopyStatus RecordBuilder by copying an existing FileCopyStatus instance.
   * @param other The existing instance to copy.
   * @return A new FileCopyStatus RecordBuilder
   */
  public static com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder newBuilder(com.wellerix.enterprise.distcp.avro.FileCopyStatus other) {
    return new FileCopyStatus.Builder(other);
  }

  /**
   * RecordBuilder for FileCopyStatus instances.
   */
  public static class Builder extends SpecificRecordBuilderBase<FileCopyStatus>
    implements RecordBuilder<FileCopyStatus> {

    private java.lang.String path;
    private CopyStatus status;
    private java.lang.String message;

    /** Creates a new Builder */
    private Builder() {
      super(com.wellerix.enterprise.distcp.avro.FileCopyStatus.SCHEMA$);
    }

    /** Creates a Builder by copying an existing Builder */
    private Builder(com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder other) {
      super(other);
    }

    /** Creates a Builder by copying an existing FileCopyStatus instance */
    private Builder(com.wellerix.enterprise.distcp.avro.FileCopyStatus other) {
      super(com.wellerix.enterprise.distcp.avro.FileCopyStatus.SCHEMA$);
      if (isValidValue(fields()[0], other.path)) {
        this.path = (java.lang.String) data().deepCopy(fields()[0].schema(), other.path);
        fieldSetFlags()[0] = true;
      }
      if (isValidValue(fields()[1], other.status)) {
        this.status = (CopyStatus) data().deepCopy(fields()[1].schema(), other.status);
        fieldSetFlags()[1] = true;
      }
      if (isValidValue(fields()[2], other.message)) {
        this.message = (java.lang.String) data().deepCopy(fields()[2].schema(), other.message);
        fieldSetFlags()[2] = true;
      }
    }

    /** Gets the value of the 'path' field */
    public java.lang.String getPath() {
      return path;
    }

    /** Sets the value of the 'path' field */
    public com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder setPath(java.lang.String value) {
      validate(fields()[0], value);
      this.path = value;
      fieldSetFlags()[0] = true;
      return this;
    }

    /** Checks whether the 'path' field has been set */
    public boolean hasPath() {
      return fieldSetFlags()[0];
    }

    /** Clears the value of the 'path' field */
    public com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder clearPath() {
      path = null;
      fieldSetFlags()[0] = false;
      return this;
    }

    /** Gets the value of the 'status' field */
    public CopyStatus getStatus() {
      return status;
    }

    /** Sets the value of the 'status' field */
    public com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder setStatus(CopyStatus value) {
      validate(fields()[1], value);
      this.status = value;
      fieldSetFlags()[1] = true;
      return this;
    }

    /** Checks whether the 'status' field has been set */
    public boolean hasStatus() {
      return fieldSetFlags()[1];
    }

    /** Clears the value of the 'status' field */
    public com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder clearStatus() {
      status = null;
      fieldSetFlags()[1] = false;
      return this;
    }

    /** Gets the value of the 'message' field */
    public java.lang.String getMessage() {
      return message;
    }

    /** Sets the value of the 'message' field; null is valid, as the schema allows it */
    public com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder setMessage(java.lang.String value) {
      validate(fields()[2], value);
      this.message = value;
      fieldSetFlags()[2] = true;
      return this;
    }

    /** Checks whether the 'message' field has been set */
    public boolean hasMessage() {
      return fieldSetFlags()[2];
    }

    /** Clears the value of the 'message' field */
    public com.wellerix.enterprise.distcp.avro.FileCopyStatus.Builder clearMessage() {
      message = null;
      fieldSetFlags()[2] = false;
      return this;
    }

    @Override
    public FileCopyStatus build() {
      try {
        FileCopyStatus record = new FileCopyStatus();
        record.path = fieldSetFlags()[0] ? this.path : (java.lang.String) defaultValue(fields()[0]);
        record.status = fieldSetFlags()[1] ? this.status : (CopyStatus) defaultValue(fields()[1]);
        record.message = fieldSetFlags()[2] ? this.message : (java.lang.String) defaultValue(fields()[2]);
        return record;
      } catch (Exception e) {
        throw new AvroRuntimeException(e);
      }
    }
  }
}
