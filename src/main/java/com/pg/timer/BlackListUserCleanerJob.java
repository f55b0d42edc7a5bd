/*
 * Quartz job that reconciles blacklisted users for cloud 1. Users in the main blacklist who now
 * have a backup target assigned are dropped from it and reassigned. Every user left in the local
 * blacklist store then has files restored. The main list is read first so that its still-blocked
 * names can be taken out of the local list before restoring. No try/catch wraps the run, so an
 * exception from any service call ends it.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.User;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@DisallowConcurrentExecution
public class BlackListUserCleanerJob extends QuartzJobBean {

  private static Logger logger = LogManager.getLogger(BlackListUserCleanerJob.class);
  private UtilService utilService;

  public UtilService getUtilService() {
    return utilService;
  }

  public void setUtilService(UtilService utilService) {
    this.utilService = utilService;
  }

  @Override
  protected void executeInternal(JobExecutionContext arg0) throws JobExecutionException {
    // check for jobs to be enabled or disabled
    if (!PCHelperConstant.isJobEnabled("blackListUserCleanerJobTrigger")) {
      logger.debug("BlackListUserCleanerJob ............... disabled");
      return;
    }
    int cloudId = 1;
    Cloud cloud = utilService.getCloud(cloudId);
    List<BlackListUser> blackListUsers = utilService.getAllBlackListUsers(cloudId);
    logger.debug(
        "************* Black List User Cleaner Job started ***********" + (CollectionUtils.isEmpty(blackListUsers)));
    List<String> localBlackListUsers =
        utilService.getAllUniqueBlackListUsersFromLocal(cloudId, cloud.getCloudName());
    logger.debug("@@@@BlackListUserFilesRetryJob started .... ");

    List<String> blackListUsersFromMain = new ArrayList<>();
    for (BlackListUser blackListUser : blackListUsers) {
      logger.debug("..check user... " + blackListUser.getUserName());
      User user = utilService.getUserInfoByName(cloudId, blackListUser.getUserName());
      // A null user, or one with no target, stays blocked and is collected so that its local entry
      // is skipped later.
      if (user != null && user.isBackupTargetAssigned()) {
        utilService.deleteBlackListUserByUserName(cloudId, blackListUser.getUserName());
        utilService.changeTargetAssignByUserName(cloudId, blackListUser.getUserName());
      } else {
        blackListUsersFromMain.add(blackListUser.getUserName());
      }
    }

    // Example: the main list has a (target assigned) and b (no target), and the local list has a,
    // b, c. b is removed, so files are restored for a and c.
    localBlackListUsers.removeAll(blackListUsersFromMain);
    logger.debug("..localBlackListUsers..." + localBlackListUsers.size());


    logger.debug("************* Black List User Cleaner Job started ***********");

    if (!CollectionUtils.isEmpty(localBlackListUsers)) {
      // Restores run concurrently on the common fork-join pool and share the one Cloud object;
      // forEach returns only after every user is handled.
      localBlackListUsers.parallelStream().forEach(userName -> {
        logger.debug("... unique users list ..." + userName);
        utilService.restoreMultiFileForBlackListUser(userName,cloud);
        logger.debug("... user file moved... ");
      });
    }

  }

}
