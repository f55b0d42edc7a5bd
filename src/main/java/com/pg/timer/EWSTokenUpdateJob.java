/*
 * Runs as a Quartz job that refreshes the Exchange web service token for cloud 1. It runs only on
 * an instance where the cloud is configured, when jobs are not stopped, and when the cloud lists
 * an "Exchange Backup Enabled" customisable detail. On the non-matching paths the worker thread
 * sleeps for an hour before returning. Because concurrent execution is disallowed, the next firing
 * of this job waits until that sleep is over.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.util.Collections;
import java.util.List;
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
 * Job data is saved after each run, and Quartz never runs two executions of this job detail at
 * once.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class EWSTokenUpdateJob extends QuartzJobBean implements Job {

    private static Logger logger = LogManager.getLogger(EWSTokenUpdateJob.class);

    public static final String ENCRYPTED = "/encrypted/";
    public static final String CHUNK = "/chunk/";
    private UtilService utilService;

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

        if (!(PCHelperConstant.isParacloud())) {
            // Which will ensure that cloud is not configured for this instance
            // no need to process anything. Sleep for 60 minutes
            logger.debug(PCHelperConstant.isParacloud() + "...not main machine..sleep for 60 mins.");
            try {
                // The job holds its worker thread for a full hour (3,600,000 ms) instead of
                // returning at once.
                Thread.sleep(TimeUnit.MINUTES.toMillis(60));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return;
        }

        logger.debug("@@@@EWSTokenUpdateJob started1 ..... ");

        try {

            if (PCHelperConstant.isJobsStopEnabled()) {
                logger.debug("stopJobsEnabled in privacygateway.properties so return");
                return;
            }
            Cloud cloud = utilService.getCloud(1);
            // Only the presence of the named detail matters, and its value is never read.
            boolean isMailEnabled = isExchangeBackupEnabled(cloud);
            if (!isMailEnabled) {
                // This sleep is inside the try, so an interrupt lands in the catch below and is
                // logged as an error.
                Thread.sleep(TimeUnit.MINUTES.toMillis(60));
                return;
            }
            logger.debug("@@@@EWSTokenUpdateJob started ..... ");

            // The token is refreshed by cloud id, which is taken from the loaded cloud object.
            utilService.updateEWSToken(cloud.getCloudId());

            logger.debug("@@@@EWSTokenUpdateJob ended ..... ");

        } catch (Exception e) {
            logger.error(" exception in backup upload job......." + e.getMessage());
            logger.trace("exception in backup upload job ......." + e);
        }

    }

    /**
     * Strips null entries from the cloud's own detail list in place, then scans for a name equal
     * to "Exchange Backup Enabled" ignoring case, so "exchange backup enabled" also matches. It
     * stops at the first hit.
     */
    private boolean isExchangeBackupEnabled(Cloud cl) {

        boolean isExchangeBackupEnabled = false;
        List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
        list.removeAll(Collections.singleton(null));
        if (!CollectionUtils.isEmpty(list)) {
            for (CloudCustomisableDetails cloudPluginDetails : list) {
                if ((cloudPluginDetails != null) && (!StringUtils.isEmpty(cloudPluginDetails.getName()))
                        && ("Exchange Backup Enabled".equalsIgnoreCase(cloudPluginDetails.getName()))) {
                    isExchangeBackupEnabled = true;
                    break;
                }
            }
        }
        return isExchangeBackupEnabled;
    }

}
