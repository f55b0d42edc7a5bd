/*
 * A queued file as stored in MongoDB: a String id, file name, user, device UUID, the names of its
 * chunk files and an upload timestamp. UtilDao.moveFileInfo looks an entry up by this id in one
 * collection, saves it into another and removes it from the first. The id must therefore stay the
 * same across the move.
 */
package com.pg.domain;

import java.util.List;

public class FileInfo {

  private String id;
  private String fileName;
  private String userName;
  private String deviceUUID;
  private List<String> chunkFiles;
  private long uploadedTimestamp;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getDeviceUUID() {
    return deviceUUID;
  }

  public void setDeviceUUID(String deviceUUID) {
    this.deviceUUID = deviceUUID;
  }

  public List<String> getChunkFiles() {
    return chunkFiles;
  }

  public void setChunkFiles(List<String> chunkFiles) {
    this.chunkFiles = chunkFiles;
  }

  public long getUploadedTimestamp() {
    return uploadedTimestamp;
  }

  public void setUploadedTimestamp(long uploadedTimestamp) {
    this.uploadedTimestamp = uploadedTimestamp;
  }
}
