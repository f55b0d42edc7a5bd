/*
 * Quartz job that removes the stored data of one deleted user per run and then that user's chunk
 * records. executeInternal checks the backupUploadLatestJobTrigger flag and the global jobs-stop
 * setting, then asks utilService for a deleted ChunkDetail of cloud 1. It has uploadService delete
 * that user's folder, and removes the chunk entries only when that deletion reports success.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import org.apache.commons.lang3.StringUtils;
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
public class UserOneDriveDataAndChunkDeleteJob extends QuartzJobBean implements Job {
	private static Logger logger = LogManager.getLogger(UserOneDriveDataAndChunkDeleteJob.class);
	private UploadService uploadService;
	private UtilService utilService;
	public static final String CHUNK_DETAIL = "CHUNK_DETAIL";

	/**
	 * @return the utilService
	 */
	public UtilService getUtilService() {
		return utilService;
	}

	/**
	 * @param utilService
	 *            the utilService to set
	 */
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		// The enable check uses the backupUploadLatestJobTrigger flag, so this job is switched on
		// and off together with that setting.
		if (!PCHelperConstant.isJobEnabled("backupUploadLatestJobTrigger")) {
			logger.debug("UserOneDriveDataAndChunkDeleteJob ............. disabled");
			return;
		}

		try {
			// Checked inside the try, so a failure reading the setting is logged instead of being
			// thrown to Quartz.
			if (PCHelperConstant.isJobsStopEnabled()) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}
			logger.debug("UserOneDriveDataAndChunkDeleteJob  started .....");

			Cloud cloud = utilService.getCloud(1);
			// A null result means nothing is waiting, and the run only logs.
			ChunkDetail chunkDetail = utilService.getDeletedChunkDetail(cloud.getCloudId());

			if (chunkDetail != null) {

				logger.debug("...start to delete all user chunk entries....." + chunkDetail.getUserName());
				// A record with an empty or null user name is left untouched.
				if (!StringUtils.isEmpty(chunkDetail.getUserName())) {
					boolean isUserDataDeleted = uploadService.deleteUserFolderInsidePB(chunkDetail);

					// Chunk entries are removed only after the folder deletion returns true; on
					// false they stay in place.
					if (isUserDataDeleted) {
						logger.debug("..user data deleted ..so try deleting chunkdetail entries..");
						utilService.deleteChunkEntries(cloud.getCloudId(), chunkDetail);
						logger.debug("..completed user data deleted ..so try deleting chunkdetail entries..");
					}
				}
				logger.debug("...end of delete all user chunk entries....." + chunkDetail.getUserName());
			}

			logger.debug(" exited  onedrive user deletion..........");

		} catch (Exception e) {
			// Any exception ends the run with only its message logged at error level; the full
			// exception goes to trace.
			logger.error(" exception in UserOneDriveDataAndChunkDeleteJob......." + e.getMessage());
			logger.trace("exception in UserOneDriveDataAndChunkDeleteJob ......." + e);
		}


	}
}
