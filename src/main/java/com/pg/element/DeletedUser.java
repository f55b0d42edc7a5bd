/*
 * A deleted user: its name and the UUIDs of its devices, which start as an empty list. toString
 * gives just the user name, so log lines show the name.
 */
package com.pg.element;

import java.util.ArrayList;
import java.util.List;

public class DeletedUser {

  private String userName;
  private List<String> deviceUUIDs = new ArrayList<>();

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public List<String> getDeviceUUIDs() {
    return deviceUUIDs;
  }

  public void setDeviceUUIDs(List<String> deviceUUIDs) {
    this.deviceUUIDs = deviceUUIDs;
  }

  @Override
  public String toString() {
    return userName;
  }
}
