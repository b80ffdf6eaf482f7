package com.wellerix.enterprise.distcp.util;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class loader whose path SecurityUtils.setCredPassword extends with the folder of the
 * credential-store password file, so that the keystore provider finds that file as a resource by
 * its bare name. It delegates everything else to the context class loader it was created under.
 */
public class CredentialClassLoader extends URLClassLoader {

  private static CredentialClassLoader instance;

  private CredentialClassLoader(ClassLoader parent) {
    super(new URL[0], parent);
  }

  public static synchronized CredentialClassLoader getInstance() {
    if (instance == null) {
      ClassLoader parent = Thread.currentThread().getContextClassLoader();
      instance = new CredentialClassLoader(
          parent != null ? parent : CredentialClassLoader.class.getClassLoader());
    }
    return instance;
  }

  /**
   * Declared here because SecurityUtils looks it up with getDeclaredMethod on this class.
   */
  @Override
  protected void addURL(URL url) {
    super.addURL(url);
  }
}
