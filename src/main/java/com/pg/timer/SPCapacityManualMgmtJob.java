/*
 * Runs a Quartz job that archives SharePoint backup images for a manual capacity-management batch.
 * executeInternal checks that the job is enabled, that this is the main machine and that SP
 * archiving is licensed, then finds the SharePoint CPBackupBatch. It waits out a paused batch or
 * marks the batch STARTED. It then fetches files in rounds, fanning each round out to worker
 * threads that call processBkpImage, which hands each image to processFiles for upload and
 * cleanup. Between rounds the batch's error code and its "done/total" upload count decide whether
 * to stop, complete the batch or keep watching a paused batch with a timer.
 */
package com.pg.timer;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.Device;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz never runs two instances of this job's key at once and stores the JobDataMap back after
 * each run, so a long sleep or poll below delays the next firing instead of overlapping it.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SPCapacityManualMgmtJob extends QuartzJobBean implements Job{
  private static Logger logger = LogManager.getLogger(SPCapacityManualMgmtJob.class);
  /**
   * Error codes compared against the batch's error code: this one stops the rounds and leaves the
   * batch without a COMPLETED status.
   */
  private static final String STOPPED_BACKUP_ERROR_CODE = "1207";
  /**
   * Error code for a paused batch; like the stopped code it ends the rounds, and it also keeps the
   * timer at the end of executeInternal running.
   */
  private static final String PAUSED_BACKUP_ERROR_CODE = "1992";  
  /**
   * Set through its setter; QuartzJobBean applies job data and scheduler context entries to bean
   * properties before executeInternal runs.
   */
  private UploadService uploadService;
  
  private UtilService utilService;

  /*
   * configuring UploadService
   */
  public void setUploadService(UploadService uploadService) {
    this.uploadService = uploadService;
  }  
  
  /*
   * configuring UtilService
   */
  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }
  
  /**
   * Shared by all worker threads of a round; processFiles removes an image's id from it once that
   * image has been handled.
   */
  private Set<String> filesUnderProcess = new HashSet<>();
  
  @Override
  protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
    //stop when the job is disabled
    if(!PCHelperConstant.isJobEnabled("spCapacityManualMgmtJobTrigger")){
      logger.debug("SPCapacityManualMgmtJob ............. disabled" );
      return;
    }
    //run only on the main machine with SP archiving enabled at cloud level
    Cloud cloud = utilService.getCloud(1);    
    boolean isSPArchivingEnabled = isSPArchivingEnabled(cloud);
    if (!PCHelperConstant.isParacloud() || !isSPArchivingEnabled) {
      logger.debug(PCHelperConstant.isParacloud() +"...not main machine..sleep for 30 mins." +isSPArchivingEnabled);
      // Holding the thread here for 30 minutes, together with the no-concurrency annotation,
      // spaces out the idle checks.
      try {
        Thread.sleep(TimeUnit.MINUTES.toMillis(30));
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      return;
    }
    logger.debug("@@@@SPCapacityManualMgmtJob started ..... " );    
    CPBackupBatch cpBackupBatch;
    try{
      // A global stop flag from the properties ends the run before any batch is touched.
      if(PCHelperConstant.isJobsStopEnabled()){
          logger.debug("stopJobsEnabled in privacygateway.properties so return"); return;}
      cpBackupBatch = new CPBackupBatch();
      String backupBatchId = "";
      boolean pausedCase=false;
      CPBackupBatch existBackupBatch;
      existBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());
      // Only a manual SharePoint batch is processed; a missing or scheduled batch falls to the
      // else branch, which just logs.
      if(existBackupBatch != null  && existBackupBatch.isManualJob()){
      if(existBackupBatch!=null ){
        logger.debug(".....inside exist....");
        // From here the batch object is always the existing record, so the STARTED update below
        // rewrites it rather than creating a new batch.
        cpBackupBatch = existBackupBatch;
        if(existBackupBatch!=null 
            && existBackupBatch.getStatus().equalsIgnoreCase("PAUSED")){
          logger.debug(".....inside 2....");
          pausedCase=true;
          // A paused batch keeps its own id and is not re-saved as STARTED, so resumed uploads
          // count toward the same batch.
          backupBatchId = existBackupBatch.getId().toString();
          boolean startedCaseExists = true;
          // Polls the latest batch every 20 seconds; the loop ends once that batch is null or has
          // any status other than PAUSED.
          do {
          Thread.sleep(TimeUnit.SECONDS.toMillis(20));
          //poll until the batch is no longer paused
          existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(),
            Device.TYPE.SHAREPOINT.name());
          logger.debug(".....inside 3...."+existBackupBatch);
          if(existBackupBatch!=null && 
                  existBackupBatch.getStatus().equalsIgnoreCase("PAUSED")){
          startedCaseExists = true;
          logger.debug(".....inside 4...."+existBackupBatch);
          }else{
           startedCaseExists = false;
           logger.debug(".....inside 5...."+existBackupBatch);
          } 
          }while (startedCaseExists);
        }
      }
      if (!pausedCase) {
        cpBackupBatch.setStatus(CPBackupBatch.STATUS.STARTED.toString());
        cpBackupBatch.setProductType(Device.TYPE.SHAREPOINT.name());
        // saveCPBackupBatch returns the id that every worker of every round passes to createLinks.
        backupBatchId = utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch);
      }
      //fetch the files to archive
      List<CMBackUpImage> latestList = uploadService.getFilesForArchiving(cloud.getCloudName(),false, Device.TYPE.SHAREPOINT.name());
      if(CollectionUtils.isEmpty(latestList)){
        logger.debug("@@@@SPCapacityManualMgmtJob no files to process wait for a min ..... " );
        logger.debug("@@@@SPCapacityManualMgmtJob no files to process wait for a min end..... " );
      }
      // Null entries are dropped so no worker is given a null image; lastRecord starts true when
      // nothing is left.
      latestList.removeAll(Collections.singleton(null));
      String errorCode = "";
      boolean lastRecord = false;
      if (CollectionUtils.isEmpty(latestList)) {
        lastRecord = true;
      }
      // Each pass is one round: upload the current list, re-read the batch, then fetch the next
      // list. The loop condition only exits once lastRecord is true and the list has been emptied,
      // or on a break.
      do {
        final String backupBatchIdFinal = backupBatchId;
        if (!CollectionUtils.isEmpty(latestList)) {
          ThreadFactoryBuilder threadFactoryBuilder =
              new ThreadFactoryBuilder().setNameFormat("SPCP-$$%d$$");
          
          // The latch starts at the list size, and each worker counts it down in a finally block,
          // so await returns only after every image of the round has been attempted, even ones
          // that threw.
          CountDownLatch latch = new CountDownLatch(latestList.size());          
                    
          // A new pool of at most 10 threads, named SPCP-$$0$$, SPCP-$$1$$ and so on, is built for
          // each round and shut down after the latch opens.
          ExecutorService executorService = Executors.newFixedThreadPool(10, threadFactoryBuilder.build());
          for (CMBackUpImage cmBackUpImageLocal : latestList) {
            final CMBackUpImage cmBackUpImage = cmBackUpImageLocal; 
            
              // The lambda needs effectively final values, hence the copies of the batch id and
              // the image made above.
              Runnable uploadJob = () -> processBkpImage(cmBackUpImage,backupBatchIdFinal,cloud,latch);
              executorService.submit(uploadJob);

          }
          try {
            latch.await();
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          executorService.shutdown();                    
        }
        // The batch is re-read after the round so error codes and counts written during it are
        // seen.
        existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name()); 
        if(existBackupBatch != null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())){
          logger.debug(",,,,errorcode11...."+existBackupBatch.getErrorCode());
          // A stopped or paused code breaks out at once, skipping the file fetch, and leaves
          // errorCode set for the branch after the loop.
          if(existBackupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)){
            errorCode = STOPPED_BACKUP_ERROR_CODE;
            break;  
          }else if(existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE))
          {
            errorCode = PAUSED_BACKUP_ERROR_CODE;
            break;  
          }
        }
        
        if (!StringUtils.isEmpty(errorCode)) {
          lastRecord = true;
        }
   
        String uploadedFiles = existBackupBatch != null ? existBackupBatch.getUploadedFiles() : null;
        logger.debug("....completed  file batch..."+uploadedFiles);
        try{
        if(!StringUtils.isEmpty(uploadedFiles)){
          String[] parts = uploadedFiles.split("/");  
          // uploadedFiles holds "backedUp/total". For "40/40" the round loop ends; "39/40" and
          // "0/0" keep it going. A value without a slash or with non-numbers throws, is logged,
          // and leaves lastRecord as it was.
          int actualNoOfFiles = Integer.parseInt(parts[1]);
          int noOfFilesBackedup = Integer.parseInt(parts[0]);
          logger.debug(uploadedFiles+"....totalfiles...."+actualNoOfFiles+"..."+noOfFilesBackedup);
          if(actualNoOfFiles!=0 && 	noOfFilesBackedup!=0 && actualNoOfFiles ==noOfFilesBackedup)
            lastRecord = true; // exit loop 
        }
        }catch (Exception e) {
          logger.trace(" Exception  :" + e);
          logger.error(" Exception  :" + e.getMessage());
        }
        if (!lastRecord) {
          // More files means another round; an empty fetch sets lastRecord and ends the loop.
          latestList = uploadService.getFilesForArchiving(cloud.getCloudName(), false, Device.TYPE.SHAREPOINT.name());
          latestList.removeAll(Collections.singleton(null));
          lastRecord = CollectionUtils.isEmpty(latestList);
        } else {
          // Emptying the list makes the loop condition false once lastRecord is set.
          latestList = new ArrayList<CMBackUpImage>();
        }
        logger.debug(lastRecord+",,,,errorcode...."+errorCode);
        logger.debug(CollectionUtils.isEmpty(latestList)+".....batch size...."+latestList.size());              
      }while(!lastRecord || !CollectionUtils.isEmpty(latestList));  
      logger.debug(",,,,errorcode...."+errorCode);
      // Only when no error code was recorded, or it is "0", does the batch get closed: after a 2
      // minute wait the batch is re-read and saved COMPLETED with an end time.
      if(StringUtils.isEmpty(errorCode)||"0".equalsIgnoreCase(errorCode)){
        logger.debug(",,,,wait 2 min before complete...."+errorCode);
        Thread.sleep(TimeUnit.MINUTES.toMillis(2));
        cpBackupBatch = utilService.getCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());
        cpBackupBatch.setBatchEndTimestamp(System.currentTimeMillis());
        cpBackupBatch.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());
        utilService.saveCPBackupBatch(cloud.getCloudId(), cpBackupBatch); 
      }else{
        Timer timer = new Timer();
      // Checks the batch every 10 seconds from now. While it stays paused, counter goes 0, 10, 20,
      // then 20 - 10 + 10 = 20 on each later tick, so it holds at 20. The first tick that finds
      // any other error code, or none, cancels the timer.
      timer.scheduleAtFixedRate(new TimerTask() {
          int counter = 0;

          @Override
          public void run() {
              logger.debug("Message printed at " + counter + " seconds.");
              CPBackupBatch existBackupBatch1 = utilService.getCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());
              if (existBackupBatch1 != null && StringUtils.isNotEmpty(
                      existBackupBatch1.getErrorCode()) && existBackupBatch1.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE)){
                if(counter>10){
                  counter=counter-10;
                }
              }else {
                  timer.cancel();
              }
              counter += 10;
              if (counter >= 1200) {
                  timer.cancel();
              }
          }
      }, 0, 10000);
      }
      logger.debug(" ...completed capacity mgmt..........");
      
    }else{
      logger.debug("...no manual SHAREPOINT job...");
        } 
    }catch(Exception e){
      e.printStackTrace();
      logger.error(" exception in backup upload job......."+e.getMessage());
      logger.trace("exception in backup upload job ......." +e );}
  }
  
  /**
   * Runs on a pool thread for one image. It re-reads the latest batch first, so an image queued
   * before a stop, a pause or a full "done/total" count is skipped rather than uploaded.
   */
  private void processBkpImage(CMBackUpImage cmBackUpImage, String backupBatchId, Cloud cloud,
                               CountDownLatch latch){
    try {
    logger.debug(cmBackUpImage.getId().toString()+"&&&&&&&&&&&&&DATE&&&&&&&&&&&&"+getDateInFormat(cmBackUpImage.getLastModifiedTime()));
    boolean lastRecord = false;
    CPBackupBatch existBackupBatch = utilService.getLatestCPBackupBatch(cloud.getCloudId(),Device.TYPE.SHAREPOINT.name());
    
    String errorCode = "";
    if(existBackupBatch != null && StringUtils.isNotEmpty(existBackupBatch.getErrorCode())){
      logger.debug(",,,,errorcode11...."+existBackupBatch.getErrorCode());
      if(existBackupBatch.getErrorCode().equals(STOPPED_BACKUP_ERROR_CODE)){
        errorCode = STOPPED_BACKUP_ERROR_CODE;
        lastRecord = true;  
      }else if(existBackupBatch.getErrorCode().equals(PAUSED_BACKUP_ERROR_CODE))
      {
        errorCode = PAUSED_BACKUP_ERROR_CODE;
        lastRecord = true;  
      }
    }
    String uploadedFiles = existBackupBatch != null ? existBackupBatch.getUploadedFiles() : null;
      try{
        // The same "backedUp/total" rule as the round loop: equal non-zero counts mean the batch
        // is full and this image is not uploaded.
        if(!StringUtils.isEmpty(uploadedFiles)){
          String[] parts = uploadedFiles.split("/");  
          int actualNoOfFiles = Integer.parseInt(parts[1]);
          int noOfFilesBackedup = Integer.parseInt(parts[0]);
          logger.debug(uploadedFiles+"....totalfiles...."+actualNoOfFiles+"..."+noOfFilesBackedup);
          if(actualNoOfFiles!=0 && 	noOfFilesBackedup!=0 && actualNoOfFiles ==noOfFilesBackedup)
            lastRecord = true; // exit loop 
        }
        }catch (Exception e) {
          e.printStackTrace();
          logger.trace(" Exception  :" + e);
          logger.error(" Exception  :" + e.getMessage());
        }
      if ( !lastRecord) {
        processFiles(cmBackUpImage, cloud, backupBatchId);
      }
    } finally {
      // Counting down in finally keeps the latch in executeInternal from waiting forever when this
      // method throws.
      latch.countDown();
    }
  }
  
  /**
   * this method creates the links for the file and returns its upload status
   * @param cmBackUpImage
   * @param cloud
   * @param cpBackupBatchId
   * @return
   */
  private FileStatusElement uploadFile(CMBackUpImage cmBackUpImage, Cloud cloud, String cpBackupBatchId){
    // If createLinks throws, the element created here is returned, so processFiles reads its
    // status instead of getting null.
    FileStatusElement element = new FileStatusElement();
    try {
      element =uploadService.createLinks(cloud,  cmBackUpImage, cpBackupBatchId);
    } catch (Exception e) {
      logger.debug(""+e);
      logger.error( cmBackUpImage.getId().toString()+"#####FILE NOT UPLOADED SUCCESSFULLY .. "+e.getMessage());
    }
    return element;
  }
  
  /**
   * conversion of timestamp to date specified format
   * @param deviceCreatedDate
   * @return
   */
  private static String getDateInFormat(Long deviceCreatedDate){
    // Null or 0 gives an empty string. Otherwise the time is formatted in the default time zone
    // with colons turned into dots, so a time such as 14:03:22 reads 14.03.22. Formatting errors
    // also return the empty string.
    String dateStringFormat = "";
    if(deviceCreatedDate == null || deviceCreatedDate == 0){
      return dateStringFormat;
    }
    try {
       // default system timezone passed
       SimpleDateFormat df2  = new SimpleDateFormat(
         "dd-MMM-yyyy HH:mm:ss"); 
    Date dateD = new Date(deviceCreatedDate);
       dateStringFormat = df2.format(dateD).replaceAll(":", ".");
    } catch (Exception e) {
    }
    return dateStringFormat;
 }
  
  /**
   * this method uploads the file, then deletes or moves its image depending on the result,
   * and returns whether the file was uploaded.
   * @param cmBackUpImage
   * @param cloud
   * @param cpBackupBatchId
   */
  
  public boolean processFiles(CMBackUpImage cmBackUpImage, Cloud cloud, String cpBackupBatchId) {
    // Stays false unless createLinks reports success; any exception later in the method is logged
    // and the value reached so far is returned.
    boolean isFileUploaded=false;
    try {
      String idVal = cmBackUpImage.getId().toString();
      logger.debug("Processing " + idVal);
      FileStatusElement element = uploadFile(cmBackUpImage,cloud,cpBackupBatchId);
      isFileUploaded = element.isUploadStatus();
      // Each image ends in exactly one of two places: deleted after a successful upload, or moved
      // otherwise.
      if (isFileUploaded) {
        // if file has been succesfully uploaded to sharepoint, then delete file
        uploadService.deleteCPMgtImage(cloud.getCloudId(), cmBackUpImage.getId(), Device.TYPE.SHAREPOINT.name());
      } 
      else{ // file has not been successfully uploaded, move it to CPMgmtImage collection
        uploadService.moveCPMgtImage(cloud.getCloudId(), cmBackUpImage, Device.TYPE.SHAREPOINT.name());
      }
      logger.debug(" message status.............. "+isFileUploaded);
      if (cmBackUpImage != null && cmBackUpImage.getId().toString() != null) {
        filesUnderProcess.remove(idVal);
      }
    } catch (Exception e) {
      logger.trace(""+e);
      logger.error("Exception inside SPCapacityManualMgmtJob Processor PooledConnectionFactory !" +e.getMessage());
        }
    return isFileUploaded;
  }
  

  /**
   * Adds uploadedFiles and size to the batch counters, then re-reads the batch and parses its
   * "done/total" string to check the result.
   */
  public void updateBackupBatch(CPBackupBatch backupBatchOdb, Cloud cloud, int uploadedFiles,
      Long size) {
    logger.debug("calling backup Batch ..." + backupBatchOdb.getNoOfFiles());
    try {
      int cloudId = cloud.getCloudId();
      // size may be null; treat it as 0
      if (size == null) size = 0L;
      utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(),
          uploadedFiles, size);
      // get the updated backupbatch Object and continue
      CPBackupBatch backupBatch =
          utilService.getCPBackupBatchById(cloudId, backupBatchOdb.getId().toString());
      if(!StringUtils.isEmpty(backupBatch.getUploadedFiles())){
        String[] parts = backupBatch.getUploadedFiles().split("/");  
        try {
          Integer uploadedFilesLast = Integer.parseInt(parts[0]);
          Integer totalUploaded = Integer.parseInt(parts[1]);
          logger.debug("...uploadedfiles..."+uploadedFilesLast+"/"+totalUploaded);
          // When the done count passes the total, for example "41/40", the update is reversed with
          // a count of -1 and the negated size, and the method returns before the summary log.
          if(uploadedFilesLast > totalUploaded) {
            //undo this update when the count exceeds the total
            utilService.updateCPBackupBatch(cloudId, backupBatchOdb.getId().toString(), -1, -size);
            return;
          }
        }catch (Exception e) {
          logger.trace("Exception  :" + e);
          logger.error("Exception  :" + e.getMessage());
        }  
      }
      logger.debug("[backupBatch][" + backupBatchOdb.getUserName() + "]["
          + backupBatchOdb.getDeviceUUID() + "][" + backupBatchOdb.getId() + "]["
          + backupBatchOdb.getStatus() + "][" + backupBatchOdb.getBatchStartTimestamp() + "]["
          + backupBatchOdb.getBatchEndTimestamp() + "]");
    } catch (Exception e) {
      logger.trace("Error failed to save backupBatch ..." + e);
      logger.error("Error failed to save backupBatch ..." + e.getMessage());
    }
    logger.debug("end of calling backup Batch ...");
  }

  /**
   * Returns true as soon as any non-null customisable detail is named "SP Archiving Enabled",
   * ignoring case; null entries are skipped, and with no match the result stays false.
   */
  private boolean isSPArchivingEnabled(Cloud cloud) {
    boolean isSPArchivingEnabled = false;
    List<CloudCustomisableDetails> licenseDetails = cloud.getCloudCustomisableDetails();

    for (CloudCustomisableDetails license : licenseDetails) {
      if (license != null && ("SP Archiving Enabled".equalsIgnoreCase(license.getName()))) {
        isSPArchivingEnabled = true;
        break;
      }

    }
    return isSPArchivingEnabled;
  }
}
