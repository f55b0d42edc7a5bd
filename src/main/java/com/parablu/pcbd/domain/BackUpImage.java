/*
 * A backed-up file record keyed by a MongoDB ObjectId, with its file name, owning user, device
 * path, status string, size and last server-modified time. Its content is described by chunkFiles,
 * a list whose entries each carry only an md5. The list starts as null rather than empty, so code
 * reading getChunkFiles must allow for null until setChunkFiles is called. Sizes and times are
 * plain longs with no unit or range check.
 */
package com.parablu.pcbd.domain;

import java.util.List;
import org.bson.types.ObjectId;

public class BackUpImage {

  private ObjectId id;
  private String fileName;
  private String userName;
  private String devicePath;
  private String status;
  private long size;
  private long lastServerModifiedTime;
  private List<ChunkFile> chunkFiles;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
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

  public String getDevicePath() {
    return devicePath;
  }

  public void setDevicePath(String devicePath) {
    this.devicePath = devicePath;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public long getLastServerModifiedTime() {
    return lastServerModifiedTime;
  }

  public void setLastServerModifiedTime(long lastServerModifiedTime) {
    this.lastServerModifiedTime = lastServerModifiedTime;
  }

  public List<ChunkFile> getChunkFiles() {
    return chunkFiles;
  }

  public void setChunkFiles(List<ChunkFile> chunkFiles) {
    this.chunkFiles = chunkFiles;
  }
}
