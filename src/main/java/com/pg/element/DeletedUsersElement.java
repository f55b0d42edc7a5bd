/*
 * Groups the deleted users of one cloud, identified by id and name. Unlike DeletedUser's device
 * list, deletedUsers starts as null, so code iterating getDeletedUsers must check for null first.
 */
package com.pg.element;

import java.util.List;

public class DeletedUsersElement {

  private int cloudId;
  private String cloudName;
  private List<DeletedUser> deletedUsers;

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

  public List<DeletedUser> getDeletedUsers() {
    return deletedUsers;
  }

  public void setDeletedUsers(List<DeletedUser> deletedUsers) {
    this.deletedUsers = deletedUsers;
  }
}
