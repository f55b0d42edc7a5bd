/*
 * Builds a new Azure Blob container client on every call and reads the connection string and
 * container name from the settings file each time. A changed setting therefore applies on the next
 * call, without a restart.
 */
package com.pg.helper.utils;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.pg.helper.constant.PCHelperConstant;

/**
 * The Azure Blob external-storage container of the gateway (settings azureBlobConnectionString,
 * azureBlobContainer).
 */
public class ExternalStorageHelper {

  private ExternalStorageHelper() {
  }

  public static BlobContainerClient getContainer() {
    return new BlobContainerClientBuilder()
        .connectionString(PCHelperConstant.getPropertyFileValue("azureBlobConnectionString"))
        .containerName(PCHelperConstant.getPropertyFileValue("azureBlobContainer")).buildClient();
  }
}
