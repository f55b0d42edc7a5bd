package com.pg;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the back end: loads applicationContext.xml, whose scheduler runs every job on its
 * trigger, until the process is stopped. Settings: privacygateway.properties, or the file named
 * by -Dpg.config=FILE.
 */
public class PrivacyGatewayBackend {

  private static Logger logger = LogManager.getLogger(PrivacyGatewayBackend.class);

  public static void main(String[] args) {
    ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
    // Closes the context when the JVM exits, so scheduled jobs stop and beans are destroyed.
    context.registerShutdownHook();
    logger.info("privacy gateway back end started");
  }
}
