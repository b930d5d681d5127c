package com.valbeza.JExpress;

import com.valbeza.net.CgiEmail;

public class JExpressStatusLog {
  static int sequenceNumber = 0;

  final boolean Enabled = false;
  CgiEmail statusEmail;

  /**
   * This constructor neither stores nor sends the message.
   */
  public JExpressStatusLog (String message) {
  }

  // because the life of this program may be very short,
  // this allows us to wait for the thread to finish
  public Thread getThread() {
    if (statusEmail == null) {
      return new Thread();
    }
    return statusEmail.getThread();
  }
}
