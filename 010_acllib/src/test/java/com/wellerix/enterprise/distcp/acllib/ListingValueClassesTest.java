/*
 * Checks that the two listing value classes survive a round trip through a SequenceFile. For
 * CopyListingFileStatus this covers its ACL entries and xattrs; for DistCpFileStatus it covers its
 * flags and the plain FileStatus it rebuilds.
 */
package com.wellerix.enterprise.distcp.acllib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.AclEntry;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ListingValueClassesTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Permission 0650 gives owner rw-, group r-x and other ---; this constructor sets no ACL,
   * encryption or erasure-coding flag.
   */
  private static final FileStatus FILE = new FileStatus(42, false, 3, 128, 1000, 2000,
      new FsPermission((short) 0650), "alice", "staff", new Path("hdfs://nn/data/f"));

  @SuppressWarnings("unchecked")
  private <T extends Writable> T roundTrip(T value) throws Exception {
    Configuration conf = new Configuration();
    Path file = new Path(new File(tmp.getRoot(), "listing.seq").toURI());
    try (SequenceFile.Writer writer = SequenceFile.createWriter(conf,
        SequenceFile.Writer.file(file), SequenceFile.Writer.keyClass(Text.class),
        SequenceFile.Writer.valueClass(value.getClass()))) {
      writer.append(new Text("/f"), value);
    }
    try (SequenceFile.Reader reader = new SequenceFile.Reader(conf,
        SequenceFile.Reader.file(file))) {
      T read = (T) value.getClass().getDeclaredConstructor().newInstance();
      assertTrue(reader.next(new Text(), read));
      return read;
    }
  }

  @Test
  public void copyListingFileStatusKeepsAclEntriesAndXAttrsInTheListing() throws Exception {
    CopyListingFileStatus status = new CopyListingFileStatus(FILE, FILE.getPermission());
    status.setAclEntries(AclEntry.parseAclSpec("user:bob:r-x,group::r--", true));
    status.setXAttrs(Collections.singletonMap("user.origin", new byte[] {1, 2}));

    CopyListingFileStatus read = roundTrip(status);

    assertEquals(FILE.getPath(), read.getPath());
    assertEquals("alice", read.getOwner());
    // getAclEntriesOnly holds just the two entries that were set. The full list adds user::,
    // mask:: and other:: built from 0650: 6 gives rw-, 5 gives the mask r-x and 0 gives ---.
    assertEquals(status.getAclEntriesOnly(), read.getAclEntriesOnly());
    // the full ACL merges the permission bits (group bits as mask) with the extended entries
    assertEquals(AclEntry.parseAclSpec(
        "user::rw-,user:bob:r-x,group::r--,mask::r-x,other::---", true),
        read.getAclEntries());
    assertArrayEquals(new byte[] {1, 2}, read.getXAttrs().get("user.origin"));

    // Without ACL entries or xattrs, both read back as null, not as empty collections.
    CopyListingFileStatus bare = roundTrip(new CopyListingFileStatus(FILE, FILE.getPermission()));
    assertNull(bare.getAclEntriesOnly());
    assertNull(bare.getXAttrs());
  }

  @Test
  public void distCpFileStatusKeepsItsFlagsAndRebuildsAPlainStatus() throws Exception {
    DistCpFileStatus status = new DistCpFileStatus(FILE);
    // Encrypted stays false from FILE, so the test sees each flag in both states.
    status.setAcl(true);
    status.setErasureCoded(true);

    DistCpFileStatus read = roundTrip(status);
    FileStatus plain = read.toFileStatusObject(false);

    // The false branch must return exactly FileStatus, with the flags passed as booleans and the
    // permission unchanged.
    assertEquals(FileStatus.class, plain.getClass());
    assertTrue(plain.hasAcl());
    assertFalse(plain.isEncrypted());
    assertTrue(plain.isErasureCoded());
    assertEquals(FILE.getLen(), plain.getLen());
    assertEquals(FILE.getPermission(), plain.getPermission());
  }
}
