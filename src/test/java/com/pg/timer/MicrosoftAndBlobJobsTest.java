/*
 * Covers the jobs that reach Azure Blob storage and Microsoft 365: the external storage container
 * check, the EWS token update and the SIEM audit log upload. Results come from captured log lines,
 * stored records, blobs and files under the graph folder. SIEM credentials start at LAST_UPLOAD,
 * so only later audit entries should be sent, and the mark moves only after an upload succeeds.
 */
package com.pg.timer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.parablu.pcbd.domain.SIEMCredentials;
import com.pg.TestBackend;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.mongodb.core.query.Query;

import stubs.GraphStub;

class MicrosoftAndBlobJobsTest {

  private static final long LAST_UPLOAD = 1_700_000_000_000L;

  private TestBackend backend;

  @BeforeEach
  void reset() throws Exception {
    backend = TestBackend.get();
    backend.reset();
  }

  private BlobContainerClient container(String name) {
    return new BlobContainerClientBuilder()
        .connectionString(PCHelperConstant.getPropertyFileValue("azureBlobConnectionString")).containerName(name)
        .buildClient();
  }

  @Test
  void azureBlobCheckJobLogsWhetherTheExternalStorageContainerIsThere() throws Exception {
    // captureLog collects what UploadService logs, so each run's message can be found; the log is
    // cleared before the second run.
    List<String> log = TestBackend.captureLog(UploadService.class);
    container("pg-external-storage").deleteIfExists();
    backend.runJob("azureBlobCheckJobTrigger");
    assertTrue(log.stream().anyMatch(line -> line.startsWith("azure blob connection failed")), log.toString());
    container("pg-external-storage").createIfNotExists();
    log.clear();
    backend.runJob("azureBlobCheckJobTrigger");
    assertTrue(log.stream().anyMatch(line -> line.startsWith("azure blob connection is good")), log.toString());
  }

  @Test
  void ewsTokenUpdateJobStopsAtItsLicenceCheckAndBehindItTheTokenIsStored() throws Exception {
    // The job stops at its licence check without returning, so it runs on its own thread,
    // interrupted once it sleeps.
    Thread job = backend.startJob("ewsTokenUpdateJobTrigger");
    TestBackend.waitFor(() -> TestBackend.isSleeping(job), 30);
    job.interrupt();
    backend.awaitJob("ewsTokenUpdateJobTrigger");
    // Since the job never passed the check, no token was stored.
    assertEquals(0, backend.dao.getCollection("ewsToken").countDocuments());

    // Called directly, updateEWSToken stores for cloud 1 a token the backend's graph server
    // issued, with expiresIn 3599.
    backend.bean(UtilService.class).updateEWSToken(1);
    Document token = backend.dao.getCollection("ewsToken").find().first();
    assertEquals(1, token.get("cloudId"));
    assertTrue(backend.graph.isIssued(token.getString("accessToken")));
    assertEquals(3599, token.get("expiresIn"));
  }

  /**
   * Saves credentials for provider odb or azure and one LOGIN entry per timestamp; userName reads
   * i before the description's i++ raises it, so entry n pairs with user n.
   */
  private void siem(String provider, long... auditTimestamps) {
    SIEMCredentials credentials = new SIEMCredentials();
    credentials.setProvider(provider);
    credentials.setOdbLoginId("siem@contoso.test");
    credentials.setConnectionString(PCHelperConstant.getPropertyFileValue("azureBlobConnectionString"));
    credentials.setContainerName("siem-logs");
    credentials.setLastUploadedTimestamp(LAST_UPLOAD);
    backend.dao.save(credentials);
    int i = 0;
    for (long timestamp : auditTimestamps) {
      backend.dao.save(new Document("timestamp", timestamp).append("userName", "user" + i)
          .append("action", "LOGIN").append("description", "entry" + i++), "auditHistory");
    }
  }

  private long lastUploaded() {
    return backend.dao.findOne(new Query(), SIEMCredentials.class).getLastUploadedTimestamp();
  }

  private List<String> lines(Path folder) throws Exception {
    try (Stream<Path> files = Files.list(folder)) {
      List<Path> cef = files.filter(f -> f.toString().endsWith(".cef")).toList();
      assertEquals(1, cef.size());
      return Files.readAllLines(cef.get(0));
    }
  }

  /**
   * The local siem folder must be absent or empty after each run.
   */
  private void assertNoLocalCefFile() {
    String[] left = new File(backend.home.toFile(), "parablu/siem").list();
    assertTrue(left == null || left.length == 0);
  }

