/*
 * A single user name, with a plain getter and setter.
 */
package com.parablu.pcbd.domain;

public class BlackListUser {

  private String userName;

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }
}
