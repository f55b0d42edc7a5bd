/*
 * Collects the MongoDB reads and writes that the gateway's jobs share, each a thin wrapper over
 * UtilDao. They cover cloud, user and policy lookups, black-listed users' held files and the
 * failed-upload queues. They also cover deleted users and backup images with their chunk reference
 * counts, sync usage counters, the Exchange token and blob-mount status, and capacity-management
 * batches. Upload records pass between named collections by moving or saving the same FileInfo. A
 * capacity batch keeps its progress as a "done/total" string, which createCPBackupBatch starts and
 * updateCPBackupBatch advances.
 */
package com.pg.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.FailedFileInfo;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.dao.UtilDao;
import com.pg.domain.FileInfo;
import com.pg.element.DeletedUser;
import com.pg.element.DeletedUsersElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.GraphHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class UtilService {

  private static Logger logger = LogManager.getLogger(UtilService.class);

  /**
   * Collection names: fileInfo is the upload queue and bkpFileInfo holds records back. The SYNC_
   * names play the same roles for sync, plus the sync failed-file and backup-image collections.
   */
  public static final String FILE_INFO = "fileInfo";
  public static final String BKP_FILE_INFO = "bkpFileInfo";
  public static final String SYNC_FILE_INFO = "syncFileInfo";
  public static final String SYNC_BKP_FILE_INFO = "syncBkpFileInfo";
  public static final String SYNC_FAILED_FILE_INFO = "syncFailedFileInfo";
  public static final String SYNC_BACKUP_IMAGE = "syncBackUpImage";
  private static final String USER_NAME = "userName";
  /**
   * Counter fields in the sync overview documents that removedFile lowers.
   */
  private static final String NO_OF_FILES = "noOfFiles";
  private static final String TOTAL_SIZE = "totalSize";

  private UtilDao utilDao;

  public void setUtilDao(UtilDao utilDao) {
    this.utilDao = utilDao;
  }

  public Cloud getCloud(int cloudId) {
    return utilDao.findOne(query(where("cloudId").is(cloudId)), Cloud.class);
  }

  public CloudPropertyElement getCloudPropertyElement(int cloudId) {
    CloudPropertyElement element =
        utilDao.findOne(query(where("cloudId").is(cloudId)), CloudPropertyElement.class);
    // A cloud with no stored properties gets a new empty element, so this method never answers
    // null.
    return element != null ? element : new CloudPropertyElement();
  }

  public List<User> getAllUser(int cloudId) {
    // All users in the collection; cloudId takes no part in the query.
    return utilDao.findAll(User.class);
  }

  public User getUserInfoByName(int cloudId, String userName) {
    return utilDao.findOne(query(where(USER_NAME).is(userName)), User.class);
  }

  public SyncPolicy getSyncpolicyByName(int cloudId, String policyName) {
    return utilDao.findOne(query(where("policyName").is(policyName)), SyncPolicy.class);
  }

  public SyncPolicy getSyncPolicyByPolicyName(int cloudId, String policyName) {
    return getSyncpolicyByName(cloudId, policyName);
  }

  // ---- black-listed users: their files wait in bkpFileInfo until their new target is taken up

  public List<BlackListUser> getAllBlackListUsers(int cloudId) {
    return utilDao.findAll(BlackListUser.class);
  }

  public void deleteBlackListUserByUserName(int cloudId, String userName) {
    utilDao.remove(query(where(USER_NAME).is(userName)), BlackListUser.class);
  }

  public void changeTargetAssignByUserName(int cloudId, String userName) {
    // Clears backupTargetAssigned on the first matching user only.
    utilDao.updateFirst(query(where(USER_NAME).is(userName)), Update.update("backupTargetAssigned", false),
        User.class);
  }

  public List<String> getAllUniqueBlackListUsersFromLocal(int cloudId, String cloudName) {
    // Distinct user names among held-back records, i.e. users with files still waiting, returned
    // in a new ArrayList.
    return new ArrayList<>(utilDao.findDistinct(new Query(), USER_NAME, BKP_FILE_INFO, FileInfo.class, String.class));
  }

  public void restoreMultiFileForBlackListUser(String userName, Cloud cloud) {
    // Moves every held record of the user back to the queue one at a time; the result of each move
    // is not checked.
    for (FileInfo fileInfo : utilDao.find(query(where(USER_NAME).is(userName)), FileInfo.class, BKP_FILE_INFO)) {
      utilDao.moveFileInfo(fileInfo, BKP_FILE_INFO, FILE_INFO);
    }
  }

  // ---- failed uploads, back to the upload queues

  public List<String> getUnMappedUsersForOneDrive(int cloudId) {
    // Distinct user names that have failed uploads in the default FailedFileInfo collection.
    return utilDao.findDistinct(new Query(), USER_NAME, FailedFileInfo.class, String.class);
  }

  public List<FailedFileInfo> getFailedFiles(int cloudId, String userName) {
    return utilDao.find(query(where(USER_NAME).is(userName)), FailedFileInfo.class);
  }

  public boolean restoreQueue(FileInfo fileInfo, Cloud cloud) {
    // Saves the record into fileInfo; true when save answers a non-null object.
    return utilDao.save(fileInfo, FILE_INFO) != null;
  }

  public void deleteFailedFile(int cloudId, String fileId) {
    // fileId must be a 24-hex-digit ObjectId string, or new ObjectId throws
    // IllegalArgumentException.
    utilDao.remove(query(where("id").is(new ObjectId(fileId))), FailedFileInfo.class);
  }

  public List<String> getUnMappedSyncUsersForOneDrive(int cloudId) {
    // Same as getUnMappedUsersForOneDrive, but read from syncFailedFileInfo.
    return utilDao.findDistinct(new Query(), USER_NAME, SYNC_FAILED_FILE_INFO, FailedFileInfo.class, String.class);
  }

  public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String userName) {
    return utilDao.find(query(where(USER_NAME).is(userName)), FailedFileInfo.class, SYNC_FAILED_FILE_INFO);
  }

  public boolean restoreSyncQueue(FileInfo fileInfo, Cloud cloud) {
    return utilDao.save(fileInfo, SYNC_FILE_INFO) != null;
  }

  public void deleteSyncFailedFile(int cloudId, String fileId) {
    utilDao.remove(query(where("id").is(new ObjectId(fileId))), FailedFileInfo.class, SYNC_FAILED_FILE_INFO);
  }

  // ---- deleted users, deleted backup files, expired sync files

  public List<DeletedUsersElement> getAllDeletedUsers(int cloudId) {
    // Answers a one-element list: every DeletedUser document, wrapped with the cloud's id and
    // name.
    DeletedUsersElement element = new DeletedUsersElement();
    element.setCloudId(cloudId);
    element.setCloudName(getCloud(cloudId).getCloudName());
    element.setDeletedUsers(utilDao.findAll(DeletedUser.class));
    List<DeletedUsersElement> elements = new ArrayList<>();
    elements.add(element);
    return elements;
  }

  public ChunkDetail getDeletedChunkDetail(int cloudId) {
    // Any one chunk entry of a deleted user. With no deleted users, the $in list is empty and
    // matches nothing.
    List<String> deletedUsers = utilDao.findDistinct(new Query(), USER_NAME, DeletedUser.class, String.class);
    return utilDao.findOne(query(where(USER_NAME).in(deletedUsers)), ChunkDetail.class);
  }

  public void deleteChunkEntries(int cloudId, ChunkDetail chunkDetail) {
    // Removes the chunk entries matching the given entry's user name, not only that entry.
    utilDao.remove(query(where(USER_NAME).is(chunkDetail.getUserName())), ChunkDetail.class);
  }

  public void deleteAllDeletedBackupFiles(int cloudId) {
    // For each backup image marked DELETED, lowers the refCount of each of its chunks by one, then
    // removes the image, whether or not it had chunks.
    for (BackUpImage backUpImage : utilDao.find(query(where("status").is("DELETED")), BackUpImage.class)) {
      if (backUpImage.getChunkFiles() != null) {
        for (ChunkFile chunkFile : backUpImage.getChunkFiles()) {
          // The refCount > 0 guard keeps counts from going negative, and one ChunkDetail per md5
          // is touched. E.g. a chunk at 1 goes to 0, and one already at 0 is left alone.
          utilDao.updateFirst(query(where("md5").is(chunkFile.getMd5()).and("refCount").gt(0)),
              new Update().inc("refCount", -1), ChunkDetail.class);
        }
      }
      utilDao.remove(backUpImage);
      logger.debug("deleted backup file removed ..." + backUpImage.getFileName());
    }
  }

  public List<BackUpImage> getAllSyncFilesToBeDeletedByUserName(int cloudId, long date, String userName, User user) {
    // Sync images of the user whose server modification time is strictly before date; date must
    // use the same unit as lastServerModifiedTime.
    return utilDao.find(query(where(USER_NAME).is(userName).and("lastServerModifiedTime").lt(date)),
        BackUpImage.class, SYNC_BACKUP_IMAGE);
  }

  public void deleteSharedFileImage(String devicePath, String fileName, String userName) {
    // All three of device path, file name and user must match.
    utilDao.remove(query(where("devicePath").is(devicePath).and("fileName").is(fileName).and(USER_NAME).is(userName)),
        "sharedFileImage");
  }

  public ChunkDetail getChunkDetailForMd5ForRestore(int cloudId, String md5, String dedup, String userName,
      boolean restore, boolean latest) {
    Query query = query(where("md5").is(md5));
    // With USER dedup (in any case), a chunk matches only within the same user; any other mode
    // matches the md5 across users. The restore and latest flags do not change the query.
    if ("USER".equalsIgnoreCase(dedup)) {
      query.addCriteria(where(USER_NAME).is(userName));
    }
    return utilDao.findOne(query, ChunkDetail.class);
  }

  public void updateChunkDetail(int cloudId, ChunkDetail chunkDetail) {
    utilDao.save(chunkDetail);
  }

  public void updateUserSyncOverview(String userName, long size) {
    // Each removal lowers the user's file count by one and total size by size, applied as an
    // upsert on the user's document.
    utilDao.upsert(query(where(USER_NAME).is(userName)), removedFile(size), "userSyncOverview");
  }

  public void updateSyncOverview(long size) {
    // The empty query makes the upsert address whichever syncOverview document it finds first.
    utilDao.upsert(new Query(), removedFile(size), "syncOverview");
  }

  public void updateDailySyncOverView(int cloudId, long date, double size) {
    // The long cast truncates the size, e.g. 1536.9 is counted as 1536.
    utilDao.upsert(query(where("date").is(date)), removedFile((long) size), "dailySyncOverview");
  }

  private static Update removedFile(long size) {
    // Shared update for the three overview counters: one file fewer and size less in total.
    return new Update().inc(NO_OF_FILES, -1).inc(TOTAL_SIZE, -size);
  }

  public void deleteSyncBackUpImage(int cloudId, BackUpImage backUpImage, User user, String deviceUUID) {
    // Only the image id selects the document; the user and device arguments do not.
    utilDao.remove(query(where("id").is(backUpImage.getId())), BackUpImage.class, SYNC_BACKUP_IMAGE);
  }

  public void removeBackupFromTempDb(Cloud cloud, ObjectId backUpImageId, boolean sync) {
    // Removes from tempBackUpImage by _id; the cloud and sync flag do not affect it.
    utilDao.remove(query(where("_id").is(backUpImageId)), "tempBackUpImage");
  }

  // ---- Exchange token, blob fuse mount

  public void updateEWSToken(int cloudId) throws Exception {
    // Requests an app token for the Exchange Online scope; any failure propagates as the declared
    // Exception.
    Document token = GraphHelper.requestToken("https://outlook.office365.com/.default");
    // One ewsToken document per cloud, created on first call, holds the access token, its lifetime
    // as returned and the time of this refresh in epoch milliseconds.
    utilDao.upsert(query(where("cloudId").is(cloudId)),
        Update.update("accessToken", token.getString("access_token")).set("expiresIn", token.get("expires_in"))
            .set("updatedTimestamp", System.currentTimeMillis()),
        "ewsToken");
    logger.debug("ews token updated for cloud " + cloudId);
  }

  public void updateblobFuseDeatils(int cloudId, Cloud cloud) {
    // The base path is joined to the cloud name with no separator, so the base path must end with
    // one.
    File mount = new File(PCHelperConstant.getParabluFolderBasePath() + cloud.getCloudName());
    // A mount counts as up only when the folder is a writable directory; getTotalSpace and
    // getUsableSpace answer 0 for a path that does not exist.
    boolean mounted = mount.isDirectory() && mount.canWrite();
    utilDao.upsert(query(where("cloudId").is(cloudId)),
        Update.update("mountPath", mount.getPath()).set("mounted", mounted).set("totalSpace", mount.getTotalSpace())
            .set("usableSpace", mount.getUsableSpace()).set("checkedTimestamp", System.currentTimeMillis()),
        "blobFuseDetails");
    logger.debug("blob fuse " + mount.getPath() + " mounted " + mounted);
  }

  // ---- capacity management batches: uploadedFiles reads "done/total"

  public CPBackupBatch getCPBackupBatch(int cloudId, String productType) {
    // The batch of this product still in STARTED state; if several are started, findOne answers
    // one of them.
    return utilDao.findOne(
        query(where("productType").is(productType).and("status").is(CPBackupBatch.STATUS.STARTED.toString())),
        CPBackupBatch.class);
  }

  public CPBackupBatch getLatestCPBackupBatch(int cloudId, String productType) {
    // The newest batch of the product by start time, whatever its status.
    return utilDao.findOne(query(where("productType").is(productType))
        .with(Sort.by(Sort.Direction.DESC, "batchStartTimestamp")).limit(1), CPBackupBatch.class);
  }

  public void createCPBackupBatch(int cloudId, String policyType, boolean manualJob) {
    // Policy type maps to product: SHAREPOINT to SHAREPOINT, EXCHANGE to OUTLOOK, and anything
    // else, null included, to ONEDRIVE.
    String productType = Device.TYPE.ONEDRIVE.name();
    if (OfficeBackupPolicy.TYPE.SHAREPOINT.toString().equals(policyType)) {
      productType = Device.TYPE.SHAREPOINT.name();
    } else if (OfficeBackupPolicy.TYPE.EXCHANGE.toString().equals(policyType)) {
      productType = Device.TYPE.OUTLOOK.name();
    }
    CPBackupBatch batch = new CPBackupBatch();
    batch.setProductType(productType);
    batch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
    batch.setManualJob(manualJob);
    batch.setBatchStartTimestamp(System.currentTimeMillis());
    // The total is the count of that product's capacity images at start, cast to int; e.g. 250
    // images give uploadedFiles "0/250".
    batch.setNoOfFiles((int) utilDao.count(query(where("deviceType").is(productType)), CMBackUpImage.class));
    batch.setUploadedFiles("0/" + batch.getNoOfFiles());
    utilDao.save(batch);
  }

  public String saveCPBackupBatch(int cloudId, CPBackupBatch batch) {
    // Answers the saved batch's id as hex, so the save must leave an id on the batch.
    return utilDao.save(batch).getId().toHexString();
  }

  public CPBackupBatch getCPBackupBatchById(int cloudId, String batchId) {
    return utilDao.findById(new ObjectId(batchId), CPBackupBatch.class);
  }

  /**
   * synchronized serialises the read-modify-save, so concurrent callers on this instance do not
   * lose increments.
   */
  public synchronized void updateCPBackupBatch(int cloudId, String batchId, int files, long size) {
    CPBackupBatch batch = getCPBackupBatchById(cloudId, batchId);
    // Adds files to the done part and keeps the total, e.g. "3/250" with files 1 becomes "4/250".
    // A value without a slash makes parts[1] throw ArrayIndexOutOfBoundsException.
    String[] parts = batch.getUploadedFiles().split("/");
    batch.setUploadedFiles((Integer.parseInt(parts[0]) + files) + "/" + parts[1]);
    batch.setSize(batch.getSize() + size);
    utilDao.save(batch);
  }
}
