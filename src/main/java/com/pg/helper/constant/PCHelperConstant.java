/*
 * Typed getters over the settings file: each one passes its key to getPropertyFileValue and
 * converts the string it returns. When the file is absent or unreadable, the error is logged and
 * every key reads as null. In that case the boolean getters fall back to false and the numeric
 * getters throw NumberFormatException.
 */
package com.pg.helper.constant;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reads privacygateway.properties: the file named by the system property pg.config when it is
 * set, else the copy shipped with the back end. The file is read on each call, so a change to it
 * (a job enabled or disabled, stopJobsEnabled) takes effect without a restart.
 */
public class PCHelperConstant {

  private static Logger logger = LogManager.getLogger(PCHelperConstant.class);

  public static final String CONFIG_PROPERTY = "pg.config";
  public static final String PROPERTY_FILE = "privacygateway.properties";

  private PCHelperConstant() {
  }

  /**
   * Opens the file with FileInputStream when pg.config is set, and otherwise as a classpath
   * resource. A missing file raises FileNotFoundException, and a missing resource gives a null
   * stream that makes Properties.load throw NullPointerException. Both are caught, which leaves
   * the properties empty.
   */
  public static String getPropertyFileValue(String key) {
    Properties properties = new Properties();
    String configFile = System.getProperty(CONFIG_PROPERTY);
    try (InputStream in = configFile != null ? new FileInputStream(configFile)
        : PCHelperConstant.class.getClassLoader().getResourceAsStream(PROPERTY_FILE)) {
      properties.load(in);
    } catch (IOException | NullPointerException e) {
      logger.error("cannot read " + (configFile != null ? configFile : PROPERTY_FILE) + " : " + e);
    }
    return properties.getProperty(key);
  }

  /**
   * Only the text "true", in any letter case, enables a job; a missing key or a value such as
   * "yes" or "1" reads as false.
   */
  public static boolean isJobEnabled(String triggerName) {
    return Boolean.parseBoolean(getPropertyFileValue(triggerName));
  }

  public static boolean isJobsStopEnabled() {
    return Boolean.parseBoolean(getPropertyFileValue("stopJobsEnabled"));
  }

  public static boolean isParacloud() {
    return Boolean.parseBoolean(getPropertyFileValue("paracloud"));
  }

  /**
   * A missing or non-numeric odbCallFrequency throws NumberFormatException, just as
   * Integer.parseInt(null) does.
   */
  public static int getODBCallFrequency() {
    return Integer.parseInt(getPropertyFileValue("odbCallFrequency"));
  }

  public static String getComponentName() {
    return getPropertyFileValue("componentName");
  }

  public static long getThreadLimit() {
    return Long.parseLong(getPropertyFileValue("threadLimit"));
  }

  public static boolean isBrevityLogging() {
    return Boolean.parseBoolean(getPropertyFileValue("brevityLogging"));
  }

  public static long getMoveFileFromBkpToLocalInterval() {
    return Long.parseLong(getPropertyFileValue("moveFileFromBkpToLocalInterval"));
  }

  public static String getParabluFolderBasePath() {
    return getPropertyFileValue("parabluFolderBasePath");
  }

  /**
   * Plain concatenation adds no separator after the base path, so the base path must end with "/":
   * a base of "/data/pb/" with cloud "c1" gives "/data/pb/c1/upload/".
   */
  public static String getPropertyFileValueDefaultUploadPath(String cloudName) {
    return getParabluFolderBasePath() + cloudName + "/upload/";
  }

  public static String getPropertyFileValueParacloudMountPoint() {
    return getPropertyFileValue("paracloudMountPoint");
  }

  public static String getMntTempChunkPath() {
    return getPropertyFileValue("mntTempChunkPath");
  }
}
