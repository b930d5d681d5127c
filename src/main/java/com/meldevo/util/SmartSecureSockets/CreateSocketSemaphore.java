package com.meldevo.util.SmartSecureSockets;

/**
 * The lock that the socket factory wrappers share while they create sockets: slot 0 is held
 * while client sockets are made, slot 1 while server sockets are made. Each slot counts its
 * holders, so creators of one kind run together and wait for the other kind.
 */
public class CreateSocketSemaphore
{
  private static CreateSocketSemaphore theInstance = new CreateSocketSemaphore ();

  /**
   * Index 0 counts client creators and index 1 counts server creators. Any other slot throws
   * ArrayIndexOutOfBoundsException.
   */
  private int [] theLockCounts = new int [2];

  public static CreateSocketSemaphore Instance ()
  {
    return theInstance;
  }

  public synchronized boolean IsLocked (int slot)
  {
    return theLockCounts [slot] > 0;
  }

  public synchronized void Lock (int slot)
  {
    theLockCounts [slot]++;
  }

  public synchronized void Release (int slot)
  {
    // Extra releases are ignored, so a count never goes below zero.
    if (theLockCounts [slot] > 0)
      theLockCounts [slot]--;
  }
}
