/*
 * One chunk of a file, identified only by its md5 string.
 */
package com.parablu.pcbd.domain;

public class ChunkFile {

  private String md5;

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }
}
