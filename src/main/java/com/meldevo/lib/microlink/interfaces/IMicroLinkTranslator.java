/*
 * Declares the link operations a translator offers: sending rows, ack, nak and stop, reading rows
 * under a timer, and signalling a received row.
 */
package com.meldevo.lib.microlink.interfaces;

import com.meldevo.lib.microlink.MultiByteMessage;

public interface IMicroLinkTranslator {
  public void term();
  public void sendRow(MultiByteMessage msg);
  public void doReadRow();
  public void sendAck();
  public void sendNak();
  public void sendStop();
  public void startReadRowTimer();
  public void createRowRecvSignal(char[] row, byte rowSize);
  public boolean getIsLinuxInstall();
}
