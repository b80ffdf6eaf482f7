/*
 * Immutable holder for the three pre-copy check results: whether the target has changes, and
 * whether ACLs and extended attributes can be preserved. The no-argument constructor sets all
 * three to false.
 */
package com.wellerix.enterprise.distcp;

import com.wellerix.enterprise.distcp.shaded.jackson.annotate.JsonProperty;

class PreCopyListingCheckSummary {

  @JsonProperty
  private final boolean changesToTarget;
  @JsonProperty
  private final boolean preserveAcl;
  @JsonProperty
  private final boolean preserveXattr;

  public PreCopyListingCheckSummary() {
    this.changesToTarget = false;
    this.preserveAcl = false;
    this.preserveXattr = false;
  }

  public PreCopyListingCheckSummary(boolean changesToTarget, boolean preserveAcl, boolean preserveXattr) {
    this.changesToTarget = changesToTarget;
    this.preserveAcl = preserveAcl;
    this.preserveXattr = preserveXattr;

  }

  public boolean isChangesToTarget() {
    return changesToTarget;
  }

  public boolean isPreserveAcl() {
    return preserveAcl;
  }

  public boolean isPreserveXattr() {
    return preserveXattr;
  }
}
