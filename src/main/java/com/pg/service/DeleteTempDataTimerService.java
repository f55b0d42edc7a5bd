/*
 * Frees the temporary chunk folders of finished batches. It walks two folder levels under
 * mntTempChunkPath, device and then batch, and looks each batch up through UtilService. A folder
 * is deleted only when its batch is COMPLETED. An IOException from a deletion stops the walk and
 * reaches the caller.
 */
package com.pg.service;

import com.parablu.pcbd.domain.CPBackupBatch;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;

public class DeleteTempDataTimerService {

  private static Logger logger = LogManager.getLogger(DeleteTempDataTimerService.class);

  /**
   * Deletes each folder mntTempChunkPath/{deviceUUID}/{batchId} whose batch is COMPLETED.
   */
  public void deleteTempFilesBasedonBatchstatus(UtilService utilService) throws IOException {
    // listFiles returns null when the path is missing or is not a folder; in that case there is
    // nothing to do.
    File[] deviceFolders = new File(PCHelperConstant.getMntTempChunkPath()).listFiles(File::isDirectory);
    if (deviceFolders == null) {
      return;
    }
    for (File deviceFolder : deviceFolders) {
      File[] batchFolders = deviceFolder.listFiles(File::isDirectory);
      for (File batchFolder : batchFolders == null ? new File[0] : batchFolders) {
        // Folders whose name is not a 24-hex-digit ObjectId are not batches, so they stay.
        if (!ObjectId.isValid(batchFolder.getName())) {
          continue;
        }
        CPBackupBatch batch = utilService.getCPBackupBatchById(1, batchFolder.getName());
        if (batch != null && CPBackupBatch.STATUS.COMPLETED.toString().equals(batch.getStatus())) {
          FileUtils.deleteDirectory(batchFolder);
          logger.debug("deleted temp data of completed batch " + batchFolder.getPath());
        }
      }
    }
  }
}
