/*
 * Integer codes for the environment link: none since reboot, established, lost.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.environment;

public class EnvironmentCommunicationStates {
  public static final int kNoCommSinceLastReboot     = 0;
  public static final int kCommEstablished           = 1;
  public static final int kCommLost                  = 2;
}
