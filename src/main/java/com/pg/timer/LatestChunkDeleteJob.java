/*
 * Runs as a Quartz job that deletes unreferenced chunks from cloud storage for cloud 1, only from
 * 20:00 until 07:59. Each run fetches up to 10 unreferenced chunks from the service and processes
 * them one at a time. Chunks referenced more than once have only their zeroed detail removed.
 * Other chunks are flagged as delete-started and deleted from the cloud, and the flag is reverted
 * on failure. Ids that failed are gathered in an instance list and passed to the fetch, and that
 * list is cleared after each completed pass.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BlocklistedFolders;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Job that deletes unreferenced chunks from cloud storage outside of day hours.
 */

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class LatestChunkDeleteJob extends QuartzJobBean implements Job {

    private static Logger logger = LogManager.getLogger(LatestChunkDeleteJob.class);
    
    private UtilService utilService;
    /**
     * This list is never filled here, so each cloud delete receives an empty list.
     */
    private List<BlocklistedFolders> blockListFolders = new ArrayList<BlocklistedFolders>();
    /**
     * Filled by processMessage while chunks are handled, and replaced with a new empty list once
     * the loop finishes.
     */
    private List<ObjectId> failedChunkIds = new ArrayList<>();
	private DeleteExternalStorageDataService deleteExternalStorageDataService;
	public static final String CHUNK_DETAIL = "CHUNK_DETAIL";

	/**
	 * @return the deleteExternalStorageDataService
	 */
	public DeleteExternalStorageDataService getDeleteExternalStorageDataService() {
		return deleteExternalStorageDataService;
	}

	/**
	 * @param deleteExternalStorageDataService the deleteExternalStorageDataService to set
	 */
	public void setDeleteExternalStorageDataService(
			DeleteExternalStorageDataService deleteExternalStorageDataService) {
		this.deleteExternalStorageDataService = deleteExternalStorageDataService;
	}

	public UtilService getUtilService() {
        return utilService;
    }

    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    @Override
    protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

        if (!(PCHelperConstant.isJobEnabled("backupUploadLatestJobTrigger"))) {
            logger.debug("LatestChunkDeleteJob ............. disabled");
            return;
        }

        try {

            Calendar calendar = Calendar.getInstance();
            int hour = (calendar.get(Calendar.HOUR_OF_DAY));
            // Hours 8 through 19 fall in the skip window; at 19:59 the job skips, and at 20:00 or
            // 07:59 it proceeds.
            if (hour < 20 && hour >= 8) {
                logger.debug("LatestChunkDeleteJob  triggering  between 8 am to 10PM  so wait.....");
                
            } else {

                if (PCHelperConstant.isJobsStopEnabled()) {
                    logger.debug("stopJobsEnabled in privacygateway.properties so return");
                    return;
                }
                logger.debug("LatestChunkDeleteJob  started .....");

                
                Cloud cloud = utilService.getCloud(1);
                
                // The fetch is capped at 10 chunks per run, and the current list of failed ids is
                // passed along with it.
                List<ChunkDetail> chunksToDelete = deleteExternalStorageDataService.getUnreferencedChunks(cloud.getCloudId(),
                		failedChunkIds , 10);
                logger.debug("..chunks to delete size ... " + chunksToDelete.size());
                if (!CollectionUtils.isEmpty(chunksToDelete)) {
                    for (ChunkDetail chunkDetail : chunksToDelete) {
                        logger.debug("... started deleting chunk ....."+chunkDetail.getCloudChunkName());
                    	// processMessage catches its own exceptions, so a failing chunk does not
                    	// stop the rest of the batch.
                    	processMessage(chunkDetail,cloud);
                        logger.debug("... finished deleting chunk ....."+chunkDetail.getCloudChunkName());

                    }

                }

                // Resetting here means a failed chunk is recorded only for the run in which it
                // failed; an exception before this line leaves the list as it was.
                failedChunkIds = new ArrayList<>();
                logger.debug(" exited  chunk deletion ..........");
            }

        } catch (Exception e) {
            logger.error(" exception in LatestChunkDeleteJob......." + e.getMessage());
            logger.trace("exception in LatestChunkDeleteJob ......." + e);
        }

    }

    public void processMessage(ChunkDetail chunkDetail, Cloud cloud) {

        try {

            logger.debug("Processing " + chunkDetail.getCloudChunkName());

            // A true result means the chunk is shared, so its zeroed detail is removed and the
            // cloud object is kept.
            if(deleteExternalStorageDataService.deleteZeroedChunkDetailOnlyIfReferencedMoreThanOnce(cloud.getCloudId(), chunkDetail ,false))
            {
            	logger.debug("chunk has other refernce so don't delete in cloud");
            	return;
            }
            
            // The chunk is flagged as delete-started before the cloud call, and the flag is set
            // back to false if deletion fails.
            deleteExternalStorageDataService.updateChunkAsDeleteStarted(cloud.getCloudId() , chunkDetail , true);
            
            boolean isChunkDeleted = deleteChunk(chunkDetail, cloud);
            
            logger.debug(" message status.............. "+isChunkDeleted);
            
            if(!isChunkDeleted)
            {
                failedChunkIds.add(chunkDetail.getId());
                deleteExternalStorageDataService.updateChunkAsDeleteStarted(cloud.getCloudId(), chunkDetail, false);
                
            }

        } catch (Exception e) {
            logger.trace("" + e);
            logger.error("Exception inside BackupUploadJob Processor PooledConnectionFactory !" + e.getMessage());
        }

    }

    /**
     * Starts from a freshly built FileStatusElement, so when the service throws, the result is
     * that default element's delete status. A null result from the service raises an exception
     * that processMessage catches.
     */
    private boolean deleteChunk(ChunkDetail chunkDetail, Cloud cloud) {
    	FileStatusElement element = new FileStatusElement();

        try {
        	element = deleteExternalStorageDataService.deleteChunkFromCloud(cloud , chunkDetail, blockListFolders);
        } catch (Exception e) {
            logger.debug(""+e);
        }
        return element.isDeleteStatus();
    }
}
