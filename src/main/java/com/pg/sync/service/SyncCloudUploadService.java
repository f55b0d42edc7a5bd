/*
 * Reads and removes sync upload records that are still waiting in the syncFileInfo collection, by
 * id through UtilDao, which setUtilDao must supply first.
 */
package com.pg.sync.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.pg.dao.UtilDao;
import com.pg.domain.FileInfo;
import com.pg.service.UtilService;

public class SyncCloudUploadService {

  private UtilDao utilDao;

  public void setUtilDao(UtilDao utilDao) {
    this.utilDao = utilDao;
  }

  /**
   * @return the sync file still waiting on the gateway (syncFileInfo), or null
   */
  public FileInfo getFileFromPG(String cloudName, String id, boolean encrypted) {
    return utilDao.findById(id, FileInfo.class, UtilService.SYNC_FILE_INFO);
  }

  public void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String gatewayName) {
    // Removes by the record's id alone; the cloud and gateway names do not narrow the query.
    utilDao.remove(query(where("id").is(fileInfo.getId())), FileInfo.class, UtilService.SYNC_FILE_INFO);
  }
}
