/*
 * Runs as a scheduled Quartz job that, when its switch is on, hands temporary-file cleanup to the
 * injected service along with the utility service. StatefulJob keeps Quartz from running two
 * executions of this job detail at the same time.
 */
package com.pg.timer;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DeleteTempDataTimerService;
import com.pg.service.UtilService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * {@link DeleteTempDataTimer} is a Timer Job Implementation used for deleting
 * temporary remaining data from privacy gateway server.
 */
public class DeleteTempDataTimer extends QuartzJobBean implements StatefulJob {

	private static Logger logger = LogManager.getLogger(DeleteTempDataTimer.class);

	private UtilService utilService;

	private DeleteTempDataTimerService deleteTempDataTimerService;

	public void setDeleteTempDataTimerService(DeleteTempDataTimerService deleteTempDataTimerService) {
		this.deleteTempDataTimerService = deleteTempDataTimerService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		// The switch is read under the key "deleteTempDataTimer", and when it is off the job ends
		// before the service is called.
		if (!(PCHelperConstant.isJobEnabled("deleteTempDataTimer"))) {
			logger.debug("DeleteTmpFilesfromBatchTimer ........... disabled");
			return;
		}
		logger.debug("%%%%%%%%%%%%%DeleteTmpFiles from BatchTimer started....%%%%%%%%%%%%%");

		try {
			// The cleanup depends on batch status, so the service is given the utility service to
			// reach that data.
			deleteTempDataTimerService.deleteTempFilesBasedonBatchstatus(utilService);
		} catch (Exception e) {
			// Only the exception message is logged, so the stack trace is lost and the job simply
			// waits for its next firing.
			logger.error("...error " + e.getMessage());
		}

	}

}
