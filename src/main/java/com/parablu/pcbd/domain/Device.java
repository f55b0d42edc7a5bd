/*
 * Device kinds as a nested enum: ONEDRIVE, SHAREPOINT and OUTLOOK.
 */
package com.parablu.pcbd.domain;

public class Device {

  public enum TYPE {
    ONEDRIVE, SHAREPOINT, OUTLOOK
  }
}
