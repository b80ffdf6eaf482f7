package com.wellerix.enterprise.chive;

import com.google.common.base.Objects;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TJSONProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.transport.TIOStreamTransport;
import org.apache.thrift.transport.TTransportException;

/**
 * Several utility methods for working with exports to a file.
 */
public final class ThriftUtils {

  /**
   * Returns the Hive Metastore's meta information package name.
   */
  private static final String hiveMetadataPkgName =
      Database.class.getPackage()
          .getName() + ".";

  /**
   * Returns the Impala's meta information package name.
   */
  private static final String impalaMetadataPkgName = "com.wellerix.impala.";

  private static final String hiveFunctionClassName =
      "org.apache.hadoop.hive.metastore.api.Function";

  private final static String enterpriseMetadataPkgName =
      "com.wellerix.enterprise.chive";

  private final static String hmsApiIndexName =
      "org.apache.hadoop.hive.metastore.api.Index";

  /**
   * Opens a TProtocol over a {@link File} to be used to read or write Thrift
   * objects from a file.
   *
   * @param path A {@link File} pointing to the export file to create.
   * @return The {@link TProtocol} for the create export file.
   * @throws IOException on file IO exceptions.
   */
  public static TProtocol createExportFile(File path) throws IOException {
    // Create a BufferedOutputStream to the export file. This file will be used
    // to write a TProtocol over using TIOStreamTransport.
    OutputStream out = new BufferedOutputStream(new FileOutputStream(path));

    // Create the TProtocol to use to write Thrift objects to the output stream.
    return new TJSONProtocol(new TIOStreamTransport(null, out));
  }

  /**
   * Opens a TProtocol over an HDFS file path to be used to read or write Thrift
   * objects from a file.
   *
   * @param path An HDFS file path pointing to the export file to create.
   * @return The TProtocol for the created export file.
   * @throws IOException
   */
  public static TProtocol createExportFile(String path) throws IOException {
    // Create the path object for the HDFS file.
    Path hdfsPath = new Path(path);

    // Obtain access to HDFS.
    Configuration conf = new Configuration();
    // Caching is disabled so this writer gets its own FileSystem instance rather than a shared one
    // another user may close.
    ChiveUtils.disableFsCaching(conf);
    FileSystem fs = hdfsPath.getFileSystem(conf);

    // create overwrites an existing file at this path by default.
    FSDataOutputStream fsOut = fs.create(hdfsPath);
    OutputStream out = new BufferedOutputStream(fsOut);

    // Create the TProtocol to use to write Thrift objects to the output stream.
    return new TJSONProtocol(new TIOStreamTransport(null, out));
  }

  /**
   * Opens a TProtocol over an {@link InputStream} to be used to read Thrift
   * objects.
   *
   * @param fs HDFS filesystem where the export file path is qualified in.
   * @param path An HDFS file path pointing to the export file to open.
   * @return The TProtocol for the open export file.
   * @throws IOException
   */
  public static TProtocol openExportFile(FileSystem fs, String path)
      throws IOException {
    // Create the path object for the HDFS file.
    Path hdfsPath = new Path(path);

    // Get the path-qualified filesystem object.
    FileSystem pathFs = hdfsPath.getFileSystem(fs.getConf());

    // The caller owns the returned protocol and must close its transport to release this stream.
    InputStream in = pathFs.open(hdfsPath);

    // Create the TProtocol to use to read Thrift objects from the input stream.
    return new TJSONProtocol(new TIOStreamTransport(in, null));
  }

