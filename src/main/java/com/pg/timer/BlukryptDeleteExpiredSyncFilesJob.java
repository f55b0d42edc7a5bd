/*
 * Purges expired sync backups for cloud 1. For each user whose sync policy has a purge period
 * above zero, it computes a cut-off time and fetches that user's sync images older than it. For
 * each image it removes the uploaded copy and local chunk files, any shared-file entry, the
 * database records with their chunk ref counts and overview totals, and the temp-db entry, then
 * updates the daily sync overview for the cut-off day. Across all users it also tracks the longest
 * purge period. If every found policy had a positive period and some user had expired images, it
 * sweeps files older than that period from the shared chunk folder.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BlukryptDeleteExpiredSyncFilesJob extends QuartzJobBean {
  /**
   * Read once when the class loads and passed as the gateway name to every cloud delete.
   */
  private static final String GATEWAY_NAME = PCHelperConstant.getComponentName();
  private static final String ERROR_TRYING_TO_DELETE = " error trying to delete ..... ";
  /**
   * 86,400,000 fits in an int, and because the constant is a long, noOfDays * DAY_IN_MS is
   * computed in long arithmetic.
   */
  private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;
  private static final String ERROR_TRYING_TO_DELETE_FILES_FROM_PG =
      " error trying to delete files from pg .......";

  private static Logger logger = LogManager.getLogger(BlukryptDeleteExpiredSyncFilesJob.class);
  private UtilService utilService;

  private SyncCloudUploadService syncCloudUploadService;

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  public void setSyncCloudUploadService(SyncCloudUploadService syncCloudUploadService) {
    this.syncCloudUploadService = syncCloudUploadService;
  }

  @Override
  protected void executeInternal(JobExecutionContext arg0) throws JobExecutionException {


    // check for jobs to be enabled or diabled
    if (!PCHelperConstant.isJobEnabled("blukryptDeleteExpiredSyncFilesTrigger")) {
      logger.debug("BlukryptDeleteExpiredSyncFilesJob ............. disabled");
      return;
    }
    logger.debug("Start of BlukryptDeleteExpiredSyncFilesJob ...................");

    int cloudId = 1;
    int noOfDays = 0;
    // the chunk folder is shared by all users: it keeps its files for the longest purge period (-1: for ever)
    int keepDays = 0;
    String sweepPath = null;
    Cloud cloud = utilService.getCloud(cloudId);
    String cloudName = cloud.getCloudName();

    boolean isExpiredFileDeleteEnabled = true;
    if (isExpiredFileDeleteEnabled) {
      List<User> users = utilService.getAllUser(cloudId);
      // check whether no of days is more than 0
      for (User user : users) {
        // Users without a policy name, or whose policy is not found, are skipped and leave
        // keepDays untouched.
        if (!StringUtils.isEmpty(user.getSyncPolicyName())) {
          SyncPolicy syncPolicy = utilService.getSyncpolicyByName(cloudId, user.getSyncPolicyName());
          if (syncPolicy != null) {
            noOfDays = syncPolicy.getNoOfDaysToPurgeFile();
            // Example: policies of 30 and 90 days give keepDays 90. Once any found policy has 0 or
            // less, keepDays becomes -1 and stays there, since later steps need keepDays >= 0.
            keepDays = noOfDays > 0 && keepDays >= 0 ? Math.max(keepDays, noOfDays) : -1;
            // With noOfDays 30 the cut-off is the current time minus 2,592,000,000 ms, and images
            // older than that are purged.
            if (noOfDays > 0) {
              // calculate the expired date based on no Of days
              long filesExpiredDate = System.currentTimeMillis() - (noOfDays * DAY_IN_MS);
              // get the image path for the cloud
              String path =
                  PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
              // fetch all Sync expired files which are to be deleted
              List<BackUpImage> files = utilService.getAllSyncFilesToBeDeletedByUserName(cloudId,
                  filesExpiredDate, user.getUserName(), user);

              // An empty or null result purges nothing and leaves sweepPath unchanged for this
              // user.
              if (!CollectionUtils.isEmpty(files)) {

                // Each step below catches its own errors except the shared-file delete and
                // removeBackupFromTempDb. An exception from either of those ends the whole run and
                // skips the chunk-folder sweep.
                for (BackUpImage backUpImage : files) {
                  if (backUpImage == null) {
                    continue;
                  }
                  // check whether file is synced.if yes then delete from PG
                  deleteFilesFromPGOrCloud(cloud, backUpImage.getId());
                  // check whether file is shared.
                  deleteFileEntryIfFileShared(backUpImage);

                  // remove files from DB
                  deleteFilesFromDb(cloud, backUpImage, user);

                  utilService.removeBackupFromTempDb(cloud, backUpImage.getId(), true);
                  // The day passed is the cut-off truncated to midnight, not the image's own date.
                  updateDailySyncOverView(cloudId, filesExpiredDate, backUpImage.getSize());

                }
                // Every user yields the same chunk folder path because cloudName is fixed, so only
                // whether sweepPath is set matters.
                sweepPath = path;
              }                    
            logger.error("@@@@End of BlukryptDeleteExpiredSyncFilesJob ..... ");
        }
        }
        }
      }
      // delete files from disk.
      if (sweepPath != null && keepDays > 0) {
        deleteFiles(sweepPath, keepDays);
      }
    }

  }

  /**
   * Converts the cut-off to its day and passes the image size to the daily overview. A parse or
   * service error is logged and ignored so that purging carries on.
   */
  private void updateDailySyncOverView(int cloudId, long filesExpiredDate, double size) {
    try {
      filesExpiredDate=convertDateWithTimeStampToDate(filesExpiredDate);
      utilService.updateDailySyncOverView(cloudId, filesExpiredDate, size);
    } catch (Exception e) {
      logger.error("Exception:" + e);
      logger.trace("Exception" + e.getMessage());
    }

  }

  /**
   * Formats the time with the literal suffix 00.00.00 and parses it back. This drops the time of
   * day and yields midnight of that date in the default time zone.
   */
  private long convertDateWithTimeStampToDate(long filesExpiredDate) throws ParseException {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.00.00.00");
    Date resultdate = new Date(filesExpiredDate);
    Date date = sdf.parse(sdf.format(resultdate));
    return date.getTime();
  }

  /**
   * Images already DELETED or RESTORED (in any case) keep their ref counts and overview totals,
   * but every image that reaches the delete call is removed. A null status throws before that call
   * and is only logged.
   */
  private void deleteFilesFromDb(Cloud cloud, BackUpImage backUpImage, User user) {
    try {
      logger.debug(backUpImage.getLastServerModifiedTime() + " deleteFilesFromDb............. "
          + backUpImage.getFileName() + " ... user name ...." + backUpImage.getUserName());
      try {
        if (!backUpImage.getStatus().equalsIgnoreCase("DELETED")
            && !backUpImage.getStatus().equalsIgnoreCase("RESTORED")) {
          int cloudId = cloud.getCloudId();
          List<ChunkFile> chunkFiles = backUpImage.getChunkFiles();
          if (chunkFiles != null && !CollectionUtils.isEmpty(chunkFiles)) {
            reduceRefCountinChunkDetail(cloudId, chunkFiles, backUpImage.getUserName());
          }
          // update in user Sync over view.
          utilService.updateUserSyncOverview(backUpImage.getUserName(), backUpImage.getSize());
          // update sync over view
          utilService.updateSyncOverview(backUpImage.getSize());
        }
        utilService.deleteSyncBackUpImage(cloud.getCloudId(), backUpImage, user,null);
      } catch (Exception e) {
        logger.debug(ERROR_TRYING_TO_DELETE + e);
        logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
      }
    } catch (Exception e) {
      logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
      logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
    }

  }



  /**
   * Reduce the ref count by one in the chunk detail of each chunk file, if it is still above zero.
   *
   * @param cloudId
   * @param chunkFiles
   * @param userName
   */
  private void reduceRefCountinChunkDetail(int cloudId, List<ChunkFile> chunkFiles,
      String userName) {
    // The dedup setting is looked up once per image and used for every chunk lookup.
    String dedupVal = getDedupValue(userName);
    for (ChunkFile chunkFile : chunkFiles) {

      ChunkDetail chunkDetail = utilService.getChunkDetailForMd5ForRestore(1, chunkFile.getMd5(),
          dedupVal, userName, true, false);

      if (chunkDetail != null) {
        logger.debug("Chunk detail md5 is " + chunkDetail.getMd5());
        // Ref counts never drop below zero; a missing chunk detail, or one already at zero, is
        // left as it is.
        if (chunkDetail.getRefCount() > 0) {
          int refCount = chunkDetail.getRefCount() - 1;
          chunkDetail.setRefCount(refCount);
          utilService.updateChunkDetail(cloudId, chunkDetail);
        }
      }

    }

  }

  /**
   * Returns null when the user is not found; otherwise returns the dedup value of the user's sync
   * policy.
   */
  private String getDedupValue(String userName) {
    String dedupVal = null;
    User user = utilService.getUserInfoByName(1, userName);
    if (user != null) {
      SyncPolicy syncPolicy =
          utilService.getSyncPolicyByPolicyName(1, user.getSyncPolicyName());
      dedupVal = syncPolicy.getDedup();
    }
    return dedupVal;
  }

  /**
   * Looks up the image's file info in PG by its id. For each listed chunk name that exists under
   * the device's chunk folder, it deletes the uploaded files through the sync service and then the
   * local chunk file. Nothing happens when PG returns null. An error on one chunk is logged and
   * the loop moves on to the next.
   */
  private void deleteFilesFromPGOrCloud(Cloud cloud, ObjectId backUpImageId) {

    try {
      String cloudName = cloud.getCloudName();
      FileInfo fileInfo =
          syncCloudUploadService.getFileFromPG(cloudName, backUpImageId.toString(), false);
      logger.debug("file received from pg ......" + fileInfo);
      if (fileInfo != null) {
        String deviceTempPath =
            PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName)
                + fileInfo.getDeviceUUID();

        String chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
        int dedupCount;
        String path;
        File file;
        String destPath;

        for (String fileName : fileInfo.getChunkFiles()) {
          try {
            logger.debug("Cloud upload  FILE started ..... " + fileName);
            file = new File(chunkFilePath + "/" + fileName);
            if (file.exists()) {
              logger.debug(" file exists............." + file.getPath() + "......." + file.getName());
              logger.debug(fileInfo.getUploadedTimestamp() + " files to be deleted ............. "
                  + fileInfo.getFileName() + " ... user name ...." + fileInfo.getUserName());
              try {
                syncCloudUploadService.deleteUploadedFiles(fileInfo,
                    cloudName, GATEWAY_NAME);

              } catch (Exception e) {
                // A failed cloud delete is only logged, and the local chunk is still deleted
                // below.
                logger.debug(ERROR_TRYING_TO_DELETE + e);
                logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
              }
              file.delete();
              // shift the numbered dedup copies down to fill the freed name
              dedupCount = 1;
              destPath = file.getPath() + "_" + dedupCount;
              path = file.getPath();
              // Example for chunk abc with copies abc_1 and abc_2: abc_1 is copied to abc, then
              // abc_2 to abc_1, and each source is deleted. The loop stops at abc_3, the first
              // missing suffix.
              while (new File(destPath).exists()) {
                File dedupFile = new File(destPath);
                if (dedupFile.exists()) {
                  if (dedupCount >= 2) {
                    file = new File(path + "_" + (dedupCount - 1));
                  }
                  FileUtils.copyFile(dedupFile, file);
                  dedupFile.delete();
                  dedupCount++;
                  destPath = path + "_" + dedupCount;
                }
              }
            }
          } catch (Exception e) {
            logger.debug(" error trying to delete local file ......." + e);
            logger.error(" error trying to delete local file ......." + e.getMessage());
          }
        }
      }
      logger.debug(" after deleting  files from pg ... ");
    } catch (Exception e) {
      logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
      logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
    }


  }

  private boolean isExpiredFileDeleteEnabledForCloud(Cloud cl) {
    boolean isExpiredFileDeleteEnabled = false;
    List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
    list.removeAll(Collections.singleton(null));
    if (!CollectionUtils.isEmpty(list)) {
      for (CloudCustomisableDetails cloudPluginDetails : list) {
        if (cloudPluginDetails == null || StringUtils.isEmpty(cloudPluginDetails.getName())) {
          continue;
        }
        if ("Expired Files Delete Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
          isExpiredFileDeleteEnabled = true;
          break;
        }
      }
    }
    return isExpiredFileDeleteEnabled;
  }

  /**
   * Removes the shared-file record matched by the image's device path, file name and user name.
   */
  private void deleteFileEntryIfFileShared(BackUpImage backUpImage) {
    utilService.deleteSharedFileImage(backUpImage.getDevicePath(), backUpImage.getFileName(),
        backUpImage.getUserName());
  }

  /**
   * Deletes every file under path, recursively, whose last-modified time is at or before noOfDays
   * days ago. Directories are kept, a missing or non-directory path does nothing, and failed
   * deletes are ignored.
   */
  private void deleteFiles(String path, int noOfDays) {
    Date oldestAllowedFileDate = DateUtils.addDays(new Date(), -noOfDays);
    File targetDir = new File(path);
    logger.debug(" Target Directory path to delete old files ........." + path);
    if (targetDir.isDirectory()) {
      Iterator<File> filesToDelete = FileUtils.iterateFiles(targetDir,
          new AgeFileFilter(oldestAllowedFileDate), TrueFileFilter.INSTANCE);
      while (filesToDelete.hasNext()) {
        File fileToDelete = filesToDelete.next();
        FileUtils.deleteQuietly(fileToDelete);
      }
    }
  }

}
