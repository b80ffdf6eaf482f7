package com.wellerix.enterprise.crypto;

import com.google.common.annotations.VisibleForTesting;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

/**
 * Opens a JCEKS store and extracts the secret stored under a given alias.
 */
public class JceksPasswordExtractor {

  private static final String USAGE = "Usage: JceksPasswordExtractor <creds.jceks> <alias>\n";

  /**
   * Reads the password for a keystore and alias.
   *
   * @param keystoreFilename The location of a JCEKS store.
   * @param keystorePassword The password of the store, also used for the entry.
   * @param alias The alias for the password entry.
   *
   * @return A string containing the password.
   *
   * @throws Exception if the store cannot be read or the alias is not found.
   */
  @VisibleForTesting
  public static String extract(String keystoreFilename, String keystorePassword,
                               String alias) throws Exception {
    // try-with-resources closes the file even when loading or lookup throws.
    try (InputStream is = new FileInputStream(keystoreFilename)) {
      KeyStore keyStore = KeyStore.getInstance("jceks");
      keyStore.load(is, keystorePassword.toCharArray());
      // The store password doubles as the entry password, so entries protected with a different
      // one fail here. The cast assumes a secret-key entry; a private-key entry would throw
      // ClassCastException.
      SecretKeySpec key = (SecretKeySpec) keyStore.getKey(alias, keystorePassword.toCharArray());
      // getKey returns null for an unknown alias rather than throwing.
      if (key == null) {
        throw new IllegalArgumentException("Alias " + alias + " not found");
      }
      // getEncoded returns the raw key bytes; they are decoded with the platform default charset,
      // so non-ASCII secrets depend on that setting.
      return new String(key.getEncoded());
    }
  }

  /**
   * JceksPasswordExtractor usage: {@code JceksPasswordExtractor <creds.jceks> <alias>}
   *
   * We write the extracted password to STDOUT using print and not println
   * to not add any extraneous newlines to the output. This utility can be used
   * when other programs need access to the password, but they do not need the
   * JceksPasswordExtractor API directly.
   */
  public static void main(String[] args) {
    if (args.length != 2) {
      System.err.println(USAGE);
      // Nonzero exit lets calling scripts detect failure, since nothing is written to STDOUT.
      System.exit(1);
    }

    String keystoreFilename = args[0];
    String alias = args[1];
    // Retrieve the password from the environment
    String keystorePassword = System.getenv("HADOOP_CREDSTORE_PASSWORD");
    if (keystorePassword == null) {
      System.err.println("Error: Password not present");
      System.exit(1);
    }

    // Initialized only to satisfy definite assignment; System.exit in the catch means the empty
    // value is never printed.
    String password = "";
    try {
      password = extract(keystoreFilename, keystorePassword, alias);
    } catch (Exception e) {
      System.err.println("Error extracting " + alias + " from " + keystoreFilename + ": " + e);
      System.exit(1);
    }

    System.out.print(password);
  }
}
