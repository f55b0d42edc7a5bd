/*
 * Exports audit history to a SIEM target. convertAuditHistoryToCEF reads the audit entries newer
 * than the stored lastUploadedTimestamp, up to the job's time, and writes them as CEF lines to a
 * file. uploadFileToODB or uploadFileToCloud then sends that file to OneDrive or to Azure Blob.
 * updateLastUploadedTimestamp moves the start of the window; until it is moved, the same entries
 * are exported again.
 */
package com.pg.service;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.azure.storage.blob.BlobContainerClientBuilder;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.SIEMCredentials;
import com.pg.dao.UtilDao;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.GraphHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.Document;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class SIEMService {

  private static Logger logger = LogManager.getLogger(SIEMService.class);

  private UtilDao utilDao;

  public void setUtilDao(UtilDao utilDao) {
    this.utilDao = utilDao;
  }

  public SIEMCredentials getSIEMCredentials() {
    // The settings are the first document of the class-named collection; the result is null when
    // that collection is empty.
    return utilDao.findOne(new Query(), SIEMCredentials.class);
  }

  /**
   * Writes the audit entries after the last upload and up to the job's time as CEF lines.
   *
   * @return the new file's path, or null when there are none
   */
  public String convertAuditHistoryToCEF(String cloudName, long jobTimestamp) throws IOException {
    // The window is open at the start and closed at the end. With a last upload of 100 and a job
    // time of 200, entries at 101 through 200 are read, oldest first, and an entry at 100 is not.
    List<Document> audits = utilDao.find(
        query(where("timestamp").gt(getSIEMCredentials().getLastUploadedTimestamp()).lte(jobTimestamp))
            .with(Sort.by("timestamp")), Document.class, "auditHistory");
    if (audits.isEmpty()) {
      logger.debug("no audit history to upload");
      return null;
    }
    StringBuilder cef = new StringBuilder();
    for (Document audit : audits) {
      String action = cefEscaped(audit.get("action"), "|");
      // Severity is fixed at 5, and the action fills both the signature id and the name. A missing
      // field prints as "null", and rt is written unescaped.
      cef.append("CEF:0|Parablu|PrivacyGateway|1.0|").append(action).append('|').append(action).append("|5|rt=")
          .append(audit.get("timestamp")).append(" suser=").append(cefEscaped(audit.get("userName"), "="))
          .append(" msg=").append(cefEscaped(audit.get("description"), "=")).append('\n');
    }
    // The file is named {cloudName}_{jobTimestamp}.cef, for example c1_200.cef. commons-io creates
    // any missing parent folders and overwrites a file of the same name.
    File file = new File(PCHelperConstant.getParabluFolderBasePath() + "siem/" + cloudName + "_" + jobTimestamp + ".cef");
    FileUtils.writeStringToFile(file, cef.toString(), StandardCharsets.UTF_8);
    return file.getPath();
  }

  /** A CEF field: backslash and its separator (| in the header, = in an extension) escaped, line breaks encoded. */
  private static String cefEscaped(Object value, String separator) {
    // Backslashes are doubled first so that the ones added later are not doubled again: header
    // value a|b\c becomes a\|b\\c.
    return String.valueOf(value).replace("\\", "\\\\").replace(separator, "\\" + separator).replace("\r", "\\r")
        .replace("\n", "\\n");
  }

  public boolean uploadFileToODB(Cloud cloud, String filePath, String odbLoginId) {
    try {
      File file = new File(filePath);
      // The whole file is read into memory; a status of -1 or any non-2xx answer gives false.
      return GraphHelper.isSuccess(GraphHelper.call("PUT", "users/" + odbLoginId + "/drive/root:/SIEM/"
          + file.getName() + ":/content", Files.readAllBytes(file.toPath()), "text/plain"));
    } catch (IOException e) {
      logger.error("cannot read siem file " + filePath + " : " + e.getMessage());
      return false;
    }
  }

  public boolean uploadFileToCloud(SIEMCredentials siemCredentials, String filePath) {
    try {
      // The blob takes the file's name and overwrites any blob of that name; any exception gives
      // false.
      new BlobContainerClientBuilder().connectionString(siemCredentials.getConnectionString())
          .containerName(siemCredentials.getContainerName()).buildClient()
          .getBlobClient(new File(filePath).getName()).uploadFromFile(filePath, true);
      return true;
    } catch (Exception e) {
      logger.error("siem upload to azure blob failed : " + e.getMessage());
      return false;
    }
  }

  public void updateLastUploadedTimestamp(long timestamp) {
    // Changes only the first settings document; when none is stored, nothing is written.
    utilDao.updateFirst(new Query(), Update.update("lastUploadedTimestamp", timestamp), SIEMCredentials.class);
  }
}
