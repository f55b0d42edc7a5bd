/*
 * Holds one cloud's id together with two day counts kept as plain longs: one for deleting local
 * sync files and folders, and one for deleting temporary chunks. No field is checked, so zero or
 * negative counts are stored as given.
 */
package com.parablu.paracloud.element;

public class CloudPropertyElement {

  private int cloudId;
  private long daysToDeleteLocalSyncFilesAndFolders;
  private long daysToDeleteTmpChunk;

  public int getCloudId() {
    return cloudId;
  }

  public void setCloudId(int cloudId) {
    this.cloudId = cloudId;
  }

  public long getDaysToDeleteLocalSyncFilesAndFolders() {
    return daysToDeleteLocalSyncFilesAndFolders;
  }

  public void setDaysToDeleteLocalSyncFilesAndFolders(long daysToDeleteLocalSyncFilesAndFolders) {
    this.daysToDeleteLocalSyncFilesAndFolders = daysToDeleteLocalSyncFilesAndFolders;
  }

  public long getDaysToDeleteTmpChunk() {
    return daysToDeleteTmpChunk;
  }

  public void setDaysToDeleteTmpChunk(long daysToDeleteTmpChunk) {
    this.daysToDeleteTmpChunk = daysToDeleteTmpChunk;
  }
}
