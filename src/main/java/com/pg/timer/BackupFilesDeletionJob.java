/*
 * Quartz job that, when the backupFilesDeletionTrigger flag is on, asks UtilService to delete all
 * backup files already marked deleted for cloud 1. The flag is read on every firing, so a disabled
 * job still fires but returns at once.
 */
package com.pg.timer;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BackupFilesDeletionJob extends QuartzJobBean implements Job {

  private static Logger logger = LogManager.getLogger(BackupFilesDeletionJob.class);

  private UtilService utilService;

  public UtilService getUtilService() {
    return utilService;
  }

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  @Override
  protected void executeInternal(JobExecutionContext arg0) throws JobExecutionException {

    // check for jobs to be enabled or diabled
    if (!PCHelperConstant.isJobEnabled("backupFilesDeletionTrigger")) {
      logger.debug("BackupFilesDeletionJob ............. disabled");
      return;
    }
    try {
      logger.debug("@@@BackupFilesDeletionJob job started");

      utilService.deleteAllDeletedBackupFiles(1);

      logger.debug("@@@BackupFilesDeletionJob job end");

    } catch (Exception e) {
      // Exceptions are caught and logged here, so a failed run raises no JobExecutionException and
      // the next firing runs as usual.
      logger.trace("Eception" + e);
      logger.error("Exception" + e.getMessage());
    }

  }

}