  @Test
  void siemLogsUploadJobUploadsTheNewAuditEntriesAsCefToOneDrive() throws Exception {
    siem("odb", LAST_UPLOAD - 1, LAST_UPLOAD + 1, LAST_UPLOAD + 2);
    // This entry carries CEF special characters: = in the user, | in the action, and a backslash
    // and a newline in the description.
    backend.dao.save(new Document("timestamp", LAST_UPLOAD + 3).append("userName", "bob=admin")
        .append("action", "RENAME|FILE").append("description", "a\\b.txt\nCEF:0|forged|5|msg=x"), "auditHistory");
    long before = System.currentTimeMillis();
    backend.runJob("siemLogsUploadJobTrigger");
    // The entry before LAST_UPLOAD is left out; | is escaped as \| in header fields, = as \= and a
    // backslash as \\ in values, and the newline becomes \n, so the forged text stays inside one
    // msg value.
    assertEquals(List.of("CEF:0|Parablu|PrivacyGateway|1.0|LOGIN|LOGIN|5|rt=" + (LAST_UPLOAD + 1)
        + " suser=user1 msg=entry1", "CEF:0|Parablu|PrivacyGateway|1.0|LOGIN|LOGIN|5|rt=" + (LAST_UPLOAD + 2)
        + " suser=user2 msg=entry2", "CEF:0|Parablu|PrivacyGateway|1.0|RENAME\\|FILE|RENAME\\|FILE|5|rt="
        + (LAST_UPLOAD + 3) + " suser=bob\\=admin msg=a\\\\b.txt\\nCEF:0|forged|5|msg\\=x"),
        lines(backend.home.resolve("graph/users/siem@contoso.test/drive/SIEM")));
    assertTrue(lastUploaded() >= before);
    assertNoLocalCefFile();
  }

  @Test
  void siemLogsUploadJobUploadsToTheCredentialsContainerForAzure() throws Exception {
    siem("azure", LAST_UPLOAD + 1);
    container("siem-logs").createIfNotExists();
    backend.runJob("siemLogsUploadJobTrigger");
    List<String> blobs = container("siem-logs").listBlobs().stream().map(b -> b.getName()).toList();
    assertEquals(1, blobs.size());
    String cef = container("siem-logs").getBlobClient(blobs.get(0)).downloadContent().toString();
    assertTrue(cef.startsWith("CEF:0|Parablu|PrivacyGateway|1.0|LOGIN|LOGIN|5|rt=" + (LAST_UPLOAD + 1)), cef);
    assertTrue(lastUploaded() > LAST_UPLOAD);
    // Nothing goes under graph users when the provider is azure.
    assertFalse(Files.exists(backend.home.resolve("graph/users")));
  }

  @Test
  void siemLogsUploadJobKeepsItsTimestampWhenTheUploadFailsOrHasNothingToSend() throws Exception {
    backend.runJob("siemLogsUploadJobTrigger");
    assertNull(backend.dao.findOne(new Query(), SIEMCredentials.class));

    siem("odb", LAST_UPLOAD - 5);
    backend.runJob("siemLogsUploadJobTrigger");
    // The only entry predates the mark, so nothing is sent and the mark stays.
    assertEquals(LAST_UPLOAD, lastUploaded());

    backend.dao.save(new Document("timestamp", LAST_UPLOAD + 5), "auditHistory");
    // For this run graphUrl points at a second graph server on its own port, where the upload is
    // expected to fail; finally restores it.
    GraphStub otherGraph = new GraphStub(0, backend.home.resolve("graph"));
    String graphUrl = PCHelperConstant.getPropertyFileValue("graphUrl");
    backend.set("graphUrl", "http://127.0.0.1:" + otherGraph.getPort() + "/v1.0");
    try {
      backend.runJob("siemLogsUploadJobTrigger");
    } finally {
      backend.set("graphUrl", graphUrl);
      otherGraph.stop();
    }
    assertEquals(LAST_UPLOAD, lastUploaded());
    assertNoLocalCefFile();

    backend.dao.remove(new Query(), SIEMCredentials.class);
    // The LAST_UPLOAD + 5 entry is still waiting, but the azure container was deleted, so this
    // upload fails too and the mark stays.
    siem("azure");
    container("siem-logs").deleteIfExists();
    backend.runJob("siemLogsUploadJobTrigger");
    assertEquals(LAST_UPLOAD, lastUploaded());
    assertNoLocalCefFile();
  }
}
