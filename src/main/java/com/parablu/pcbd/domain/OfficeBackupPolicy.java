/*
 * Office backup policy kinds as a nested enum: ODB, SHAREPOINT, EXCHANGE.
 */
package com.parablu.pcbd.domain;

public class OfficeBackupPolicy {

  public enum TYPE {
    ODB, SHAREPOINT, EXCHANGE
  }
}
