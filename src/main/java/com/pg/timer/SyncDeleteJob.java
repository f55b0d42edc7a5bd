/*
 * Scheduled Quartz job that ages out leftover sync data under the cloud's mount point: zip files
 * and all-digit entries in the sync-download folder, and every folder in sync-upload/Portal except
 * four reserved working folders. executeInternal checks the job flag, builds both paths from the
 * mount point and the name of cloud 1, refreshes the retention window from cloud 1's properties,
 * and then runs the download sweep before the upload sweep. Both sweeps read the shared static
 * maxDurationInMs and compare it with each entry's age, taken from its last-modified time.
 */
package com.pg.timer;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.Cloud;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;

public class SyncDeleteJob extends QuartzJobBean{
	
	private static Logger logger = LogManager.getLogger(SyncDeleteJob.class);
	
	public static final String ZIP_EXTENSION = ".zip";
	public static final String SYNC_DOWNLOAD = "sync-download";
	public static final String SYNC_UPLOAD = "sync-upload";
	public static final String PORTAL = "Portal";
	public static final String ENCRYPTED = "encrypted";
	public static final String CHUNK = "chunk";
	public static final String TEMP_DOWNLOAD_SYNC = "tempdownloadsync";
	public static final String MERGE = "merge";

	/**
	 * Static, so it is shared by every instance and keeps the last configured value between runs;
	 * it only changes when the configured day count is above zero, otherwise the previous value
	 * stays (initially 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms).
	 */
	private static long maxDurationInMs = 24 * 7 * 60 * 60 * 1000L; // default - 7 days

	/**
	 * Injected through the setter; executeInternal reads cloud 1's record and properties through
	 * it, so it must be set before the first run.
	 */
	private UtilService utilService;
	
	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		logger.debug("-----------------------action=delete sync file and folder from server, status=started-----------------------");
		// Returns before any path or property lookup when the flag is off, so nothing is read or
		// deleted.
		if(!PCHelperConstant.isJobEnabled("syncDeleteTrigger")){
			logger.debug("SyncDeleteJob ............. disabled");
			return;
		}
		Cloud cloud = utilService.getCloud(1);
		// The path ends with a separator, e.g. <mount>/<cloudName>/sync-download/, and only the
		// entries directly under it are examined.
		String downloadPath = PCHelperConstant.getPropertyFileValueParacloudMountPoint()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + cloud.getCloudName()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + SYNC_DOWNLOAD
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		logger.debug("the Sync-download path is={}",downloadPath);
		// Upload cleanup looks one level deeper, inside the Portal subfolder.
		String uploadPath = PCHelperConstant.getPropertyFileValueParacloudMountPoint()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + cloud.getCloudName()
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + SYNC_UPLOAD
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR + PORTAL
				+ GeneralHelperConstant.CLOUD_PATH_SEPARATOR;
		logger.debug("the Sync-upload path is={}",uploadPath);
		CloudPropertyElement cloudPropertyElement  = utilService.getCloudPropertyElement(1);
		// Example: 3 days gives 3 × 1000 × 60 × 60 × 24 = 259,200,000 ms; a count of 0 or below
		// keeps the current value.
		if(cloudPropertyElement.getDaysToDeleteLocalSyncFilesAndFolders() > 0)
			maxDurationInMs = cloudPropertyElement.getDaysToDeleteLocalSyncFilesAndFolders() * 1000 * 60 * 60 * 24;

