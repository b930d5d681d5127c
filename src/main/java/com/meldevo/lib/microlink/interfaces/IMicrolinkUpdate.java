/*
 * Describes one update from a device: its identity, decoded values and raw snapshot bytes looked
 * up by usage string, the Usage objects, a Blob, and a communication state from three constants.
 */
package com.meldevo.lib.microlink.interfaces;

import com.meldevo.lib.microlink.Blob;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.lib.microlink.xml.IMicrolinkValue;

import java.util.Set;

public interface IMicrolinkUpdate {
  final static int kCommStateUnknown = 1;
  final static int kCommStateLost = 2;
  final static int kCommStateEstablished = 3;

  public String getSerialNumber();
  public String getModelName();
  public IMicrolinkValue getUpdateValue(String aUsage);
  public char[] getSnapshotValue(String aUsage);
  public Usage getUsage(String aUsage);
  public int getCommState();
  public Blob getBlob();
  public Set  getUsageMapKeys();
}
