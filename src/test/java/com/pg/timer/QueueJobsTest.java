/*
 * Exercises the scheduled queue jobs against a test backend: each test seeds Mongo collections
 * through the backend's DAO, fires a job by its trigger name, then checks which documents moved
 * from one collection to another. The failed-file retry jobs never end on their own, so
 * retryUntilIdle waits until the job thread sleeps and then interrupts it. The restore jobs are
 * instead slowed by raising their interval setting. The helpers save records into a named
 * collection and read back sorted file names for comparison.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.FailedFileInfo;
import com.parablu.pcbd.domain.User;
import com.pg.TestBackend;
import com.pg.controller.BaseController;
import com.pg.domain.FileInfo;
import com.pg.helper.utils.MemoryStore;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;

class QueueJobsTest {

  private TestBackend backend;

  @BeforeEach
  void reset() throws Exception {
    // A fresh reset before each test keeps documents from earlier tests out of the counts and name
    // lists asserted here.
    backend = TestBackend.get();
    backend.reset();
  }

  private FailedFileInfo failed(String userName, String fileName, String collection) {
    FailedFileInfo file = new FailedFileInfo();
    // The id is set here so the first retry test can match each queued FileInfo back to the
    // FailedFileInfo it came from.
    file.setId(new ObjectId());
    file.setUserName(userName);
    file.setFileName(fileName);
    file.setDeviceUUID("device-" + userName);
    // The chunk names are derived from the file name ("a1" gives ["a1.c1", "a1.c2"]), so each
    // file's chunk list can be checked after the move.
    file.setChunkFiles(List.of(fileName + ".c1", fileName + ".c2"));
    return backend.dao.save(file, collection);
  }

  private FileInfo held(String userName, String fileName, String collection) {
    FileInfo file = new FileInfo();
    file.setUserName(userName);
    file.setFileName(fileName);
    return backend.dao.save(file, collection);
  }

  private long count(String collection) {
    return backend.dao.getCollection(collection).countDocuments();
  }

  private List<String> fileNames(String collection) {
    // Sorting makes the assertions against List.of independent of the order the store returns
    // documents in.
    return backend.dao.find(new Query(), FileInfo.class, collection).stream().map(FileInfo::getFileName).sorted()
        .toList();
  }

  /** Fires a retry job, which loops for ever; once it waits with nothing left to move, interrupts its sleep. */
  private void retryUntilIdle(String trigger) throws Exception {
    Thread job = backend.startJob(trigger);
    // A sleeping job thread is taken as the sign that it found nothing left to move.
    TestBackend.waitFor(() -> TestBackend.isSleeping(job), 30);
    job.interrupt();
    backend.awaitJob(trigger);
  }

  @Test
  void failedFilesRetryJobMovesFailedFilesBackToTheUploadQueueWithTheirIdsAndChunks() throws Exception {
    // Keyed by hex id, so the key set is sorted and compares as a Set against the TreeSet of
    // queued ids built below.
    Map<String, FailedFileInfo> failed = new TreeMap<>();
    for (FailedFileInfo file : List.of(failed("alice", "a1", "failedFileInfo"), failed("alice", "a2", "failedFileInfo"),
        failed("bob", "b1", "failedFileInfo"))) {
      failed.put(file.getId().toHexString(), file);
    }
    retryUntilIdle("failedFilesRetryJobTrigger");
    assertEquals(0, count("failedFileInfo"));
    List<FileInfo> queued = backend.dao.find(new Query(), FileInfo.class, "fileInfo");
    // Equal id sets show that each moved document kept its original id.
    assertEquals(failed.keySet(), new TreeSet<>(queued.stream().map(FileInfo::getId).toList()));
    for (FileInfo file : queued) {
      assertEquals(failed.get(file.getId()).getFileName(), file.getFileName());
      assertEquals(failed.get(file.getId()).getChunkFiles(), file.getChunkFiles());
      assertEquals(failed.get(file.getId()).getDeviceUUID(), file.getDeviceUUID());
    }
  }

  @Test
  void failedFilesRetryJobLeavesTheFilesOfAUserUnknownToTheCloud() throws Exception {
    // The flag keyed by the user name makes the cloud treat user unmapped as unknown, so u1 stays
    // in failedFileInfo while a1 moves.
    MemoryStore.put("404_unmapped", Boolean.TRUE);
    failed("unmapped", "u1", "failedFileInfo");
    failed("alice", "a1", "failedFileInfo");
    retryUntilIdle("failedFilesRetryJobTrigger");
    assertEquals(List.of("a1"), fileNames("fileInfo"));
    assertEquals(List.of("u1"), fileNames("failedFileInfo"));
  }

  @Test
  void syncFailedFilesRetryJobMovesFailedSyncFilesBackToTheSyncQueue() throws Exception {
    failed("alice", "s1", "syncFailedFileInfo");
    failed("bob", "s2", "syncFailedFileInfo");
    retryUntilIdle("syncFailedFilesRetryJobTrigger");
    assertEquals(0, count("syncFailedFileInfo"));
    assertEquals(List.of("s1", "s2"), fileNames("syncFileInfo"));
  }

  private static long timerThreads() {
    // Counts the threads whose names start with "Timer-", the default name java.util.Timer gives
    // its thread, to show that a second run starts no new timer.
    return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
  }

  /**
   * The restore jobs loop for ever; a long interval, read before each wait, parks them after the test. A second
   * run leaves the running loop alone, and each finished round queues one round, whether it found files or not.
   */
  private void restoresEveryRound(String trigger, Class<?> loggerClass, String heldQueue, String queue)
      throws Exception {
    // A 200 interval makes rounds follow quickly; the finally block sets 86400000 (one day in
    // milliseconds) so the loop parks after the test.
    backend.set("moveFileFromBkpToLocalInterval", "200");
    List<String> log = TestBackend.captureLog(loggerClass);
    held("alice", "h1", heldQueue);
    held("bob", "h2", heldQueue);
    try {
      backend.runJob(trigger);
      TestBackend.waitFor(() -> count(queue) == 2 && count(heldQueue) == 0, 30);
      long timers = timerThreads();
      // The second run must leave the timer thread count unchanged.
      backend.runJob(trigger);
      assertEquals(timers, timerThreads());
      // Adding h3 after the second run checks that the loop already running still picks up new
      // files.
      held("carol", "h3", heldQueue);
      TestBackend.waitFor(() -> count(queue) == 3 && count(heldQueue) == 0, 30);
      assertEquals(List.of("h1", "h2", "h3"), fileNames(queue));
      // At least two "no files to upload" lines mean that idle rounds also finished and were
      // followed by another round.
      TestBackend.waitFor(() -> log.stream().filter(line -> line.startsWith("no files to upload")).count() >= 2, 30);
      // The job thread may still be appending to the log, so the counts are taken from a snapshot.
      List<String> lines = List.copyOf(log);
      long queued = lines.stream().filter(line -> line.startsWith("Files to backup")).count();
      long replaced = lines.stream().filter(line -> line.startsWith("Thread is completed")).count();
      // With 4 finished rounds, at most 5 "Files to backup" lines pass; 6 would mean a round was
      // queued without an earlier one finishing.
      assertTrue(queued <= replaced + 1, queued + " rounds queued for " + replaced + " finished ones");
    } finally {
      backend.set("moveFileFromBkpToLocalInterval", "86400000");
      // The pause lets a round that is already waiting read the long interval before the next test
      // resets the backend.
      Thread.sleep(1000);
    }
  }

  @Test
  void restoreFailedFilesJobMovesHeldBackFilesToTheUploadQueueRoundAfterRound() throws Exception {
    restoresEveryRound("restoreFailedLatestJobTrigger", BaseController.class, "bkpFileInfo", "fileInfo");
  }

  @Test
  void restoreSyncFailedFilesJobMovesHeldBackSyncFilesToTheSyncQueueRoundAfterRound() throws Exception {
    // the sync job logs under RestoreFailedFilesJob's logger
    restoresEveryRound("restoreSyncFailedLatestJobTrigger", RestoreFailedFilesJob.class, "syncBkpFileInfo",
        "syncFileInfo");
  }

  /**
   * Saves a User with the given backupTargetAssigned flag and a matching BlackListUser entry.
   */
  private void blackListed(String userName, boolean backupTargetAssigned) {
    User user = new User();
    user.setUserName(userName);
    user.setBackupTargetAssigned(backupTargetAssigned);
    backend.dao.save(user);
    BlackListUser blackListUser = new BlackListUser();
    blackListUser.setUserName(userName);
    backend.dao.save(blackListUser);
  }

  @Test
  void blackListUserCleanerJobReleasesUsersWhoseTargetIsAssignedAndTheirFiles() throws Exception {
    // Only alice has a target assigned, so only she is released; carol is not blacklisted at all,
    // so her file also moves.
    blackListed("alice", true);
    blackListed("bob", false);
    held("alice", "a1", "bkpFileInfo");
    held("alice", "a2", "bkpFileInfo");
    held("bob", "b1", "bkpFileInfo");
    held("carol", "c1", "bkpFileInfo");
    backend.runJob("blackListUserCleanerJobTrigger");
    assertEquals(List.of("bob"),
        backend.dao.findAll(BlackListUser.class).stream().map(BlackListUser::getUserName).toList());
    // The cleaner also clears backupTargetAssigned on the users it releases.
    assertFalse(backend.dao.findOne(query(where("userName").is("alice")), User.class).isBackupTargetAssigned());
    assertEquals(List.of("a1", "a2", "c1"), fileNames("fileInfo"));
    assertEquals(List.of("b1"), fileNames("bkpFileInfo"));
  }

  @Test
  void blackListUserFilesRetryJobMovesOneFileOfEachUserPerRun() throws Exception {
    held("alice", "a1", "bkpFileInfo");
    held("alice", "a2", "bkpFileInfo");
    held("bob", "b1", "bkpFileInfo");
    // Alice holds two files, so one run moves only one of them, and bob's single file moves too.
    backend.runJob("blackListUserFilesRetryJobTrigger");
    assertEquals(1, backend.dao.count(query(where("userName").is("alice")), "fileInfo"));
    assertEquals(List.of("b1"), backend.dao.find(query(where("userName").is("bob")), FileInfo.class, "fileInfo")
        .stream().map(FileInfo::getFileName).toList());
    // The document left behind is alice's second file.
    assertEquals(1, count("bkpFileInfo"));
  }
}