  /**
   * Reads a series of Thrift objects of type TBase from a TProtocol, returning
   * null when the end of the TProtocol is encountered.
   *
   * @param protocol The TProtocol to read a series of Thrift objects from.
   * @return A TBase object that was read from the TProtocol or null when the
   * end of the TProtocol is encountered.
   * @throws TException Error reading Thrift objects from <code>protocol</code>.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static TBase<?, ?> readObject(TProtocol protocol) throws TException,
      HiveFunctionNotSupportedException, HmsApiIndexNotSupportedException {
    // Read the first field of the struct. Catch the exception that is thrown
    // when the end of the TProtocol is reached and return null to indicate
    // the caller should stop trying to read objects.
    try {
      // Every object is preceded by a typeInfo struct, so reaching end of file here marks a clean
      // end of the stream.
      protocol.readStructBegin();
    } catch (TTransportException tte) {
      // Only end of file ends the sequence; any other transport error is rethrown.
      if (tte.getType() == TTransportException.END_OF_FILE) {
        return null;
      } else {
        throw tte;
      }
    }

    // Read the field of the object. It should be a type info object that
    // specifies the type of the object to read.
    TField field = protocol.readFieldBegin();

    // Check for the expected field.
    if (field.id != 1 || field.type != TType.STRING) {
      // A mismatch means the stream is not positioned at a typeInfo header written by writeObject.
      throw new TException("Object is not a type info object.");
    }

    // Read the type of the object to read.
    String type = protocol.readString();
    protocol.readFieldEnd();
    protocol.readStructEnd();

    // Ensure the type is within either the Hive or Impala Metastore thrift
    // namespace.
    if (type == null ||
        (!type.startsWith(hiveMetadataPkgName) &&
            !type.startsWith(impalaMetadataPkgName) &&
            !type.startsWith(enterpriseMetadataPkgName))) {
      // Only classes from the known metadata packages may be instantiated, so arbitrary class
      // names in the file are refused.
      throw new IllegalArgumentException("Invalid type: " + type);
    }

    // Index objects are not supported on CDH7; skip the object and report it.
    if (VersionChecker.isContextCdh7() && Objects.equal(type, hmsApiIndexName)) {
      // The Index body is skipped first so the stream stays positioned on the next object and the
      // caller may keep reading after catching.
      TProtocolUtil.skip(protocol, TType.STRUCT);
      throw new HmsApiIndexNotSupportedException(
          "hive.metastore.api.Index object is not supported in CDH 7");
    }

    if (type.compareTo(hiveFunctionClassName) == 0 &&
        !ChiveUtils.supportHiveFunction()) {
      // Unlike the Index case the Function body is not skipped, so the stream is left at the start
      // of that body.
      throw new HiveFunctionNotSupportedException("Hive function not supporeted.");
    } else {
      // Attempt to create a TBase object of the type indicated by the type
      // above.
      TBase<?, ?> object;
      try {
        // Needs a public no-argument constructor, which generated Thrift structs provide.
        object = (TBase<?, ?>) Class.forName(type).newInstance();
      } catch (Exception e) {
        throw new TException("Invalid type: " + type);
      }

      // Read the object.
      object.read(protocol);
      return object;
    }
  }

  /**
   * Writes {@link TBase} objects to a {@link TProtocol} so that when
   * readObject is called on the protocol, the appropriate TBase object of
   * the same type will be created, populated, and returned.
   *
   * @param object The {@link TBase} object to write to the {@link TProtocol}.
   * @param protocol The {@link TProtocol} to write the {@link TBase} object to.
   * @throws TException Error on writing the object.
   */
  @SuppressWarnings("rawtypes")
  public static synchronized void writeObject(TBase object, TProtocol protocol)
      throws TException {
    // Write a field to hold the type info for the object that will follow.
    protocol.writeStructBegin(new TStruct("typeInfo"));
    // Field id 1 and type STRING must match the check in readObject.
    protocol.writeFieldBegin(new TField("type", TType.STRING, (short) 1));
    protocol.writeString(object.getClass().getName());
    protocol.writeFieldEnd();
    protocol.writeStructEnd();

    // Write the object.
    object.write(protocol);
  }

  /**
   * Writes {@link TBase} objects to a {@link TProtocol} so that when
   * readObject is called on the protocol, the appropriate TBase object of
   * the same type will be created, populated, and returned.
   *
   * @param protocol The {@link TProtocol} to write the {@link TBase} object to.
   * @param objects One or more {@link TBase} objects to write to the
   * {@link TProtocol} given by <code>protocol</code>.
   * @throws TException Error on writing the object.
   */
  public static synchronized void writeObject(TProtocol protocol,
      TBase<?, ?>... objects) throws TException {
    if (null != objects) {
      for (TBase<?, ?> object : objects) {
        // Each object gets its own typeInfo header, so readObject can return them one at a time in
        // this order.
        writeObject(object, protocol);
      }
    }
  }

  public static boolean isImpalaObj(TBase<?, ?> o) {
    return o.getClass().getName().startsWith(ThriftUtils.impalaMetadataPkgName);
  }

  public static boolean isHiveFunction(TBase<?, ?> o) {
    return o.getClass().getName().compareTo(ThriftUtils.hiveFunctionClassName) == 0;
  }

  private ThriftUtils() {
  }

  /**
   * Thrown when a Function object is read but ChiveUtils.supportHiveFunction is false.
   */
  public static class HiveFunctionNotSupportedException extends Exception {
    public HiveFunctionNotSupportedException(String message) {
      super(message);
    }
  }

  // Thrown when an Index object is read while running in a CDH7 context
  public static class HmsApiIndexNotSupportedException extends Exception {
    public HmsApiIndexNotSupportedException(String message) {
      super(message);
    }
  }
}
