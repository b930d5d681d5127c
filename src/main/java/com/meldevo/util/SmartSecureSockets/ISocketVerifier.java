package com.meldevo.util.SmartSecureSockets;

import java.net.InetAddress;
import java.net.Socket;

/**
 * Told by SmartSecureSocketVerifier whether an accepted socket passed verification.
 */
public interface ISocketVerifier
{
  /**
   * verifiedFlag is false when the socket did not pass verification.
   */
  public void socketVerified (boolean verifiedFlag,Socket socket,InetAddress ipAddress);
}
