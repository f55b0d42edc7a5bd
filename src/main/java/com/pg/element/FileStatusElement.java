/*
 * The upload and delete outcomes of one file as two flags, both false until set;
 * deleteChunkFromCloud sets the delete flag.
 */
package com.pg.element;

public class FileStatusElement {

  private boolean uploadStatus;
  private boolean deleteStatus;

  public boolean isUploadStatus() {
    return uploadStatus;
  }

  public void setUploadStatus(boolean uploadStatus) {
    this.uploadStatus = uploadStatus;
  }

  public boolean isDeleteStatus() {
    return deleteStatus;
  }

  public void setDeleteStatus(boolean deleteStatus) {
    this.deleteStatus = deleteStatus;
  }
}
