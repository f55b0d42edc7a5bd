/*
 * One customisable detail of a Cloud, holding just its name.
 */
package com.parablu.pcbd.domain;

public class CloudCustomisableDetails {

  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
