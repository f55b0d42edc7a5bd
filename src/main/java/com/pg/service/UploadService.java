/*
 * Serves the scheduled jobs at the Microsoft Graph and blob-storage edge. It checks that the
 * configured blob container can be reached and selects capacity-management images to archive. It
 * replaces each archived Microsoft 365 item with a link to its archived copy and counts the item
 * in its batch through UtilService. It also moves held-back upload records back to the queue and
 * deletes a user's folder in OneDrive. State lives in MongoDB behind the injected UtilDao, and
 * both fields start null, so the setters must run before any method that uses them.
 */
package com.pg.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.pg.dao.UtilDao;
import com.pg.domain.FileInfo;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.ExternalStorageHelper;
import com.pg.helper.utils.GraphHelper;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;

public class UploadService {

  private static Logger logger = LogManager.getLogger(UploadService.class);

  /**
   * Name of the collection that moveCPMgtImage copies an image into before removing it from its
   * usual collection.
   */
  public static final String CM_BACKUP_IMAGE_FAILED = "cMBackUpImageFailed";

  private UtilDao utilDao;
  private UtilService utilService;

  public void setUtilDao(UtilDao utilDao) {
    this.utilDao = utilDao;
  }

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  /**
   * @return whether the external-storage container (azureBlobConnectionString, azureBlobContainer) exists
   */
  public boolean checkAzureBlobConnection(Cloud cloud) {
    // The container name only feeds the log lines; the check itself goes through
    // ExternalStorageHelper.getContainer().
    String containerName = PCHelperConstant.getPropertyFileValue("azureBlobContainer");
    boolean connected = false;
    try {
      connected = ExternalStorageHelper.getContainer().exists();
    } catch (Exception e) {
      // Any failure while reaching the container leaves connected false, so the method reports the
      // store as unreachable instead of throwing.
      logger.error("azure blob check failed : " + e.getMessage());
    }
    if (connected) {
      logger.debug("azure blob connection is good, container " + containerName + " found");
    } else {
      logger.error("azure blob connection failed, container " + containerName + " not reachable");
    }
    return connected;
  }

  // ---- capacity management: archived Microsoft 365 items become links to their archived copies

  public List<CMBackUpImage> getFilesForArchiving(String cloudName, boolean manual, String deviceType) {
    // Sorted oldest first by lastModifiedTime and capped at 1000, so each call answers at most
    // 1000 images; deviceType is the only filter.
    return utilDao.find(query(where("deviceType").is(deviceType))
        .with(Sort.by(Sort.Direction.ASC, "lastModifiedTime")).limit(1000), CMBackUpImage.class);
  }

  public void deleteCPMgtImage(int cloudId, ObjectId imageId, String deviceType) {
    utilDao.remove(query(where("id").is(imageId)), CMBackUpImage.class);
  }

  public void moveCPMgtImage(int cloudId, CMBackUpImage image, String deviceType) {
    // Saving the copy before the removal keeps the image in at least one collection if either call
    // throws.
    utilDao.save(image, CM_BACKUP_IMAGE_FAILED);
    utilDao.remove(image);
  }

  /**
   * Replaces the item in Microsoft 365 by a link to its archived copy; the batch counts it when
   * every call succeeded.
   */
  public FileStatusElement createLinks(Cloud cloud, CMBackUpImage image, String batchId) {
    // The link is the text of an internet-shortcut (.url) file: a section header, CRLF, then a URL
    // made of the archiveLinkUrl setting, a slash and the image id.
    String link = "[InternetShortcut]\r\nURL=" + PCHelperConstant.getPropertyFileValue("archiveLinkUrl") + "/"
        + image.getId();
    boolean linked;
    // Outlook items are mail messages, so the message body is overwritten with the link in place,
    // with the file name used as the message id in the path.
    if (Device.TYPE.OUTLOOK.name().equals(image.getDeviceType())) {
      String body = new Document("body", new Document("contentType", "text").append("content", link)).toJson();
      linked = GraphHelper.isSuccess(GraphHelper.call("PATCH", "users/" + image.getUserName() + "/messages/"
          + image.getFileName(), body.getBytes(StandardCharsets.UTF_8), "application/json"));
    } else {
      // Other types are drive files: SharePoint images address a site drive, all other types a
      // user drive.
      String owner = (Device.TYPE.SHAREPOINT.name().equals(image.getDeviceType()) ? "sites/" : "users/")
          + image.getUserName();
      // A null file path puts the item at the drive root; otherwise the path and name are joined
      // with a slash.
      String item = owner + "/drive/root:/" + (image.getFilePath() == null ? "" : image.getFilePath() + "/")
          + image.getFileName();
      // Collapses runs of slashes, e.g. a file path "docs/" gives
      // "users/u/drive/root:/docs//a.txt", which becomes "users/u/drive/root:/docs/a.txt".
      item = item.replaceAll("/{2,}", "/");
      // The shortcut is uploaded beside the item as "<item>.url", and && skips the DELETE when
      // that upload fails. A failed DELETE leaves the shortcut in place, yet the item counts as
      // not linked.
      linked = GraphHelper.isSuccess(GraphHelper.call("PUT", item + ".url:/content",
          link.getBytes(StandardCharsets.UTF_8), "text/plain"))
          && GraphHelper.isSuccess(GraphHelper.call("DELETE", item, null, null));
    }
    // Only a linked item adds one file and its size to the batch, so failures keep the done count
    // below the total.
    if (linked) {
      utilService.updateCPBackupBatch(cloud.getCloudId(), batchId, 1, image.getSizeInBytes());
    }
    FileStatusElement element = new FileStatusElement();
    element.setUploadStatus(linked);
    return element;
  }

  // ---- files held back on the gateway (bkpFileInfo), back to the upload queue

  public List<FileInfo> getFaileFilesForReUpload(String cloudName) {
    return utilDao.findAll(FileInfo.class, UtilService.BKP_FILE_INFO);
  }

  public boolean restoreFailedFiles(FileInfo fileInfo, Cloud cloud) {
    // Moves the record from bkpFileInfo back into the fileInfo upload queue and answers the DAO's
    // result as is.
    return utilDao.moveFileInfo(fileInfo, UtilService.BKP_FILE_INFO, UtilService.FILE_INFO);
  }

  public boolean restoreOneFileForBlackListUser(String userName, Cloud cloud) {
    // Takes one held record of the user per call; the result is false both when none is left and
    // when the move fails.
    FileInfo fileInfo = utilDao.findOne(query(where("userName").is(userName)), FileInfo.class,
        UtilService.BKP_FILE_INFO);
    return fileInfo != null && utilDao.moveFileInfo(fileInfo, UtilService.BKP_FILE_INFO, UtilService.FILE_INFO);
  }

  /**
   * Deletes the user's Parablu folder in OneDrive.
   *
   * @return true when deleted or already gone
   */
  public boolean deleteUserFolderInsidePB(ChunkDetail chunkDetail) {
    int status = GraphHelper.call("DELETE", "users/" + chunkDetail.getUserName() + "/drive/root:/Parablu", null, null);
    // A 404 means the folder is already gone and counts as success, so repeating the call also
    // answers true.
    return GraphHelper.isSuccess(status) || status == 404;
  }
}
