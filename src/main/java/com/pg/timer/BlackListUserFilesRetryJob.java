/*
 * Quartz job that, for cloud 1, lists the distinct users in the local blacklist store and asks
 * UploadService to restore one file for each of them in parallel. It has no enabled-flag check, so
 * it does this on every firing. The services arrive through the setters, which QuartzJobBean fills
 * from the job data before executeInternal runs.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BlackListUserFilesRetryJob extends QuartzJobBean implements Job {
  private static Logger logger = LogManager.getLogger(BlackListUserFilesRetryJob.class);

  public static final String ENCRYPTED = "/encrypted/";
  public static final String CHUNK = "/chunk/";

  private UploadService uploadService;
  private UtilService utilService;

  public void setUploadService(UploadService uploadService) {
    this.uploadService = uploadService;
  }

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    logger.debug("@@@@BlackListUserFilesRetryJob started ..... ");
    try {
      Cloud cloud = utilService.getCloud(1);
      int cloudId = 1;
      logger.debug("@@@@BlackListUserFilesRetryJob started ..1... ");
      utilService.getAllBlackListUsers(cloudId);
      List<String> uniqueBlackListUserLocal =
          utilService.getAllUniqueBlackListUsersFromLocal(cloudId, cloud.getCloudName());

      if (!CollectionUtils.isEmpty(uniqueBlackListUserLocal)) {
        // Users are handled concurrently on the common fork-join pool. The boolean each restore
        // returns is only logged and does not change what the job does.
        uniqueBlackListUserLocal.parallelStream().forEach(userName -> {
          logger.debug("... unique users list ..." + userName);
          boolean isMoved = uploadService.restoreOneFileForBlackListUser(userName, cloud);
          logger.debug("... user file movved... " + isMoved);
        });
      }
      logger.debug("@@@@BlackListUserFilesRetryJob ended ..5... ");
    } catch (Exception e) {
      // An exception from any call lands here, including one thrown inside a parallel restore, and
      // is logged without reaching Quartz.
      logger.error(" exception in BlackListUserFilesRetryJob......." + e.getMessage());
      logger.trace("exception in BlackListUserFilesRetryJob ......." + e);
    }

  }

}
