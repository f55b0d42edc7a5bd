/*
 * Retries restoring files whose earlier restore failed for the first cloud, as a Quartz job that
 * starts a self-renewing background loop. executeInternal loads the failed-file list into a static
 * queue, builds a one-thread executor wrapped in a completion service, starts a one-second timer
 * and submits the first upload task. Each upload task takes up to 5000 entries from the queue,
 * restores them one by one, then sleeps for the configured interval. The timer waits for that task
 * to finish and submits the next one, so one cycle runs at a time, and the queue is reloaded from
 * the service once it drains.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.controller.BaseController;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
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
public class RestoreFailedFilesJob extends QuartzJobBean implements Job {

  private static Logger logger = LogManager.getLogger(RestoreFailedFilesJob.class);

  public static final String ENCRYPTED = "/encrypted/";
  public static final String CHUNK = "/chunk/";
  
  /**
   * Pending queue shared by every upload cycle; it is filled at start, shrunk by getListToProcess
   * and replaced by a fresh service query when it empties.
   */
  private static List<FileInfo> fileInfoList = null;
  
  private TimerTask backupTimerTask = null;
  
  /**
   * Static, so it outlives this job instance; once set, it marks the loop as started for every
   * later trigger in this JVM.
   */
  private static Timer backupTimer = null;
  
  private UploadService uploadService;
  private UtilService utilService;
 

  public void setUploadService(UploadService uploadService) {
    this.uploadService = uploadService;
  }
 
  
  public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

  
	@SuppressWarnings("resource")
	@Override
	protected void executeInternal(JobExecutionContext jobExecutionContext)
			throws JobExecutionException {
				
			      
			    // The flag is read on each trigger but only gates the start; a loop that is
			    // already running does not check it.
			    if (!PCHelperConstant.isJobEnabled("restoreFailedLatestJobTrigger")) {
			      logger.debug("RestoreFailedFilesJob ............ disabled");
			      return;
			    }
			
			    logger.debug("@@@@RestoreFailedFilesJob started ..... "
			        + PCHelperConstant.getODBCallFrequency());
			     
			    ExecutorService executor = null;
			    try {
				      // A non-null timer means an earlier trigger started the loop, so this
				      // trigger returns without loading anything.
				      if (backupTimer != null) {
				    	  logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
				    	  return;
				      }
				      // Only cloud id 1 is handled; its name selects which failed files the
				      // service returns.
				      Cloud cloud = utilService.getCloud(1);
				      // One worker thread, so at most one upload cycle runs at once; the timer
				      // task keeps submitting to this executor for the life of the loop.
				      executor = Executors.newFixedThreadPool(1);
				      fileInfoList = uploadService.getFaileFilesForReUpload(cloud.getCloudName());
				      CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
				      // Starting the timer before the first submit loses nothing: its task blocks
				      // in take() until a submitted cycle completes.
				      checkThreadStatusAndStartUpload(cloud, executor, pool);
				      
				      // Runs once, submitting the single initial cycle that the timer then keeps
				      // renewing.
				      for(int i =0;i<1;i++) {
				    	  logger.debug("Creating thread for first time>>>>>>>>> i value::"+i);
				    	  callUploadFiles(cloud, executor, pool);
				      }
				      logger.debug(" exit upload part..........");
				    } catch (Exception e) {
				      logger.error(" exception in backup upload job......." + e.getMessage());
				      logger.trace("exception in backup upload job ......." + e);
				    }
			  }
	
	
	private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		BaseController.printLogs("Files to backup ............... :" ,PCHelperConstant.isBrevityLogging());
        // The runnable yields no value; the empty-string result only lets the completion service
        // hand a Future to the timer when the cycle ends.
        Runnable uploadJob = () -> {uploadFiles(cloud, executor, pool);};
        pool.submit(uploadJob, "");
	}	
	
	private void uploadFiles(Cloud cloud,ExecutorService executor, CompletionService<String> pool) {
		try {
		      List<FileInfo> filesList = getListToProcess(cloud);
		      
		      if(!CollectionUtils.isEmpty(filesList)){
		    	logger.debug("message list......................................."+filesList.size());
		    	int i =0;
		    	// processMessage catches its own errors, so one failing file does not stop the
		    	// rest of the batch.
		    	for (FileInfo fileInfo : filesList) {
					processMessage(fileInfo,cloud);
					logger.error(i+"..files processing ..."+fileInfo.getId()+" %%%%%%% completed file name ...."+fileInfo.getFileName());
					i++;
				}
		        logger.debug(" session commited.......with 2 sec delay.....");
		        // The timer resubmits as soon as a cycle ends, so this sleep, taken on both the
		        // full and the empty path, is the only pause between cycles.
		        try {
		        	Thread.sleep(PCHelperConstant.getMoveFileFromBkpToLocalInterval());
		        }catch (InterruptedException e) {
					logger.error("Exception..........."+e.getMessage());
				}
		      }else{
		    	BaseController.printLogs("no files to upload so wait and then retry>>>>",PCHelperConstant.isBrevityLogging());
		    	try {
		        	Thread.sleep(PCHelperConstant.getMoveFileFromBkpToLocalInterval());
		        }catch (InterruptedException e) {
		        }
		      }
		      BaseController.printLogs("message upload completed for restore bkp queue..... ",PCHelperConstant.isBrevityLogging());
		    } catch (Exception e) {
		    	logger.error(PCHelperConstant.getMoveFileFromBkpToLocalInterval()+" pvnnn exception inside RestoreFailedFilesJob .... ", e);
		        logger.trace(PCHelperConstant.getMoveFileFromBkpToLocalInterval()+" exception inside RestoreFailedFilesJob ....", e);
		    }

	 }
	
	/**
	 * Synchronized on this instance. Example with limit 5000: a queue of 12000 yields 5000, 5000,
	 * then 2000 with lastRecords set, which empties the queue and triggers a reload. A queue of
	 * exactly 5000 yields 5000 with no reload; the next call finds 0 entries, returns an empty
	 * batch and reloads.
	 */
	private synchronized List<FileInfo> getListToProcess(Cloud cloud){
		int limitValue = 5000;
		boolean lastRecords = false;
		logger.debug("..... getListToProcess..... "+fileInfoList.size());
		List<FileInfo> list ;
		if(fileInfoList.size()>=limitValue){
			list = new ArrayList<>(fileInfoList.stream().limit(limitValue).collect(Collectors.toList()));
		}else{
			list = new ArrayList<>(fileInfoList);
			 lastRecords = true;
		}	
		// removeAll drops every queue entry equal to one in the batch, not just the first match.
		fileInfoList.removeAll(list);
		
		// Reloads only after a final partial batch leaves the queue empty, so a full batch never
		// triggers a service query.
		if(lastRecords && CollectionUtils.isEmpty(fileInfoList)){
			fileInfoList = getMessagesToProcess(cloud);
		}
		return list;
	}
	
	/**
	 * Also writes the static queue, so the caller's assignment stores the same list again.
	 */
	private List<FileInfo> getMessagesToProcess(Cloud cloud){
		List<FileInfo> latestList = uploadService.getFaileFilesForReUpload(cloud.getCloudName());
		logger.debug("..... getmessageToProcess..... "+latestList.size());
		fileInfoList=latestList;
		return fileInfoList;
	}
	
	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}
		if (backupTimerTask == null) {
			backupTimerTask = new TimerTask() {

				@Override
				public void run() {
					try {
						BaseController.printLogs("Check the task is completed>>>>>>>>",PCHelperConstant.isBrevityLogging());
						// Blocks the timer thread until the running cycle completes; a Future
						// returned by take() is already done, so the check passes and the next
						// cycle is submitted.
						Future<String> future = pool.take();
						if (future.isDone()) {
							BaseController.printLogs("Thread is completed so assign new task>>>>>>>>>>>",PCHelperConstant.isBrevityLogging());
							// Create new runnable to replace the one done.
							RestoreFailedFilesJob.this.callUploadFiles(cloud, executor, pool);

						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace(""+e);
					}
				}
			};
			// Fixed-delay schedule of one second; because run() blocks in take(), each tick
			// effectively waits for a whole cycle.
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}

	}
	
	/**
	 * Returns true unless restoreFailedFiles throws; the caller only logs the result.
	 */
	private boolean uploadFile(FileInfo fileInfo,
		      Cloud cloud) {
		boolean isFileUploaded = true;
	    try {
	    	uploadService.restoreFailedFiles(fileInfo,cloud);

	    } catch (Exception e) {
	    	isFileUploaded = false;
	    	logger.debug(""+e);
	      logger.error(fileInfo.getFileName()+"#####FILE NOT UPLOADED SUCCESSFULLY .. "+e.getMessage());
	    }
	
	    return isFileUploaded;
	  }
	
	  public void processMessage(FileInfo fileInfo, Cloud cloud) {
		    try {
		      logger.debug("Processing " + fileInfo.getFileName());
		      boolean isFileUploaded = uploadFile(fileInfo,cloud);
		      logger.debug(" message status.............. "+isFileUploaded);
		    } catch (Exception e) {
		    	logger.trace(""+e);
		      logger.error("Exception inside RestoreFailedFilesJob Processor " + "PooledConnectionFactory !" + e.getMessage());
		    }
		  }

}
