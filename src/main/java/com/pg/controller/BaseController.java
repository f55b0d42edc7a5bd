/*
 * printLogs writes the message at debug level only when brevityLogging is false; when it is true,
 * nothing is logged.
 */
package com.pg.controller;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BaseController {

  private static Logger logger = LogManager.getLogger(BaseController.class);

  public static void printLogs(String message, boolean brevityLogging) {
    if (!brevityLogging) {
      logger.debug(message);
    }
  }
}
