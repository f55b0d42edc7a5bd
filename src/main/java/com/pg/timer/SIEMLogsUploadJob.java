package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.SIEMCredentials;
import com.pg.dao.UtilDao;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.SIEMService;
import com.pg.service.UtilService;

import java.io.File;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * job is used to generate SIEM Logs and upload the file to cloud
 *
 */

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SIEMLogsUploadJob extends QuartzJobBean implements Job {

	private static Logger logger = LogManager.getLogger(SIEMLogsUploadJob.class);
	private SIEMService siemService;
	private UtilService utilService;
	private UtilDao utilDao;

	/**
	 * Exports audit history as a CEF file, uploads it with the stored SIEM credentials, and
	 * deletes the local file. It returns early when the job is disabled, when all jobs are
	 * stopped, or when no credentials exist.
	 */
	protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {

		// Captured once per run. The same value bounds the CEF export and is stored as the last
		// uploaded timestamp, so both refer to the same cutoff.
		long jobTimestamp = System.currentTimeMillis();
		if (!PCHelperConstant.isJobEnabled("siemLogsUploadJobTrigger")) {
			logger.debug("siemLogsUploadJob is disabled");
			return;
		}

		logger.debug("siemLogsUploadJob started");
		
		String filePath = null;
		try {

			//check whether all jobs are asked to stop
			//if yes then no need proceed further
			if (PCHelperConstant.isJobsStopEnabled()) {
				logger.debug("stopJobsEnabled is true in privacygateway.properties");
				return;
			}

			//check whether SIEM credential exists or not ; if not then no need to proceed next logic
			SIEMCredentials siemCredentials = siemService.getSIEMCredentials();
			if (siemCredentials == null) {
				logger.debug("SIEM Credentials in SIEMLogsUploadJob is null; will not run job");
				return;
			}

			Cloud cloud = utilService.getCloud(1);

			//create the cef file in PG machine
			filePath = siemService.convertAuditHistoryToCEF(cloud.getCloudName() , jobTimestamp);
			
			// No file means nothing to upload. filePath is then null or empty, so the finally
			// block deletes nothing.
			if(filePath == null || filePath.isEmpty()) {
				return;
			}

			logger.debug("File Path of SIEM logs : " + filePath);

			//upload to cloud
			boolean uploadStatus = uploadLogsToCloud(cloud,filePath,siemCredentials);
			
			// The timestamp is stored only after a successful upload; on failure the previously
			// stored value is kept.
			if (uploadStatus) {
				
				//after successful upload, update uploaded Timestamp in DB
				siemService.updateLastUploadedTimestamp(jobTimestamp);
				logger.debug("SIEM logs uploaded to cloud successfully");
			}
			else {
				logger.debug("SIEM logs upload to cloud failed");
			}
		}
		catch (Exception e) {
			logger.error("Exception occurred while running siem logs upload job : " + e.getMessage());
			logger.error("Exception Stacktrace : " , e);
			return;
		}
		finally {
			//delete the file from PG
			if(filePath != null && !filePath.isEmpty()) {
				deleteSIEMFileFromPG(filePath);				
			}
		}
	}

	//delete CEF file from PG
	private void deleteSIEMFileFromPG (String filePath) {
		
		try {
			File siemFile = new File(filePath);
			if(siemFile.exists()) {
				// The delete result is not checked, so a file that cannot be removed stays without
				// any log entry.
				siemFile.delete();
			}
		}
		catch (Exception e) {
			logger.error("Exception occurred while deleting siem file from PG : " + e.getMessage());
			logger.error("Exception Stacktrace : " , e);
		}
	}
	//upload logs to cloud
	private boolean uploadLogsToCloud (Cloud cloud , String filePath, SIEMCredentials siemCredentials) {
		
		boolean uploadStatus = false;
		//if it is ODB, then directly upload to ODB
		if (siemCredentials != null && siemCredentials.getProvider().equalsIgnoreCase("odb")) {
			uploadStatus = siemService.uploadFileToODB(cloud, filePath , siemCredentials.getOdbLoginId());
		}
		else if (siemCredentials != null) {
			uploadStatus = siemService.uploadFileToCloud(siemCredentials , filePath);
		}
		else {
			logger.debug("SIEM Credentials are null, will not upload logs to cloud");
		}
		return uploadStatus;
	}

	private boolean checkLicenseEnabledForFeature(List<CloudCustomisableDetails> licenseDetails, String featureType) {

		boolean featureEnabled = false;
		for (CloudCustomisableDetails license : licenseDetails) {
			if (license != null && featureType.equalsIgnoreCase(license.getName())) {
				featureEnabled = true;
				break;
			}
		}

		return featureEnabled;
	}
	
	public void setSiemService(SIEMService siemService) {
		this.siemService = siemService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setUtilDao(UtilDao utilDao) {
		this.utilDao = utilDao;
	}
}
