package com.wellerix.enterprise.cnav.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Options of one run, filled from the command line. It is serialised into the job summary, so the
 * password is left out of JSON.
 */
public class CNavOptions {

  private static final String TEMP_SUFFIX = ".tmp";
  private static final String IDENTITY_GUID_SUFFIX = ".identity-guid-map.zip";
  private static final String GUID_TYPE_SUFFIX = ".guid-type-map.zip";

  private String navigatorURL;
  private String username;
  @JsonIgnore private String password;
  private String clusterName;
  private String outputPath;
  private boolean debug;
  private boolean repair;
  private int pageLimit;

  public String getNavigatorURL() {
    return navigatorURL;
  }

  public void setNavigatorURL(String navigatorURL) {
    this.navigatorURL = navigatorURL;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @JsonIgnore
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getClusterName() {
    return clusterName;
  }

  public void setClusterName(String clusterName) {
    this.clusterName = clusterName;
  }

  public String getOutputPath() {
    return outputPath;
  }

  public void setOutputPath(String outputPath) {
    this.outputPath = outputPath;
  }

  public boolean isDebug() {
    return debug;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public boolean getRepair() {
    return repair;
  }

  public void setRepair(boolean repair) {
    this.repair = repair;
  }

  public int getPageLimit() {
    return pageLimit;
  }

  public void setPageLimit(int pageLimit) {
    this.pageLimit = pageLimit;
  }

  /** True when the server URL is an https one. */
  public boolean getSSL() {
    return navigatorURL != null && navigatorURL.toLowerCase().startsWith("https");
  }

  /**
   * The consistency pass renames this file onto the output while still writing it, so it must
   * stay in the output's directory.
   */
  public String getTempPath() {
    return outputPath + TEMP_SUFFIX;
  }

  public String getIdentityGuidPath() {
    return outputPath + IDENTITY_GUID_SUFFIX;
  }

  public String getGuidTypePath() {
    return outputPath + GUID_TYPE_SUFFIX;
  }
}
