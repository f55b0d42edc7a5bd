/*
 * Drives the capacity jobs that replace waiting CMBackUpImage items in OneDrive, SharePoint and
 * Outlook mail with links to archived copies, calling processFiles and updateBackupBatch directly.
 * Tests save batches and images through the backend's dao and write each item's copy where item
 * places it under the graph folder. They then read back that folder, the image collections and the
 * batch counter.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.CMBackUpImage;
import com.parablu.pcbd.domain.CPBackupBatch;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.OfficeBackupPolicy;
import com.pg.TestBackend;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The jobs' licence checks stay in force: these tests begin behind them. */
class CapacityJobsTest {

  private TestBackend backend;
  private UtilService utilService;
  private Cloud cloud;

  @BeforeEach
  void reset() throws Exception {
    backend = TestBackend.get();
    backend.reset();
    utilService = backend.bean(UtilService.class);
    cloud = utilService.getCloud(1);
  }

  /**
   * Saves a batch whose uploadedFiles is done/total as text, so 0/2 means none of two counted yet;
   * start is the batchStartTimestamp that orders batches by age.
   */
  private CPBackupBatch batch(String type, String status, String uploadedFiles, long start) {
    CPBackupBatch batch = new CPBackupBatch();
    batch.setProductType(type);
    batch.setStatus(status);
    batch.setUploadedFiles(uploadedFiles);
    batch.setBatchStartTimestamp(start);
    return backend.dao.save(batch);
  }

  /** An item waiting to be archived; its Microsoft 365 copy is made in the Graph stand-in when asked. */
  private CMBackUpImage image(String type, String owner, String fileName, boolean inGraph) throws Exception {
    CMBackUpImage image = new CMBackUpImage();
    image.setDeviceType(type);
    image.setUserName(owner);
    image.setFileName(fileName);
    image.setFilePath("Documents/2024");
    // Each image weighs 100 bytes, so two archived items should add 200 to the batch size.
    image.setSizeInBytes(100);
    backend.dao.save(image);
    if (inGraph) {
      Files.createDirectories(item(image).getParent());
      Files.writeString(item(image), "original");
    }
    return image;
  }

  /**
   * Gives where an image's copy sits under the graph folder: mail under users/<owner>/messages,
   * SHAREPOINT files under sites/<owner>/drive, and any other type under users/<owner>/drive; for
   * SHAREPOINT the userName field names the site.
   */
  private Path item(CMBackUpImage image) {
    Path graph = backend.home.resolve("graph");
    switch (image.getDeviceType()) {
      case "OUTLOOK":
        return graph.resolve("users/" + image.getUserName() + "/messages/" + image.getFileName());
      case "SHAREPOINT":
        return graph.resolve("sites/" + image.getUserName() + "/drive/Documents/2024/" + image.getFileName());
      default:
        return graph.resolve("users/" + image.getUserName() + "/drive/Documents/2024/" + image.getFileName());
    }
  }

  /**
   * Calls processFiles by reflection because the parameterized test knows each job only by class
   * name; an exception the job throws arrives wrapped in InvocationTargetException.
   */
  private boolean processFiles(Object job, CMBackUpImage image, String batchId) throws Exception {
    return (Boolean) job.getClass().getMethod("processFiles", CMBackUpImage.class, Cloud.class, String.class)
        .invoke(job, image, cloud, batchId);
  }

  @ParameterizedTest
  @CsvSource({"ODBCapacityMgmtJob, ONEDRIVE", "ODBCapacityManualMgmtJob, ONEDRIVE", "SPCapacityMgmtJob, SHAREPOINT",
      "SPCapacityManualMgmtJob, SHAREPOINT", "OutlookCapacityMgmtJob, OUTLOOK",
      "OutlookCapacityManualMgmtJob, OUTLOOK"})
  void processFilesReplacesEachItemByALinkToItsArchivedCopyAndCountsIt(String jobName, String type)
      throws Exception {
    Object job = backend.newJob(Class.forName("com.pg.timer." + jobName));
    String batchId = batch(type, "STARTED", "0/2", 1).getId().toHexString();
    CMBackUpImage first = image(type, "alice", "report.docx", true);
    CMBackUpImage second = image(type, "alice", "AAMkAGI2", true);
    for (CMBackUpImage image : new CMBackUpImage[] {first, second}) {
      assertTrue(processFiles(job, image, batchId));
      String url = "URL=http://127.0.0.1:8080/pg/archive/" + image.getId().toHexString();
      // Mail items are rewritten in place to carry the link, while drive and site files are
      // deleted and a sibling <name>.url file ending with the link takes their place.
      if ("OUTLOOK".equals(type)) {
        assertTrue(Files.readString(item(image)).contains(url));
      } else {
        assertFalse(Files.exists(item(image)));
        assertTrue(Files.readString(item(image).resolveSibling(image.getFileName() + ".url")).endsWith(url));
      }
    }
    // Both images have left the waiting collection, 0/2 became 2/2, and the size is 2 × 100 = 200
    // bytes.
    assertEquals(0, backend.dao.getCollection("cMBackUpImage").countDocuments());
    assertEquals("2/2", utilService.getCPBackupBatchById(1, batchId).getUploadedFiles());
    assertEquals(200, utilService.getCPBackupBatchById(1, batchId).getSize());
  }

