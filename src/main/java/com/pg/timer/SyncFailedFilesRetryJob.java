/*
 * Quartz job that feeds failed sync files of cloud 1 back into the sync queue. After the job flag
 * check and a guard against another instance on the same trigger, it loops without end. On each
 * pass, getSyncFailedFiles picks the first user, from the service's unmapped OneDrive sync users,
 * who has no 404_ marker in MemoryStore and has failed files; each of those records is copied into
 * a FileInfo, requeued and then deleted. When no such files exist it sleeps 30 minutes and asks
 * again, and the run ends only when an exception escapes the loop.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.FailedFileInfo;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.springframework.beans.BeanUtils;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/**
 * Quartz runs at most one execution of this job detail at a time; the trigger check in
 * executeInternal adds a second guard based on the job instance.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SyncFailedFilesRetryJob extends QuartzJobBean implements Job {

    private static Logger logger = LogManager.getLogger(SyncFailedFilesRetryJob.class);
    private UtilService utilService;

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
        if (!PCHelperConstant.isJobEnabled("syncFailedFilesRetryJobTrigger")) {
            logger.debug("FailedFilesRetryJob ........ disabled");
            return;
        }

        try {
            // Scans the scheduler's running executions and returns if one on the same trigger
            // belongs to a different job instance; a SchedulerException here is only logged and
            // the run goes on.
            List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
            if (jobs != null && !jobs.isEmpty()) {
                for (JobExecutionContext job : jobs) {
                    if (job.getTrigger().equals(context.getTrigger()) && !(job.getJobInstance().equals(this))) { // running on same trigger
                        logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
                        return;
                    }
                }
            }
        } catch (SchedulerException e) {
            logger.debug("" + e);
            logger.error("" + e.getCause());
        }

        logger.debug("@@@@FailedFilesRetryJob  started ........................................... ");
        int cloudId = 1;
        Cloud cloud = utilService.getCloud(cloudId);
        List<String> unMappedUsers = new ArrayList<>();
        // Keys starting with 404_ are gathered once, before the loop; the per-user filter in
        // getSyncFailedFiles reads MemoryStore again on every pass.
        List<Object> keys = MemoryStore.keys();
        for (Object key : keys) {
            String name = key.toString();
            if (name.startsWith("404_")) {
                unMappedUsers.add(name);
            }
        }
        try {
            // Never ends normally: an InterruptedException from the sleep or any failure from the
            // service calls leaves the loop and finishes the run.
            while (true) {
                List<FailedFileInfo> list = getSyncFailedFiles(cloudId, unMappedUsers);
                if (CollectionUtils.isEmpty(list)) {
                    // 1,800,000 ms = 30 × 60 × 1000.
                    Thread.sleep(1800000);// 30 minutes
                } else {
                    for (FailedFileInfo failedFileInfo : list) {
                        logger.debug(" moving files back to backup job....");
                        FileInfo fileInfo = new FileInfo();
                        BeanUtils.copyProperties(failedFileInfo, fileInfo);
                        // The id is set after the property copy, as the string form of the failed
                        // record's id object.
                        fileInfo.setId(failedFileInfo.getId().toString());

                        // The requeue comes before the delete, so if restoreSyncQueue throws, the
                        // failed record stays stored and the loop ends without removing it.
                        utilService.restoreSyncQueue(fileInfo, cloud);

                        utilService.deleteSyncFailedFile(cloudId, fileInfo.getId());
                    }
                }
            } // end of while
        } catch (Exception e) {
            logger.debug("Exception ........" + e.getMessage());
            logger.error("Exception ........" + e);
        }
        logger.debug("@@@@FailedFilesRetryJob  completed .with executorFileThreadutil policy..................... ");
        return;

    }

    /**
     * Returns the first non-empty failed-file list found; if no user has any, it returns the last
     * list fetched, or the initial empty list when no user was queried.
     */
    private List<FailedFileInfo> getSyncFailedFiles(int cloudId, List<String> unMappedUsers) {
        List<FailedFileInfo> list = new ArrayList<FailedFileInfo>();
        List<String> users = utilService.getUnMappedSyncUsersForOneDrive(cloudId);
        for (String user : users) {
            logger.debug(" check if the user is mapped ..... " + user);
            // A user with a 404_<name> entry in MemoryStore is skipped.
            if (MemoryStore.get("404_" + user) == null) {
                list = utilService.getSyncFailedFiles(cloudId, user);
                if (!CollectionUtils.isEmpty(list)) {
                    return list;
                }
            }
        }
        return list;
    }
}
