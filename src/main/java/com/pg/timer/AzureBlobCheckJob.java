/*
 * Runs as a Spring-wired Quartz job that, when its trigger is enabled, loads the cloud with id 1
 * and asks UploadService to check that cloud's Azure Blob connection. The services arrive through
 * the setters, which QuartzJobBean fills from the job data before executeInternal runs. Any
 * failure is logged as a message only and never reaches Quartz.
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
 * Quartz stores the job data map back after each run and never runs two instances of this job
 * definition at the same time.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class AzureBlobCheckJob extends QuartzJobBean implements Job {
  private static Logger logger = LogManager.getLogger(AzureBlobCheckJob.class);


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
    if (!PCHelperConstant.isJobEnabled("azureBlobCheckJobTrigger")) {
      logger.debug("AzureBlobCheckJob ............. disabled");
      return;
    }
    logger.debug("@@@@AzureBlobCheckJob started ..... ");
    try {
      // check the blob connection of the default cloud
      Cloud cloud=utilService.getCloud(1);
      uploadService.checkAzureBlobConnection(cloud);
      logger.debug(" AzureBlobCheckJob completed..........");
    } catch (Exception e) {
      logger.error(" exception in AzureBlobCheckJob......." +e.getMessage());
    }
  }

}
