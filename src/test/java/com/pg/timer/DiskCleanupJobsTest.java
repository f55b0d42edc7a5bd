/*
 * Runs the local disk cleaners through their triggers and checks which files and folders under the
 * backend's home survive, with ages set by backdating last-modified times. Day limits come from a
 * CloudPropertyElement saved for cloud 1. Further tests cover the trigger switch, temp folders of
 * completed batches, the blob mount record and FileThreadUtil.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.paracloud.element.CloudPropertyElement;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.pg.TestBackend;
import com.pg.domain.FileInfo;

import java.io.File;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** SyncDeleteJob and TmpChunkCleanerJob keep a days setting once read: their defaults are tried first. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DiskCleanupJobsTest {

  private static final long DAY = 24 * 60 * 60 * 1000L;

  private TestBackend backend;

  @BeforeEach
  void reset() throws Exception {
    backend = TestBackend.get();
    backend.reset();
  }

  /**
   * Makes a file holding x, or a folder with a part subfolder, and backdates it daysOld days and
   * one more minute so an age never lands exactly on a whole-day limit; the folder's time is set
   * after part is added because adding an entry updates it.
   */
  private static File make(Path path, boolean folder, int daysOld) throws Exception {
    File file = path.toFile();
    if (folder) {
      FileUtils.forceMkdir(new File(file, "part"));
    } else {
      FileUtils.writeStringToFile(file, "x", "UTF-8");
    }
    file.setLastModified(System.currentTimeMillis() - daysOld * DAY - 60000);
    return file;
  }

  /**
   * Saves both limits for cloud 1; each test sets only the value its job reads and leaves the
   * other 0.
   */
  private void days(long localSyncDays, long tmpChunkDays) {
    CloudPropertyElement element = new CloudPropertyElement();
    element.setCloudId(1);
    element.setDaysToDeleteLocalSyncFilesAndFolders(localSyncDays);
    element.setDaysToDeleteTmpChunk(tmpChunkDays);
    backend.dao.save(element);
  }

  @Test
  @Order(1)
  void withNoDaysSetTheCleanersKeepSevenDays() throws Exception {
    Path download = backend.home.resolve("paracloud/pgcloud/sync-download");
    // With nothing saved, 8-day-old items go and 6-day-old ones stay, which fits the 7 days the
    // test name gives.
    File eightDays = make(download.resolve("8.zip"), false, 8);
    File sixDays = make(download.resolve("6.zip"), false, 6);
    Path device = backend.home.resolve("parablu/tmp-chunk/device1");
    File oldBatch = make(device.resolve("batch8"), true, 8);
    File newBatch = make(device.resolve("batch6"), true, 6);
    backend.runJob("syncDeleteTrigger");
    backend.runJob("tmpChunkCleanerTrigger");
    assertFalse(eightDays.exists());
    assertTrue(sixDays.exists());
    assertFalse(oldBatch.exists());
    assertTrue(newBatch.exists());
  }

  @Test
  @Order(2)
  void syncDeleteJobDeletesOldZipsAndNumberedFoldersAndOldUploadFoldersButChunk() throws Exception {
    days(2, 0);
    Path download = backend.home.resolve("paracloud/pgcloud/sync-download");
    // The upper-case .ZIP extension is still matched.
    File oldZip = make(download.resolve("old.ZIP"), false, 3);
    // A folder with an all-digit name is deleted like a zip once old.
    File oldNumbered = make(download.resolve("12345"), true, 3);
    File newZip = make(download.resolve("new.zip"), false, 1);
    // An old file of another type stays.
    File oldNotes = make(download.resolve("notes.txt"), false, 3);
    Path portal = backend.home.resolve("paracloud/pgcloud/sync-upload/Portal");
    // Under sync-upload/Portal old folders go, except the one named chunk.
    File oldFolder = make(portal.resolve("6789"), true, 3);
    File oldChunk = make(portal.resolve("chunk"), true, 3);
    backend.runJob("syncDeleteTrigger");
    assertFalse(oldZip.exists());
    assertFalse(oldNumbered.exists());
    assertTrue(newZip.exists());
    assertTrue(oldNotes.exists());
    assertFalse(oldFolder.exists());
    assertTrue(oldChunk.exists());
  }

  @Test
  @Order(3)
  void tmpChunkCleanerJobDeletesBatchFoldersOlderThanItsDays() throws Exception {
    days(0, 3);
    Path device = backend.home.resolve("parablu/tmp-chunk/device1");
    // Against the 3-day limit, 4 days goes and 2 days stays.
    File oldBatch = make(device.resolve("batchOld"), true, 4);
    File newBatch = make(device.resolve("batchNew"), true, 2);
    backend.runJob("tmpChunkCleanerTrigger");
    assertFalse(oldBatch.exists());
    assertTrue(newBatch.exists());
  }

  @Test
  void disabledJobLeavesOldFilesAlone() throws Exception {
    File oldZip = make(backend.home.resolve("paracloud/pgcloud/sync-download/old.zip"), false, 30);
    // With the trigger key off the job leaves even a 30-day-old zip; finally turns it back on for
    // the tests after.
    backend.set("syncDeleteTrigger", "false");
    try {
      backend.runJob("syncDeleteTrigger");
    } finally {
      backend.set("syncDeleteTrigger", "true");
    }
    assertTrue(oldZip.exists());
  }

  @Test
  void deleteTempDataTimerDeletesTheFoldersOfCompletedBatchesOnly() throws Exception {
    CPBackupBatch completed = new CPBackupBatch();
    completed.setStatus(CPBackupBatch.STATUS.COMPLETED.toString());
    CPBackupBatch started = new CPBackupBatch();
    started.setStatus(CPBackupBatch.STATUS.STARTED.toString());
    backend.dao.save(completed);
    backend.dao.save(started);
    Path device = backend.home.resolve("parablu/tmp-chunk/device1");
    // Folders are named by batch id in hex; only the COMPLETED batch's folder is removed, though
    // both are new.
    File completedFolder = make(device.resolve(completed.getId().toHexString()), true, 0);
    File startedFolder = make(device.resolve(started.getId().toHexString()), true, 0);
    backend.runJob("deleteTempDataTimer");
    assertFalse(completedFolder.exists());
    assertTrue(startedFolder.exists());
  }

  @Test
  void blobFuseCheckJobRecordsTheMountAndAMissingMount() throws Exception {
    File mount = backend.home.resolve("parablu/pgcloud").toFile();
    // mkdirs returning true proves the folder did not exist before.
    assertTrue(mount.mkdirs());
    long before = System.currentTimeMillis();
    backend.runJob("blobFuseCheckJobTrigger");
    Document details = backend.dao.findOne(new org.springframework.data.mongodb.core.query.Query(),
        Document.class, "blobFuseDetails");
    assertEquals(mount.getPath(), details.get("mountPath"));
    assertEquals(true, details.get("mounted"));
    // A positive totalSpace and a checkedTimestamp no earlier than the run show both were read
    // during this check.
    assertTrue(details.getLong("totalSpace") > 0);
    assertTrue(details.getLong("checkedTimestamp") >= before);

    FileUtils.deleteDirectory(mount);
    backend.runJob("blobFuseCheckJobTrigger");
    // After the folder is gone the same single record is updated to mounted false rather than a
    // second one added.
    assertEquals(1, backend.dao.getCollection("blobFuseDetails").countDocuments());
    assertEquals(false, backend.dao.getCollection("blobFuseDetails").find().first().get("mounted"));
  }

  @Test
  void fileThreadUtilTakesAFileOnceUntilItIsReleasedAndMakesOneExecutor() throws Exception {
    FileThreadUtil util = FileThreadUtil.getInstance();
    FileInfo file = new FileInfo();
    // A file is handed out once until removeFileFromProgressList releases it; getExecutor returns
    // one executor each time, with a core pool of 5.
    assertTrue(util.isFileReadyForUpload(file));
    assertFalse(util.isFileReadyForUpload(file));
    util.removeFileFromProgressList(file);
    assertTrue(util.isFileReadyForUpload(file));
    assertNotSame(null, util.getExecutor());
    assertSame(util.getExecutor(), util.getExecutor());
    assertEquals(5, util.getExecutor().getCorePoolSize());
  }
}
