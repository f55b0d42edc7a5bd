/*
 * A backup batch record keyed by an ObjectId, for one user and device. It holds a product type,
 * file count, size, manual flag, error code, uploaded-files string, and start and end timestamps.
 * The status is kept as a plain String, not as the nested STATUS enum, so it is compared by name.
 * DeleteTempDataTimerService treats a batch as finished only when the string equals
 * STATUS.COMPLETED.toString(), that is "COMPLETED"; a status of "completed" or null never matches,
 * and that batch's temporary folder is kept. The enum has three constants, STARTED, PAUSED and
 * COMPLETED, but setStatus accepts any string, including ones outside them.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;

public class CPBackupBatch {

  public enum STATUS {
    STARTED, PAUSED, COMPLETED
  }

  private ObjectId id;
  private String productType;
  private String status;
  private String errorCode;
  private String uploadedFiles;
  private int noOfFiles;
  private long size;
  private boolean manualJob;
  private String userName;
  private String deviceUUID;
  private long batchStartTimestamp;
  private long batchEndTimestamp;

  public ObjectId getId() {
    return id;
  }

  public void setId(ObjectId id) {
    this.id = id;
  }

  public String getProductType() {
    return productType;
  }

  public void setProductType(String productType) {
    this.productType = productType;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getUploadedFiles() {
    return uploadedFiles;
  }

  public void setUploadedFiles(String uploadedFiles) {
    this.uploadedFiles = uploadedFiles;
  }

  public int getNoOfFiles() {
    return noOfFiles;
  }

  public void setNoOfFiles(int noOfFiles) {
    this.noOfFiles = noOfFiles;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }

  public boolean isManualJob() {
    return manualJob;
  }

  public void setManualJob(boolean manualJob) {
    this.manualJob = manualJob;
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

  public long getBatchStartTimestamp() {
    return batchStartTimestamp;
  }

  public void setBatchStartTimestamp(long batchStartTimestamp) {
    this.batchStartTimestamp = batchStartTimestamp;
  }

  public long getBatchEndTimestamp() {
    return batchEndTimestamp;
  }

  public void setBatchEndTimestamp(long batchEndTimestamp) {
    this.batchEndTimestamp = batchEndTimestamp;
  }
}
