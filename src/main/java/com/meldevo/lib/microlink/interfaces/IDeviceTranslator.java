/*
 * Contract for the device side of the link: open and close the device, read one Row at a time with
 * IO and timeout failures, write single-byte commands or multi-byte messages, and share header and
 * checksum sizes.
 */
package com.meldevo.lib.microlink.interfaces;

import com.meldevo.lib.microlink.Row;
import com.meldevo.lib.microlink.TimeoutException;

import java.io.IOException;

public interface IDeviceTranslator {
  final int kInterPacketTimeout = 1000;
  public static final int kFletcherCSumSize = 2;
  public static final int kMicrolinkHeaderSize = 8;

  public void openDevice();
  public void closeDevice();
  public boolean isDeviceOpen();
  public Row readRow() throws IOException, TimeoutException;
  public boolean isMicrolinkSupported();
  public boolean writeSingleByteCommand(char acmd);
  public boolean writeMultiByteMessage(char[] msg);
  public int getDelayBetweenWriteAndRead();
}
