/*
 * A user by user name, with the name of the sync policy assigned to it and a flag for whether a
 * backup target is assigned; the flag defaults to false until set.
 */
package com.parablu.pcbd.domain;

public class User {

  private String userName;
  private String syncPolicyName;
  private boolean backupTargetAssigned;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getSyncPolicyName() {
    return syncPolicyName;
  }

  public void setSyncPolicyName(String syncPolicyName) {
    this.syncPolicyName = syncPolicyName;
  }

  public boolean isBackupTargetAssigned() {
    return backupTargetAssigned;
  }

  public void setBackupTargetAssigned(boolean backupTargetAssigned) {
    this.backupTargetAssigned = backupTargetAssigned;
  }
}
