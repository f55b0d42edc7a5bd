/*
 * Retries failed sync-file uploads for the first cloud through a background loop started by this
 * Quartz job. executeInternal fills a static queue from the sync service, creates a single-thread
 * executor behind a completion service, starts a timer and submits the first upload cycle. A cycle
 * removes up to 10 entries from the queue, hands each to restoreSyncFailedFiles and then sleeps
 * for the configured interval. The timer blocks until that cycle completes and submits another, so
 * cycles run one after another, and an emptied queue is refilled from the service.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncUploadService;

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
public class RestoreSyncFailedFilesJob extends QuartzJobBean implements Job {

  /**
   * Uses the RestoreFailedFilesJob class as the logger name, so both jobs write under one log
   * category.
   */
  private static Logger logger = LogManager.getLogger(RestoreFailedFilesJob.class);

  public static final String ENCRYPTED = "/encrypted/";
  public static final String CHUNK = "/chunk/";
  
  /**
   * Queue of sync files awaiting retry, shared by all cycles and replaced by a new service query
   * when it runs empty.
   */
  private static List<FileInfo> fileInfoList = null;
  
  private TimerTask backupTimerTask = null;
  
  /**
   * Static and never reset here, so after the first successful start every later trigger in the
   * JVM skips the setup.
   */
  private static Timer backupTimer = null;
  
  private SyncUploadService syncUploadService;
  private UtilService utilService;
 

  public void setSyncUploadService(SyncUploadService syncUploadService) {
    this.syncUploadService = syncUploadService;
  }
 
  
  public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

  
	@SuppressWarnings("resource")
	@Override
	protected void executeInternal(JobExecutionContext jobExecutionContext)
			throws JobExecutionException {
				
			      
			    // Checked only when a trigger fires; an already running loop continues regardless
			    // of this flag.
			    if (!PCHelperConstant.isJobEnabled("restoreSyncFailedLatestJobTrigger")) {
			      logger.debug("RestoreFailedFilesJob ............ disabled");
			      return;
			    }
			
			    logger.debug("@@@@restoreSyncFailedLatestJobTrigger started ..... "
			        + PCHelperConstant.getODBCallFrequency());
			     
			    ExecutorService executor = null;
			    try {
				      // An existing timer means the loop is already active, so nothing is reloaded
				      // or resubmitted.
				      if (backupTimer != null) {
				    	  logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
				    	  return;
				      }
				      Cloud cloud = utilService.getCloud(1);
				      // A single worker means only one cycle can be in flight; this executor is
				      // reused by every cycle the timer resubmits.
				      executor = Executors.newFixedThreadPool(1);
				      fileInfoList = syncUploadService.getSyncFailFilesForReUpload(cloud.getCloudName());
				      CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
				      // The timer task waits in take() for a completed cycle, so it can safely
				      // start before the first submit below.
				      checkThreadStatusAndStartUpload(cloud, executor, pool);
				      
				      // Executes exactly once, submitting the first cycle.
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
		logger.debug("Files to backup ............... :" );
        // The empty-string result gives the completion service a Future to pass to the timer when
        // the cycle finishes.
        Runnable uploadJob = () -> {uploadFiles(cloud, executor, pool);};
        pool.submit(uploadJob, "");
	}	
	
	private void uploadFiles(Cloud cloud,ExecutorService executor, CompletionService<String> pool) {
		try {
		      List<FileInfo> filesList = getListToProcess(cloud);
		      logger.debug("message list......................................."+filesList.size());
		      // An empty batch skips processing but still sleeps, so a drained queue is polled at
		      // most once per interval.
		      if(!CollectionUtils.isEmpty(filesList)){
		    	int i =0;
		    	for (FileInfo fileInfo : filesList) {
					processMessage(fileInfo,cloud);
					logger.error(i+"..files processing ..."+fileInfo.getId()+" %%%%%%% completed file name ...."+fileInfo.getFileName());
					i++;
				}
		        logger.debug(" session commited.......with 30 sec delay.....");
		        try {
		        	// Without this pause the timer would start the next cycle immediately after
		        	// this one ends.
		        	Thread.sleep(PCHelperConstant.getMoveFileFromBkpToLocalInterval());
		        }catch (InterruptedException e) {
					logger.error("Exception..........."+e.getMessage());
				}
		      }else{
		    	logger.error("no files to upload so wait and then retry>>>>");
		    	try {
		        	Thread.sleep(PCHelperConstant.getMoveFileFromBkpToLocalInterval());
		        }catch (InterruptedException e) {
		        }
		      }
		      logger.debug("message upload completed for restore bkp queue..... ");
		    } catch (Exception e) {
		      logger.error("exception inside RestoreFailedFilesJob .... " + e.getMessage());
		      logger.trace("exception inside RestoreFailedFilesJob ...." + e);
		    }

	 }
	
	/**
	 * Synchronized on this instance. With limit 10, a queue of 23 yields 10, 10, then 3 with
	 * lastRecords set, which empties the queue and triggers a reload. A queue of exactly 10 yields
	 * 10 without a reload; the next call gets an empty batch and reloads.
	 */
	private synchronized List<FileInfo> getListToProcess(Cloud cloud){
		int limitValue = 10;
		boolean lastRecords = false;
		logger.debug("..... getListToProcess..... "+fileInfoList.size());
		List<FileInfo> list ;
		if(fileInfoList.size()>=limitValue){
			list = new ArrayList<>(fileInfoList.stream().limit(limitValue).collect(Collectors.toList()));
		}else{
			list = new ArrayList<>(fileInfoList);
			 lastRecords = true;
		}	
		// removeAll removes every queue element equal to any batch element.
		fileInfoList.removeAll(list);
		// Only a final partial batch that empties the queue causes a reload, so the service is
		// queried once per full drain.
		if(lastRecords && CollectionUtils.isEmpty(fileInfoList)){
			fileInfoList = getMessagesToProcess(cloud);
		}
		return list;
	}
	
	/**
	 * Assigns the static queue itself; the caller's assignment repeats that.
	 */
	private List<FileInfo> getMessagesToProcess(Cloud cloud){
		List<FileInfo> latestList = syncUploadService.getSyncFailFilesForReUpload(cloud.getCloudName());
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
						logger.error("Check the task is completed>>>>>>>>");
						// Waits until the one in-flight cycle completes; futures from take() are
						// already done, so a new cycle is always submitted after a successful
						// take.
						Future<String> future = pool.take();
						if (future.isDone()) {
							logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
							// Create new runnable to replace the one done.
							RestoreSyncFailedFilesJob.this.callUploadFiles(cloud, executor, pool);

						}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace(""+e);
					}
				}
			};
			// Fixed-delay, one-second period, but since run() blocks in take(), ticks are paced by
			// the cycles themselves.
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}

	}
	
	/**
	 * Returns the service's own success flag, or false if the call throws; the caller only logs
	 * it.
	 */
	private boolean uploadFile(FileInfo fileInfo,
		      Cloud cloud) {
		boolean isFileUploaded = true;
	    try {
	    	isFileUploaded=syncUploadService.restoreSyncFailedFiles(fileInfo,cloud);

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