		logger.debug("maxDurationInMs={}",maxDurationInMs);
		// The download sweep runs first; each sweep catches exceptions per entry, so a failure on
		// one entry doesn't stop the remaining entries or the upload sweep.
		deleteSyncDownloadFiles(downloadPath);
		deleteSyncUploadFiles(uploadPath);
	}
	
	/**
	 * the method is used to delete sync-download files and folders in server
	 * @param path
	 */
	private void deleteSyncDownloadFiles(String path) {
		logger.debug("Inside sync-download delete");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd hh:mm:ss");
		
		// Accepts names ending in .zip or made only of digits, checked case-insensitively, e.g.
		// 12345 and Data.ZIP pass, abc123 does not.
		FilenameFilter zipOrDigitFilter = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				String lowercaseName = name.toLowerCase();
				if (lowercaseName.endsWith(ZIP_EXTENSION) || lowercaseName.matches("\\d+")
						 ) {
					return true;
				} else {
					return false;
				}
			}
		};
		File syncDownloadDirectory = new File(path);
		// filter zip,digit folder alone
		File[] filesList = syncDownloadDirectory.listFiles(zipOrDigitFilter);
		// listFiles returns null when the path is missing, is not a directory or cannot be read;
		// then nothing is done.
		if (filesList != null) {
			for (File file : filesList) {
				try {
					logger.debug("file/folder name={},  file last modified={}",file.getName(),sdf.format(file.lastModified()));
					// Math.abs makes a last-modified time in the future count by its distance from
					// now, so such an entry can also pass the threshold.
					long durationOfFile = Math.abs(System.currentTimeMillis() - file.lastModified());
					logger.debug("the time duration of file/folder since it is modified present in server is={}", durationOfFile);
					// Plain files are removed with File.delete, whose false result is only logged;
					// directories go through FileUtils.deleteDirectory, which removes their
					// contents recursively.
					if (durationOfFile > maxDurationInMs && !file.isDirectory()) {
						logger.debug("the file={} is eligible for cleanup",file.getName());
						boolean isSuccess = file.delete();
						logger.debug("the deletion of the file={}, status={}",file.getName(),isSuccess);
					}
					else if(durationOfFile > maxDurationInMs && file.isDirectory()) {
						logger.debug("the folder={} is eligible for cleanup",file.getName());
						FileUtils.deleteDirectory(file);
					}
					
				} catch (Exception e) {
					logger.error("Error trying to perform operations on file ..... " + e.getMessage());
				}
			}
		}
	}
	
	/**
	 * the method is used to delete sync-upload files and folders in server
	 * @param path
	 */
	private void deleteSyncUploadFiles(String path){
		logger.debug("Inside sync-upload delete");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd hh:mm:ss");
		
		// Rejects the working folders encrypted, chunk, tempdownloadsync and merge in any letter
		// case; every other entry is accepted.
		FilenameFilter uploadFolderFilter = new FilenameFilter() {

			public boolean accept(File dir, String name) {
				String lowercaseName = name.toLowerCase();
				if (lowercaseName.equals(ENCRYPTED) || lowercaseName.equals(CHUNK) || lowercaseName.equals(TEMP_DOWNLOAD_SYNC) || lowercaseName.equals(MERGE)
						 ) {
					return false;
				} else {
					return true;
				}
			}
		};
		File syncUploadDirectory = new File(path);
		File[] foldersToBeDeleted = syncUploadDirectory.listFiles(uploadFolderFilter);
		if (foldersToBeDeleted != null) {
			logger.debug("folders size={}", foldersToBeDeleted.length);
			for(File folder: foldersToBeDeleted){
				try{
					logger.debug("folder name={}, folder last modified={}",folder.getName(),sdf.format(folder.lastModified()));
					long durationOfFolder = Math.abs(System.currentTimeMillis() - folder.lastModified());
					logger.debug("the time duration of folder since it is modified present in server is={}", durationOfFolder);
					// Only directories are removed; an accepted plain file is listed and aged but
					// left in place.
					if(durationOfFolder > maxDurationInMs && folder.exists()){
						if(folder.isDirectory()){
							logger.debug("the folder={} is eligible for cleanup",folder.getName());
							FileUtils.deleteDirectory(folder);
						}
					}
				}catch(Exception e){
					logger.error("an exception has occurred while deleting={}",e);
				}
				
			}
		}
		
	}
}
