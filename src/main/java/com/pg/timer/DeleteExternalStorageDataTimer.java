/*
 * Runs as a scheduled Quartz job that removes data of deleted users from the gateway's local disk.
 * When the job is enabled and jobs are not globally stopped, it loads cloud 1 and that cloud's
 * deleted-user groups. It then asks the injected storage service to clear external storage data
 * for the cloud. Last, it walks every deleted user and wipes the upload directory of each of that
 * user's devices. Being a StatefulJob, Quartz does not run two executions of the same job detail
 * at once.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.element.DeletedUser;
import com.pg.element.DeletedUsersElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * {@link DeleteExternalStorageDataTimer} is a Timer Job Implementation used for deleting user data from privacy gateway server
 */
public class DeleteExternalStorageDataTimer extends QuartzJobBean implements StatefulJob{
    
    private static Logger logger = LogManager.getLogger(DeleteExternalStorageDataTimer.class);
    
    private DeleteExternalStorageDataService deleteExternalStorageDataService;
    
    private UtilService utilService;
    

    /**
     * @param deleteExternalStorageDataService the deleteExternalStorageDataService to set
     */
    public void setDeleteExternalStorageDataService(DeleteExternalStorageDataService deleteExternalStorageDataService) {
        this.deleteExternalStorageDataService = deleteExternalStorageDataService;
    }

    /**
     * @param utilService the utilService to set
     */
    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        // The key "deleteExternalStorageDataTimer" is looked up in the gateway job settings, and a
        // disabled job returns before touching any service.
        if (!(PCHelperConstant.isJobEnabled("deleteExternalStorageDataTimer"))){
            logger.debug("DeleteExternalStorageDataTimer ........... disabled");
            return;
        }
        logger.debug("@@@ Delete JOB STARTED for delete blob...");
        try {
            
            // The global stop switch is checked inside the try, after the per-job switch, so
            // either one skips the whole run.
            if (PCHelperConstant.isJobsStopEnabled()) {
                logger.debug("stopJobsEnabled in privacygateway.properties so return");
                return;
            }
            Cloud cloud=utilService.getCloud(1);
            List<DeletedUsersElement> usersForCloud = utilService.getAllDeletedUsers(1);
            // The storage-level cleanup for the cloud runs once per execution, before any per-user
            // directory is removed.
            deleteExternalStorageDataService.deleteExternalStorageData(cloud);
            for (DeletedUsersElement cloudUsersElement : usersForCloud) {
                int cloudId=cloudUsersElement.getCloudId() ;
                String cloudName=cloudUsersElement.getCloudName();
                for (DeletedUser user : cloudUsersElement.getDeletedUsers()) {
                    logger.debug(user+"<<<<<<<<<<username for delete");
                    triggerJobToDeleteUserData(cloudId , cloudName , user   , cloud);
                }
            }

            logger.debug("@@@@ Delete JOB ENDED...");
        } catch (Exception e) {
            // Any exception, including one from a single user, ends the run, and the remaining
            // users wait for the next firing.
            logger.error(""+e);
        }
        
    }

    /**
     * The cloudId and cloud arguments are not used on this path; only the cloud name and user
     * reach the directory deletion.
     */
    private void triggerJobToDeleteUserData(int cloudId, String cloudName, DeletedUser user, Cloud cloud) {
        deleteMntPathForUser(cloudId, cloudName, user);
    }

    private void deleteMntPathForUser(int cloudId, String cloudName, DeletedUser user) {
        List<String>deviceUUIDs =user.getDeviceUUIDs();
        for (String deviceUUID : deviceUUIDs) {
            // The base path is joined directly to the cloud name, so it must end with a separator;
            // base "/data/", cloud "c1" and device "d7" give "/data/c1/upload/d7".
            String mntPath=PCHelperConstant.getParabluFolderBasePath() + cloudName + "/upload/" + deviceUUID;
            try {
                // A failure on one device is logged and the loop moves on to the next device of
                // the same user.
                FileUtils.deleteDirectory(new File(mntPath));  
            } catch (IOException e) {
                logger.debug(""+e);
                logger.error("Error in deleting Directory");
            }
        }
    }

}
