/*
 * Settings for the SIEM export, which SIEMService reads from the first document of its collection.
 * lastUploadedTimestamp is the exclusive lower bound of the audit entries that
 * convertAuditHistoryToCEF picks up, and updateLastUploadedTimestamp moves it forward.
 * connectionString and containerName build the Azure Blob client that uploadFileToCloud uses.
 */
package com.parablu.pcbd.domain;

public class SIEMCredentials {

  private String provider;
  private String odbLoginId;
  private String connectionString;
  private String containerName;
  private long lastUploadedTimestamp;

  public String getProvider() {
    return provider;
  }

  public void setProvider(String provider) {
    this.provider = provider;
  }

  public String getOdbLoginId() {
    return odbLoginId;
  }

  public void setOdbLoginId(String odbLoginId) {
    this.odbLoginId = odbLoginId;
  }

  public String getConnectionString() {
    return connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
  }

  public String getContainerName() {
    return containerName;
  }

  public void setContainerName(String containerName) {
    this.containerName = containerName;
  }

  public long getLastUploadedTimestamp() {
    return lastUploadedTimestamp;
  }

  public void setLastUploadedTimestamp(long lastUploadedTimestamp) {
    this.lastUploadedTimestamp = lastUploadedTimestamp;
  }
}