  @Test
  void anItemMissingInMicrosoft365MovesToTheFailedImagesAndIsNotCounted() throws Exception {
    ODBCapacityMgmtJob job = backend.newJob(ODBCapacityMgmtJob.class);
    String batchId = batch("ONEDRIVE", "STARTED", "0/1", 1).getId().toHexString();
    CMBackUpImage missing = image("ONEDRIVE", "alice", "gone.docx", false);
    // processFiles answers false, and the image still leaves the waiting collection, landing in
    // the one named by UploadService.CM_BACKUP_IMAGE_FAILED.
    assertFalse(job.processFiles(missing, cloud, batchId));
    assertEquals(0, backend.dao.getCollection("cMBackUpImage").countDocuments());
    assertEquals(missing.getId(), backend.dao.findAll(CMBackUpImage.class, UploadService.CM_BACKUP_IMAGE_FAILED)
        .get(0).getId());
    // A failed item is not counted, so the batch stays at 0/1.
    assertEquals("0/1", utilService.getCPBackupBatchById(1, batchId).getUploadedFiles());
  }

  @Test
  void updateBackupBatchAddsToDoneButNeverPastTheTotal() throws Exception {
    SPCapacityMgmtJob job = backend.newJob(SPCapacityMgmtJob.class);
    CPBackupBatch batch = batch("SHAREPOINT", "STARTED", "1/2", 1);
    job.updateBackupBatch(batch, cloud, 1, 50L);
    assertEquals("2/2", utilService.getCPBackupBatchById(1, batch.getId().toHexString()).getUploadedFiles());
    // A second call would make 3/2, but done stops at the total and the size stays 50, so the
    // capped call adds no bytes either.
    job.updateBackupBatch(batch, cloud, 1, 50L);
    CPBackupBatch stored = utilService.getCPBackupBatchById(1, batch.getId().toHexString());
    assertEquals("2/2", stored.getUploadedFiles());
    assertEquals(50, stored.getSize());
  }

  @Test
  void theStartedBatchIsNotAlwaysTheNewestAndANewBatchCountsTheWaitingItems() throws Exception {
    CPBackupBatch started = batch("OUTLOOK", "STARTED", "0/0", 1000);
    CPBackupBatch newest = batch("OUTLOOK", "COMPLETED", "0/0", 2000);
    batch("ONEDRIVE", "STARTED", "0/0", 3000);
    // getCPBackupBatch picks the STARTED batch of the type, while getLatestCPBackupBatch picks the
    // latest start of the type whatever its status.
    assertEquals(started.getId(), utilService.getCPBackupBatch(1, "OUTLOOK").getId());
    assertEquals(newest.getId(), utilService.getLatestCPBackupBatch(1, "OUTLOOK").getId());

    backend.dao.remove(started);
    image("OUTLOOK", "bob", "m1", false);
    image("OUTLOOK", "bob", "m2", false);
    image("ONEDRIVE", "bob", "f1", false);
    // The EXCHANGE policy type makes an OUTLOOK batch counting the two waiting OUTLOOK images but
    // not the ONEDRIVE one; true marks it manual.
    utilService.createCPBackupBatch(1, OfficeBackupPolicy.TYPE.EXCHANGE.toString(), true);
    CPBackupBatch created = utilService.getCPBackupBatch(1, "OUTLOOK");
    assertEquals("0/2", created.getUploadedFiles());
    assertTrue(created.isManualJob());
    assertEquals(created.getId(), utilService.getLatestCPBackupBatch(1, "OUTLOOK").getId());
  }
}
