/*
 * A cloud with an integer id, a name and its list of customisable details. The list starts empty
 * rather than null, but setCloudCustomisableDetails can replace it with null. The getter hands out
 * the live list itself, not a copy.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

public class Cloud {

  private int cloudId;
  private String cloudName;
  private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<>();

  public int getCloudId() {
    return cloudId;
  }

  public void setCloudId(int cloudId) {
    this.cloudId = cloudId;
  }

  public String getCloudName() {
    return cloudName;
  }

  public void setCloudName(String cloudName) {
    this.cloudName = cloudName;
  }

  public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
    return cloudCustomisableDetails;
  }

  public void setCloudCustomisableDetails(List<CloudCustomisableDetails> cloudCustomisableDetails) {
    this.cloudCustomisableDetails = cloudCustomisableDetails;
  }
}
