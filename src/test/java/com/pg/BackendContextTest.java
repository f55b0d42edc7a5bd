/*
 * Checks that the back end's Spring context registers exactly the expected trigger-to-job pairs,
 * that its Quartz scheduler is running despite the paused triggers, and that the scheduler has a
 * pool of 30 threads.
 */
package com.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;

class BackendContextTest {

  @Test
  void schedulerStartsEveryJobOfComPgTimerUnderItsTrigger() throws Exception {
    Scheduler scheduler = TestBackend.get().scheduler;
    Map<String, String> jobs = new TreeMap<>();
    for (TriggerKey trigger : scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup())) {
      // Job classes are compared by their name under com.pg.timer, e.g. com.pg.timer.SyncDeleteJob
      // becomes SyncDeleteJob; a class in another package keeps its full name and fails the
      // comparison.
      jobs.put(trigger.getName(), scheduler.getJobDetail(scheduler.getTrigger(trigger).getJobKey())
          .getJobClass().getName().replace("com.pg.timer.", ""));
    }
    Map<String, String> expected = new TreeMap<>();
    // A flat list of 24 pairs, read two at a time as trigger name then job name. The names do not
    // always match, e.g. backupUploadLatestJobTrigger fires LatestChunkDeleteJob.
    String[] pairs = {"azureBlobCheckJobTrigger", "AzureBlobCheckJob", "backupFilesDeletionTrigger",
        "BackupFilesDeletionJob", "blackListUserCleanerJobTrigger", "BlackListUserCleanerJob",
        "blackListUserFilesRetryJobTrigger", "BlackListUserFilesRetryJob", "blobFuseCheckJobTrigger",
        "BlobFuseCheckJob", "blukryptDeleteExpiredSyncFilesTrigger", "BlukryptDeleteExpiredSyncFilesJob",
        "deleteExternalStorageDataTimer", "DeleteExternalStorageDataTimer", "deleteTempDataTimer",
        "DeleteTempDataTimer", "ewsTokenUpdateJobTrigger", "EWSTokenUpdateJob", "failedFilesRetryJobTrigger",
        "FailedFilesRetryJob", "backupUploadLatestJobTrigger", "LatestChunkDeleteJob",
        "odbCapacityManualMgmtJobTrigger", "ODBCapacityManualMgmtJob", "odbCapacityMgmtJobTrigger",
        "ODBCapacityMgmtJob", "outlookCapacityManualMgmtJobTrigger", "OutlookCapacityManualMgmtJob",
        "outlookCapacityMgmtJobTrigger", "OutlookCapacityMgmtJob", "restoreFailedLatestJobTrigger",
        "RestoreFailedFilesJob", "restoreSyncFailedLatestJobTrigger", "RestoreSyncFailedFilesJob",
        "siemLogsUploadJobTrigger", "SIEMLogsUploadJob", "spCapacityManualMgmtJobTrigger", "SPCapacityManualMgmtJob",
        "spCapacityMgmtJobTrigger", "SPCapacityMgmtJob", "syncDeleteTrigger", "SyncDeleteJob",
        "syncFailedFilesRetryJobTrigger", "SyncFailedFilesRetryJob", "tmpChunkCleanerTrigger", "TmpChunkCleanerJob",
        "userOneDriveDataAndChunkDeleteJobTrigger", "UserOneDriveDataAndChunkDeleteJob"};
    for (int i = 0; i < pairs.length; i += 2) {
      expected.put(pairs[i], pairs[i + 1]);
    }
    // Map equality compares every entry, so an extra, missing or rewired trigger fails here.
    assertEquals(expected, jobs);
    assertTrue(scheduler.isStarted());
    assertEquals(30, scheduler.getMetaData().getThreadPoolSize());
  }
}
