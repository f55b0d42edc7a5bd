/*
 * A backup image record keyed by an ObjectId, with the owning user, file name and path, a device
 * type string, a size in bytes and a last-modified time. Every field is set through a plain setter
 * with no checks, so null strings and zero or negative longs pass through as given. Unlike
 * BackUpImage, it carries no chunk list.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class CMBackUpImage {

  private ObjectId id;
  private String userName;
  private String fileName;
  private String filePath;
  private String deviceType;
  private long sizeInBytes;
  private long lastModifiedTime;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public long getSizeInBytes() {
    return sizeInBytes;
  }

  public void setSizeInBytes(long sizeInBytes) {
    this.sizeInBytes = sizeInBytes;
  }

  public long getLastModifiedTime() {
    return lastModifiedTime;
  }

  public void setLastModifiedTime(long lastModifiedTime) {
    this.lastModifiedTime = lastModifiedTime;
  }
}
