/*
 * Cleans up chunks and external-storage data. getUnreferencedChunks picks chunk entries that have
 * no references. updateChunkAsDeleteStarted flags one such entry in MongoDB and in memory.
 * deleteZeroedChunkDetailOnlyIfReferencedMoreThanOnce drops an entry when another entry still
 * names the same cloud chunk. deleteChunkFromCloud removes the chunk from OneDrive through Graph
 * and then removes its entry. deleteExternalStorageData is separate: it clears the blobs of
 * deleted users.
 */
package com.pg.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.azure.storage.blob.models.ListBlobsOptions;
import com.parablu.pcbd.domain.BlocklistedFolders;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.pg.dao.UtilDao;
import com.pg.element.DeletedUser;
import com.pg.element.FileStatusElement;
import com.pg.helper.utils.ExternalStorageHelper;
import com.pg.helper.utils.GraphHelper;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.query.Update;

public class DeleteExternalStorageDataService {

  private static Logger logger = LogManager.getLogger(DeleteExternalStorageDataService.class);

  private UtilDao utilDao;

  public void setUtilDao(UtilDao utilDao) {
    this.utilDao = utilDao;
  }

  public List<ChunkDetail> getUnreferencedChunks(int cloudId, List<ObjectId> failedChunkIds, int limit) {
    // $ne also matches entries that have no deleteStarted field, so entries lacking the flag are
    // picked. An empty failedChunkIds excludes nothing, and a limit of 0 sets no cap.
    return utilDao.find(query(where("refCount").is(0).and("deleteStarted").ne(true).and("id").nin(failedChunkIds))
        .limit(limit), ChunkDetail.class);
  }

  public void updateChunkAsDeleteStarted(int cloudId, ChunkDetail chunkDetail, boolean deleteStarted) {
    chunkDetail.setDeleteStarted(deleteStarted);
    utilDao.updateFirst(query(where("id").is(chunkDetail.getId())), Update.update("deleteStarted", deleteStarted),
        ChunkDetail.class);
  }

  /**
   * @return true when another entry shares the cloud chunk: then only this entry is removed
   */
  public boolean deleteZeroedChunkDetailOnlyIfReferencedMoreThanOnce(int cloudId, ChunkDetail chunkDetail,
      boolean sync) {
    // Take two entries A and B that both name cloud chunk c1. For A, B exists, so A's entry is
    // removed and true is returned. For B afterwards, no other entry remains, so the method
    // returns false and removes nothing.
    if (!utilDao.exists(query(where("cloudChunkName").is(chunkDetail.getCloudChunkName()).and("id")
        .ne(chunkDetail.getId())), ChunkDetail.class)) {
      return false;
    }
    utilDao.remove(chunkDetail);
    return true;
  }

  /**
   * Deletes the chunk from the user's Parablu folder in OneDrive; once it is gone there, its
   * entry goes too.
   */
  public FileStatusElement deleteChunkFromCloud(Cloud cloud, ChunkDetail chunkDetail,
      List<BlocklistedFolders> blocklistedFolders) {
    int status = GraphHelper.call("DELETE",
        "users/" + chunkDetail.getUserName() + "/drive/root:/Parablu/" + chunkDetail.getCloudChunkName(), null, null);
    FileStatusElement element = new FileStatusElement();
    // A 404 counts as deleted, since the chunk is already gone; -1 or any other error status keeps
    // the entry in place.
    element.setDeleteStatus(GraphHelper.isSuccess(status) || status == 404);
    if (element.isDeleteStatus()) {
      utilDao.remove(chunkDetail);
    }
    return element;
  }

  /**
   * Deletes the blobs of every deleted user ("{userName}/...") in the external-storage container.
   */
  public void deleteExternalStorageData(Cloud cloud) {
    BlobContainerClient container = ExternalStorageHelper.getContainer();
    for (DeletedUser user : utilDao.findAll(DeletedUser.class)) {
      // The "/" after the name keeps user "ann" from matching the blobs of "anna". The listing is
      // paged lazily and has no timeout.
      for (BlobItem blob : container.listBlobs(new ListBlobsOptions().setPrefix(user.getUserName() + "/"), null)) {
        container.getBlobClient(blob.getName()).delete();
        logger.debug("deleted blob " + blob.getName());
      }
    }
  }
}
