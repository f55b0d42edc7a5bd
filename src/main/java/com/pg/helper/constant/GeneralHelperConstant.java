/*
 * Holds the path separator "/"; the private constructor stops instantiation.
 */
package com.pg.helper.constant;

public class GeneralHelperConstant {

  public static final String CLOUD_PATH_SEPARATOR = "/";

  private GeneralHelperConstant() {
  }
}
