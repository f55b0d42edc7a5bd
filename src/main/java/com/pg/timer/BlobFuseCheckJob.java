/*
 * Quartz job that, when the blobFuseCheckJobTrigger flag is on, loads the cloud with id 1 and has
 * UtilService refresh that cloud's blob fuse details. The service gets both the id read from the
 * loaded Cloud and the Cloud itself. Failures are logged as messages only and never reach Quartz,
 * so later firings carry on.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Job data is stored back after each run, and Quartz never runs two instances of this job
 * definition at once. The services are set from that data before executeInternal runs.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BlobFuseCheckJob extends QuartzJobBean implements Job {
  private static Logger logger = LogManager.getLogger(BlobFuseCheckJob.class);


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
          
    // check for jobs to be enabled or diabled
    if (!PCHelperConstant.isJobEnabled("blobFuseCheckJobTrigger")) {
      logger.debug("BlobFuseCheckJobTrigger ............. disabled");
      return;
    }
    logger.debug("@@@@BlobFuseCheckJobTrigger started ..... ");
    try {
      // refresh the blob fuse details of the default cloud
      Cloud cloud=utilService.getCloud(1);
      utilService.updateblobFuseDeatils(cloud.getCloudId(),cloud);
      logger.debug(" BlobFuseCheckJobTrigger completed..........");
    } catch (Exception e) {
      logger.error(" exception in BlobFuseCheckJobTrigger......." +e.getMessage());
    }
  }

}
