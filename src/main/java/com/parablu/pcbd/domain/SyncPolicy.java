/*
 * A sync policy by name, with a day count for purging files and a dedup setting kept as a String;
 * no field is checked, so zero or negative counts pass.
 */
package com.parablu.pcbd.domain;

public class SyncPolicy {

  private String policyName;
  private int noOfDaysToPurgeFile;
  private String dedup;

  public String getPolicyName() {
    return policyName;
  }

  public void setPolicyName(String policyName) {
    this.policyName = policyName;
  }

  public int getNoOfDaysToPurgeFile() {
    return noOfDaysToPurgeFile;
  }

  public void setNoOfDaysToPurgeFile(int noOfDaysToPurgeFile) {
    this.noOfDaysToPurgeFile = noOfDaysToPurgeFile;
  }

  public String getDedup() {
    return dedup;
  }

  public void setDedup(String dedup) {
    this.dedup = dedup;
  }
}
