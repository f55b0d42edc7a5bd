/*
 * A chunk entry keyed by an ObjectId, holding its md5, owning user, the name it has in the cloud,
 * a reference count and a delete-started flag. DeleteExternalStorageDataService selects entries
 * whose refCount is 0 and whose deleteStarted is not true, and sets the flag on them. It treats
 * several entries that have one cloudChunkName as sharing one chunk.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class ChunkDetail {

  private ObjectId id;
  private String md5;
  private String userName;
  private String cloudChunkName;
  private int refCount;
  private boolean deleteStarted;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getCloudChunkName() {
    return cloudChunkName;
  }

  public void setCloudChunkName(String cloudChunkName) {
    this.cloudChunkName = cloudChunkName;
  }

  public int getRefCount() {
    return refCount;
  }

  public void setRefCount(int refCount) {
    this.refCount = refCount;
  }

  public boolean isDeleteStarted() {
    return deleteStarted;
  }

  public void setDeleteStarted(boolean deleteStarted) {
    this.deleteStarted = deleteStarted;
  }
}
