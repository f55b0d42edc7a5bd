/*
 * Hands held-back sync records to a retry: one method lists everything in syncBkpFileInfo, and the
 * other moves one record back into syncFileInfo.
 */
package com.pg.sync.service;

import com.parablu.pcbd.domain.Cloud;
import com.pg.dao.UtilDao;
import com.pg.domain.FileInfo;
import com.pg.service.UtilService;

import java.util.List;

public class SyncUploadService {

  private UtilDao utilDao;

  public void setUtilDao(UtilDao utilDao) {
    this.utilDao = utilDao;
  }

  public List<FileInfo> getSyncFailFilesForReUpload(String cloudName) {
    return utilDao.findAll(FileInfo.class, UtilService.SYNC_BKP_FILE_INFO);
  }

  public boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud) {
    return utilDao.moveFileInfo(fileInfo, UtilService.SYNC_BKP_FILE_INFO, UtilService.SYNC_FILE_INFO);
  }
}
