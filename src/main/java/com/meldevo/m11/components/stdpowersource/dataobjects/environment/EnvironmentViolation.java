/*
 * Integer codes marking whether an environment violation is present.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.environment;

public class EnvironmentViolation {
  public static final int kNoViolation = 0;
  public static final int kViolation = 1;
}
