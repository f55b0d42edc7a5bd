/*
 * Quartz job that removes stale upload batches from the temporary chunk area. executeInternal
 * checks the job flag, updates the static retention window from cloud 1's tmp-chunk day count,
 * then hands each entry directly under the tmp-chunk path to deleteFolderOrFiles. That method
 * treats the entry as a device folder and deletes each batch subfolder whose last-modified age
 * exceeds maxDurationInMs. Plain files and the device folders themselves are left in place.
 */
package com.pg.timer;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.io.File;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class TmpChunkCleanerJob extends QuartzJobBean {

	private static Logger logger = LogManager.getLogger(TmpChunkCleanerJob.class);

	/**
	 * Static and kept across runs; defaults to 604,800,000 ms (7 days) and only changes when a
	 * positive day count is configured.
	 */
	private static long maxDurationInMs = 24 * 7 * 60 * 60 * 1000L; // default - 7 days

	private UtilService utilService;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("-------------------Inside TempChunkCleanerJob-------------------");
		if (!PCHelperConstant.isJobEnabled("tmpChunkCleanerTrigger")) {
			logger.debug("TempChunkCleanerJob ............. disabled");
			return;
		}

		CloudPropertyElement cloudPropertyElement = utilService.getCloudPropertyElement(1);
		// Example: 2 days gives 2 × 1000 × 60 × 60 × 24 = 172,800,000 ms; a count of 0 or below
		// keeps the current value.
		if (cloudPropertyElement.getDaysToDeleteTmpChunk() > 0)
			maxDurationInMs = cloudPropertyElement.getDaysToDeleteTmpChunk() * 1000 * 60 * 60 * 24;

		logger.debug("maxDurationInMs={}", maxDurationInMs);

		String folderPath = PCHelperConstant.getMntTempChunkPath();
		logger.debug("the tmp-chunk path is={}", folderPath);

		File tmpChunkFolder = new File(folderPath);
		// A missing or non-directory path ends the run without deleting anything.
		if (tmpChunkFolder.exists() && tmpChunkFolder.isDirectory()) {
			File[] deviceUuidFolders = tmpChunkFolder.listFiles();
			if (deviceUuidFolders != null) {
				logger.debug("deviceUUIDFolder list size={}", deviceUuidFolders.length);
				for (File deviceUuidFolder : deviceUuidFolders) {
					// Each device folder gets its own call with its own try block, so an error
					// inside one device folder doesn't stop the others.
					deleteFolderOrFiles(deviceUuidFolder.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Deletes the batch id folders directly inside the given device folder that were
	 * last modified longer ago than maxDurationInMs.
	 * 
	 * @param folderPath
	 */
	private static void deleteFolderOrFiles(String folderPath) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd hh:mm:ss");
		// The single try wraps the whole batch loop, so an exception on one batch skips the
		// remaining batches of this device only.
		try {
			File deviceUuidFolder = new File(folderPath); // deviceId folder starts here
			logger.debug("Iterating for deviceUUID={}", folderPath);
			if (deviceUuidFolder.exists() && deviceUuidFolder.isDirectory()) {
				File[] batchIds = deviceUuidFolder.listFiles();
				if (batchIds != null) {
					logger.debug("batchIds list size={}", batchIds.length);
					for (File batchId : batchIds) {
						if (batchId.exists() && batchId.isDirectory()) {
							logger.debug("batch Id={}, directory last modified={}", batchId.getName(),
									sdf.format(batchId.lastModified()));
							// Age is |now − lastModified|; with the 7-day default, a batch folder
							// last touched 8 days ago (691,200,000 ms) is deleted and one touched
							// 6 days ago is kept.
							long durationOfBatch = Math.abs(System.currentTimeMillis() - batchId.lastModified());
							logger.debug(
									"the time duration of batch Id directory since it is modified present in server is={}",
									durationOfBatch);
							if (durationOfBatch > maxDurationInMs) {
								logger.debug("the batchId directory={} is eligible for cleanup", batchId.getName());
								// Removes the batch folder together with all its contents.
								FileUtils.deleteDirectory(batchId);
								logger.debug("deleted successfully");
							}
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error("an exception has occurred={}", e);
		}
	}
}
