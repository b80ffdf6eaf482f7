/*
 * Writes named entries into a zip archive wrapped around a caller's output stream. Callers either
 * open an entry with startEntry or startEntryExt, write to the returned stream and call endEntry,
 * or pass a whole JSON string to add, which runs those same three steps and writes the text in
 * chunks. Only one entry is open at a time, and close flushes and closes the zip stream, which
 * also closes the stream beneath it.
 */
package com.wellerix.enterprise.cnav.utils;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipSink {

  /**
   * Chunk size in characters, 100 * 1024 * 1024 = 104857600.
   */
  private static final int BUFFER_SIZE = 100 * 1024 * 1024;

  public enum FileNames {
    CLUSTER( "cluster" ),
    ENTITIES( "entities" ),
    RELATIONS( "relations" ),
    NAMESPACES( "namespaces" ),
    PROPERTY_MAPPINGS( "property-mappings" ),
    SOURCES( "sources" ),
    SUMMARY( "summary" ),
    IDENTITY_GUID_MAP( "identity-guid-map" ),
    GUID_TYPE_MAP( "guid-type-map" );

    public final String name;

    FileNames( String name ) {
      this.name = name;
    }

    @Override
    public String toString() {
      return name;
    }

    /**
     * Name of the entry inside the archive, so PROPERTY_MAPPINGS gives "property-mappings.json".
     */
    public String toEntryName() {
      return name + FILE_EXTENSION_JSON;
    }
  }

  public static final String FILE_EXTENSION_JSON = ".json";
  private static final Logger LOG = LoggerFactory.getLogger( ZipSink.class );
  private ZipOutputStream zipOutputStream;

  public ZipSink( OutputStream outputStream ) {
    this.zipOutputStream = new ZipOutputStream( outputStream );
  }

  public OutputStream startEntry( String fileName ) throws IOException {
    return startEntryExt( fileName + FILE_EXTENSION_JSON );
  }

  /**
   * The name is used as given, and the returned stream is the zip stream itself, so writes land in
   * this entry until endEntry.
   */
  public OutputStream startEntryExt( String fileName ) throws IOException {
    ZipEntry e = new ZipEntry( fileName );
    this.zipOutputStream.putNextEntry( e );
    return this.zipOutputStream;
  }

  public void endEntry() throws IOException {
    this.zipOutputStream.closeEntry();
  }

  public void add( FileNames fileName, String jsonData ) throws IOException {
    saveToZip( fileName.toString(), jsonData );
  }

  public void setComment( String comment ) {
    this.zipOutputStream.setComment( comment );
  }

  /**
   * Clearing the field makes a second call do nothing, and an IOException is logged, not thrown.
   */
  public void close() {
    try {
      if ( this.zipOutputStream != null ) {
        this.zipOutputStream.flush();
        this.zipOutputStream.close();
        this.zipOutputStream = null;
      }
    } catch ( IOException e ) {
      LOG.error( "Error closing Zip file", e );
    }
  }

  private void saveToZip( String fileName, String jsonData ) throws IOException {
    addToZipStream( fileName, jsonData );
  }

  private void addToZipStream( String entryName, String payload ) throws IOException {
    this.startEntry( entryName );
    this.writeBytes( payload );
    this.endEntry();
  }

  private void writeBytes( String payload ) throws IOException {
    splitAndWriteBytes( payload, BUFFER_SIZE, this.zipOutputStream );
  }

  // Writes the message in chunks of bufferSize characters; an empty message still gets one write
  @VisibleForTesting
  static void splitAndWriteBytes( String msg, int bufferSize, OutputStream os ) throws IOException {
    // For 250 characters and bufferSize 100 this gives ceil(2.5) = 3 writes over 0-100, 100-200
    // and 200-250, while an empty string gives 0, raised to 1.
    int numberOfSplits = (int) Math.ceil( (double) msg.length() / bufferSize );
    if ( numberOfSplits == 0 ) {
      numberOfSplits++;
    } else {
      if ( LOG.isDebugEnabled() ) {
        LOG.debug( "ZipSink: number of splits: {}", numberOfSplits );
      }
    }

    int i = 0;
    for ( int start = 0; i < numberOfSplits; start += bufferSize ) {
      int end = bufferSize + start;
      String s = StringUtils.substring( msg, start, end );
      // getBytes encodes with the platform default charset.
      os.write( s.getBytes() );
      i++;
    }
  }
}
