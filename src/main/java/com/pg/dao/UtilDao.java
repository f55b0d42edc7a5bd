package com.pg.dao;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.SimpleMongoClientDatabaseFactory;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Data-access object over the gateway's MongoDB database (setting mongoUri). Class-named
 * collections take the class name (cloud, chunkDetail, cPBackupBatch ...); the queues and the
 * plain documents are named by the services.
 */
public class UtilDao extends MongoTemplate {

  public UtilDao() {
    // mongoUri is read once, at construction; a later change to the file needs a new UtilDao.
    super(new SimpleMongoClientDatabaseFactory(PCHelperConstant.getPropertyFileValue("mongoUri")));
  }

  /**
   * Moves a queued file: inserts it into collection to, then removes it from collection from.
   *
   * @return false when from no longer holds it (moved already), true when moved
   */
  public boolean moveFileInfo(FileInfo fileInfo, String from, String to) {
    Query query = new Query(Criteria.where("id").is(fileInfo.getId()));
    // The existence check stops a second mover from copying the file again.
    if (!exists(query, FileInfo.class, from)) {
      return false;
    }
    // Save comes before remove, so a failure between the two leaves the file in both collections,
    // never in neither.
    save(fileInfo, to);
    remove(query, FileInfo.class, from);
    return true;
  }
}
