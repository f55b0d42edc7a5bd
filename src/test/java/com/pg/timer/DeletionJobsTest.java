/*
 * Runs the deletion jobs through their triggers on the shared test backend and checks what each
 * leaves in the database, the graph folder, local upload folders and blob storage. Helpers save
 * ChunkDetail entries with a reference count and BackUpImage records naming chunks by md5, so
 * removing an image shows as a lower count. Purge periods come from each user's SyncPolicy.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.models.BlobItem;
import com.parablu.pcbd.domain.BackUpImage;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.ChunkFile;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.TestBackend;
import com.pg.domain.FileInfo;
import com.pg.element.DeletedUser;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.ExternalStorageHelper;
import com.pg.service.UtilService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DeletionJobsTest {

  /**
   * Computed as a long, so 40 * DAY = 3,456,000,000 ms stays exact although it is past the int
   * range.
   */
  private static final long DAY = 24 * 60 * 60 * 1000L;

  private TestBackend backend;

  @BeforeEach
  void reset() throws Exception {
    backend = TestBackend.get();
    backend.reset();
  }

  private ChunkDetail chunk(String md5, String userName, String cloudChunkName, int refCount) {
    ChunkDetail chunk = new ChunkDetail();
    chunk.setMd5(md5);
    chunk.setUserName(userName);
    chunk.setCloudChunkName(cloudChunkName);
    chunk.setRefCount(refCount);
    return backend.dao.save(chunk);
  }

  private int refCount(ChunkDetail chunk) {
    return backend.dao.findById(chunk.getId(), ChunkDetail.class).getRefCount();
  }

  /**
   * age is subtracted from now to set lastServerModifiedTime and appears in fileName so one user's
   * images differ; each md5 becomes a ChunkFile, and collection picks backUpImage or
   * syncBackUpImage.
   */
  private BackUpImage image(String userName, String status, long age, String collection, String... md5s) {
    BackUpImage image = new BackUpImage();
    image.setUserName(userName);
    image.setFileName("file-" + userName + "-" + age);
    image.setDevicePath("/docs");
    image.setStatus(status);
    image.setSize(100);
    image.setLastServerModifiedTime(System.currentTimeMillis() - age);
    List<ChunkFile> chunkFiles = new ArrayList<>();
    for (String md5 : md5s) {
      ChunkFile chunkFile = new ChunkFile();
      chunkFile.setMd5(md5);
      chunkFiles.add(chunkFile);
    }
    image.setChunkFiles(chunkFiles);
    return backend.dao.save(image, collection);
  }

  private Path graphFile(String path) throws Exception {
    Path file = backend.home.resolve("graph/" + path);
    Files.createDirectories(file.getParent());
    Files.writeString(file, "chunk");
    return file;
  }

  @Test
  void backupFilesDeletionJobRemovesDeletedFilesAndTheirChunkReferencesButNeverBelowZero() throws Exception {
    ChunkDetail m1 = chunk("m1", "alice", "c1", 2);
    ChunkDetail m2 = chunk("m2", "alice", "c2", 1);
    ChunkDetail m3 = chunk("m3", "alice", "c3", 0);
    image("alice", "DELETED", 1, "backUpImage", "m1", "m2");
    image("alice", "DELETED", 2, "backUpImage", "m2", "m3");
    BackUpImage kept = image("alice", "ACTIVE", 3, "backUpImage", "m1");
    backend.runJob("backupFilesDeletionTrigger");
    assertEquals(List.of(kept.getId()), backend.dao.findAll(BackUpImage.class).stream().map(BackUpImage::getId).toList());
    // m1 goes 2 − 1 = 1; m2 would go 1 − 2 = −1 and m3 0 − 1 = −1, but both stop at 0; the ACTIVE
    // image's use of m1 is not subtracted.
    assertEquals(1, refCount(m1));
    assertEquals(0, refCount(m2));
    assertEquals(0, refCount(m3));
  }

  /**
   * Saves a user with its own SyncPolicy; days is noOfDaysToPurgeFile, and the tests show that 0
   * purges nothing, even a file 30 days old.
   */
  private void user(String userName, String policyName, int days) {
    User user = new User();
    user.setUserName(userName);
    user.setSyncPolicyName(policyName);
    backend.dao.save(user);
    SyncPolicy policy = new SyncPolicy();
    policy.setPolicyName(policyName);
    policy.setNoOfDaysToPurgeFile(days);
    policy.setDedup("USER");
    backend.dao.save(policy);
  }

  @Test
  void blukryptDeleteExpiredSyncFilesJobPurgesSyncFilesOlderThanTheUsersPolicy() throws Exception {
    user("alice", "purge5", 5);
    user("bob", "keep", 0);
    // Both users hold a chunk with md5 m1, and with USER dedup only the purging user's entry may
    // lose a reference.
    ChunkDetail bobChunk = chunk("m1", "bob", "c1b", 1);
    ChunkDetail aliceChunk = chunk("m1", "alice", "c1", 1);
    BackUpImage expired = image("alice", "ACTIVE", 6 * DAY, "syncBackUpImage", "m1");
    BackUpImage recent = image("alice", "ACTIVE", 4 * DAY, "syncBackUpImage", "m1");
    BackUpImage bobs = image("bob", "ACTIVE", 30 * DAY, "syncBackUpImage", "m1");
    // This shared-file entry matches the expired image by devicePath, fileName and userName, so it
    // should go with the image.
    backend.dao.save(new Document("devicePath", "/docs").append("fileName", expired.getFileName())
        .append("userName", "alice"), "sharedFileImage");
    backend.dao.save(new Document("_id", expired.getId()), "tempBackUpImage");
    backend.dao.save(new Document("_id", recent.getId()), "tempBackUpImage");
    backend.dao.save(new Document("userName", "alice").append("noOfFiles", 5).append("totalSize", 1000L),
        "userSyncOverview");
    backend.dao.save(new Document("noOfFiles", 7).append("totalSize", 2000L), "syncOverview");
    // A pending upload with the expired image's id names chunk k1 on device dev1, whose local
    // parts k1, k1_1 and k1_2 follow.
    FileInfo pending = new FileInfo();
    pending.setId(expired.getId().toHexString());
    pending.setDeviceUUID("dev1");
    pending.setChunkFiles(List.of("k1"));
    backend.dao.save(pending, UtilService.SYNC_FILE_INFO);
    Path chunks = backend.home.resolve("parablu/pgcloud/upload/dev1/chunk");
    Files.createDirectories(chunks);
    Files.writeString(chunks.resolve("k1"), "zero");
    Files.writeString(chunks.resolve("k1_1"), "one");
    Files.writeString(chunks.resolve("k1_2"), "two");

    backend.runJob("blukryptDeleteExpiredSyncFilesTrigger");

    assertEquals(List.of(recent.getId(), bobs.getId()), backend.dao.findAll(BackUpImage.class, "syncBackUpImage")
        .stream().map(BackUpImage::getId).toList());
    assertEquals(0, backend.dao.getCollection("sharedFileImage").countDocuments());
    assertEquals(recent.getId(), backend.dao.getCollection("tempBackUpImage").find().first().get("_id"));
    assertEquals(0, backend.dao.getCollection(UtilService.SYNC_FILE_INFO).countDocuments());
    // Each remaining part now holds the next one's content and the last part is gone: k1 reads
    // one, k1_1 reads two.
    assertEquals("one", Files.readString(chunks.resolve("k1")));
    assertEquals("two", Files.readString(chunks.resolve("k1_1")));
    assertFalse(Files.exists(chunks.resolve("k1_2")));
    assertEquals(0, refCount(aliceChunk));
    assertEquals(1, refCount(bobChunk));
    // One 100-byte file leaves the user at 5 − 1 = 4 files and 1000 − 100 = 900 bytes, the whole
    // system at 7 − 1 = 6, and the daily overview, never saved before, at −1.
    Document userOverview = backend.dao.getCollection("userSyncOverview").find().first();
    assertEquals(4, userOverview.get("noOfFiles"));
    assertEquals(900L, userOverview.get("totalSize"));
    assertEquals(6, backend.dao.getCollection("syncOverview").find().first().get("noOfFiles"));
    assertEquals(-1, backend.dao.getCollection("dailySyncOverview").find().first().get("noOfFiles"));
  }

  @Test
  void theSharedChunkFolderKeepsItsFilesForTheLongestPurgePeriodOfItsUsers() throws Exception {
    user("alice", "purge5", 5);
    user("carol", "purge30", 30);
    image("alice", "ACTIVE", 6 * DAY, "syncBackUpImage");
    Path shared = Files.createDirectories(backend.home.resolve("parablu/pgcloud/upload/chunk"));
    Path carols = Files.writeString(shared.resolve("c10"), "ten days old");
    Path stale = Files.writeString(shared.resolve("s40"), "forty days old");
    Files.setLastModifiedTime(carols, FileTime.fromMillis(System.currentTimeMillis() - 10 * DAY));
    Files.setLastModifiedTime(stale, FileTime.fromMillis(System.currentTimeMillis() - 40 * DAY));
    backend.runJob("blukryptDeleteExpiredSyncFilesTrigger");
    assertEquals(0, backend.dao.getCollection("syncBackUpImage").countDocuments());
    assertTrue(Files.exists(carols));
    assertFalse(Files.exists(stale));
  }

  @Test
  void withGlobalDedupAChunkIsFoundWhoeverItsUser() throws Exception {
    ChunkDetail alices = chunk("m1", "alice", "c1", 1);
    ChunkDetail bobs = chunk("m1", "bob", "c2", 1);
    UtilService utilService = backend.bean(UtilService.class);
    // With USER dedup the md5 lookup returns the asked user's chunk; with GLOBAL it returns the
    // other user's entry for the same md5, so the user no longer narrows it.
    assertEquals(bobs.getId(), utilService.getChunkDetailForMd5ForRestore(1, "m1", "USER", "bob", true, false).getId());
    assertEquals(alices.getId(), utilService.getChunkDetailForMd5ForRestore(1, "m1", "GLOBAL", "bob", true, false)
        .getId());
  }

  /** Runs LatestChunkDeleteJob with the JVM's clock set to this local hour. */
  private void runLatestChunkDeleteJobAt(int hour) throws Exception {
    TimeZone zone = TimeZone.getDefault();
    int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    // Picks the whole-hour offset from −12 to +11 that turns the current UTC hour into the wanted
    // one; wanted 2 at UTC 14 gives floorMod(2 − 14 + 12, 24) − 12 = −12, and 14 − 12 = 2.
    int offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
    // %+03d always writes a sign and two digits, giving ids such as GMT-12:00 or GMT+09:00.
    TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    try {
      backend.runJob("backupUploadLatestJobTrigger");
    } finally {
      // Restoring in finally keeps a failing run from leaving later tests in the shifted zone.
      TimeZone.setDefault(zone);
    }
  }

  @Test
  void latestChunkDeleteJobDeletesUnreferencedChunksFromOneDriveAtNightOnly() throws Exception {
    ChunkDetail unreferenced = chunk("m1", "alice", "c1", 0);
    ChunkDetail sharedZero = chunk("m2", "alice", "c2", 0);
    // Two entries share cloud name c2: one unreferenced, one still used three times.
    ChunkDetail sharedUsed = chunk("m2", "alice", "c2", 3);
    Path c1 = graphFile("users/alice/drive/Parablu/c1");
    Path c2 = graphFile("users/alice/drive/Parablu/c2");
    runLatestChunkDeleteJobAt(12);
    assertEquals(3, backend.dao.count(new org.springframework.data.mongodb.core.query.Query(), ChunkDetail.class));

    runLatestChunkDeleteJobAt(2);
    // At 2 o'clock the unreferenced c1 leaves both the database and the graph folder, and the
    // zero-count c2 entry is removed while its file stays, since the other c2 entry still uses it.
    assertFalse(Files.exists(c1));
    assertTrue(Files.exists(c2));
    assertEquals(List.of(sharedUsed.getId()), backend.dao.findAll(ChunkDetail.class).stream().map(ChunkDetail::getId)
        .toList());
    assertFalse(backend.dao.exists(query(where("id").in(unreferenced.getId(), sharedZero.getId())), ChunkDetail.class));
  }

  @Test
  void aChunkWhoseCloudDeleteFailsKeepsItsEntryAndIsNotMarkedStarted() throws Exception {
    ChunkDetail unreferenced = chunk("m1", "alice", "c1", 0);
    Path c1 = graphFile("users/alice/drive/Parablu/c1");
    String graphUrl = PCHelperConstant.getPropertyFileValue("graphUrl");
    // Port 1 on the local host gives graph calls an address they cannot reach, and the setting is
    // put back in finally.
    backend.set("graphUrl", "http://127.0.0.1:1/v1.0");
    try {
      runLatestChunkDeleteJobAt(23);
    } finally {
      backend.set("graphUrl", graphUrl);
    }
    assertTrue(Files.exists(c1));
    ChunkDetail stored = backend.dao.findById(unreferenced.getId(), ChunkDetail.class);
    assertFalse(stored.isDeleteStarted());
  }

  private void deletedUser(String userName, String... deviceUUIDs) {
    DeletedUser user = new DeletedUser();
    user.setUserName(userName);
    user.setDeviceUUIDs(List.of(deviceUUIDs));
    backend.dao.save(user);
  }

  @Test
  void userOneDriveDataAndChunkDeleteJobDeletesADeletedUsersParabluFolderAndChunkEntries() throws Exception {
    deletedUser("dave");
    chunk("m1", "dave", "c1", 1);
    // The deleted user's chunk entries go whatever their reference count, here 1 and 0.
    chunk("m2", "dave", "c2", 0);
    ChunkDetail alices = chunk("m3", "alice", "c3", 1);
    graphFile("users/dave/drive/Parablu/c1");
    Path alicesFile = graphFile("users/alice/drive/Parablu/c3");
    backend.runJob("userOneDriveDataAndChunkDeleteJobTrigger");
    // The deleted user's whole folder under the drive is gone, while the other user's chunk file
    // and entry remain.
    assertFalse(Files.exists(backend.home.resolve("graph/users/dave/drive/Parablu")));
    assertTrue(Files.exists(alicesFile));
    assertEquals(List.of(alices.getId()), backend.dao.findAll(ChunkDetail.class).stream().map(ChunkDetail::getId)
        .toList());
  }

  @Test
  void deleteExternalStorageDataTimerDeletesADeletedUsersBlobsAndDeviceFolders() throws Exception {
    BlobContainerClient container = ExternalStorageHelper.getContainer();
    container.createIfNotExists();
    // The blob davey/c starts with the deleted user's name but not with that name and a slash, so
    // it must survive.
    for (String blob : new String[] {"dave/a", "dave/sub/b", "davey/c", "alice/a"}) {
      container.getBlobClient(blob).upload(com.azure.core.util.BinaryData.fromString(blob), true);
    }
    deletedUser("dave", "d1", "d2");
    Path upload = backend.home.resolve("parablu/pgcloud/upload");
    // d1 and d2 belong to the deleted user, d1 with a nested chunk folder; a1 belongs to nobody
    // deleted.
    for (String device : new String[] {"d1/chunk", "d2", "a1"}) {
      Files.createDirectories(upload.resolve(device));
    }
    backend.runJob("deleteExternalStorageDataTimer");
    assertEquals(List.of("alice/a", "davey/c"), container.listBlobs().stream().map(BlobItem::getName).sorted().toList());
    assertFalse(Files.exists(upload.resolve("d1")));
    assertFalse(Files.exists(upload.resolve("d2")));
    assertTrue(Files.exists(upload.resolve("a1")));
  }
}
