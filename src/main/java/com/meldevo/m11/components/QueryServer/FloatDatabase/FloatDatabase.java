/*
 * Keeps five rolling series of float samples, each capped at 360 entries: the first takes every
 * sample, and the others take every 2nd, 12th, 24th and 48th. dataPoint feeds all series under the
 * object lock, and getChart hands back a copy of the series chosen by its interval.
 */
package com.meldevo.m11.components.QueryServer.FloatDatabase;

import java.util.Vector;

public class FloatDatabase
{
  private Vector the5Sec;
  private Vector the10Sec;
  private Vector the60Sec;
  private Vector the120Sec;
  private Vector the240Sec;

  private int the10SecCtr = 0;
  private int the60SecCtr = 0;
  private int the120SecCtr = 0;
  private int the240SecCtr = 0;

  /**
   * A counter reloads to n-1 after firing, so its series takes one sample and then skips n-1. With
   * 2-1, the 10 sec series keeps the 1st, 3rd and 5th samples.
   */
  private static final int kInitial10SecCtr  = 2 - 1;
  private static final int kInitial60SecCtr  = 12 - 1;
  private static final int kInitial120SecCtr = 24 - 1;
  private static final int kInitial240SecCtr = 48 - 1;

  /**
   * Once a series holds 360 entries, each add first drops index 0, so the series keeps the newest
   * 360.
   */
  private static final int kNumDataPoints = 360;

  public FloatDatabase()
  { the5Sec   = new Vector();
    the10Sec  = new Vector();
    the60Sec  = new Vector();
    the120Sec = new Vector();
    the240Sec = new Vector();
  }

  public synchronized void dataPoint(Float theData)
  {
    // for the 5 sec chart
    if (the5Sec.size() == kNumDataPoints)
      the5Sec.remove(0);

    the5Sec.add(theData);

    // for the 10 sec chart
    if (the10SecCtr-- == 0)
    { the10SecCtr = kInitial10SecCtr;
      if (the10Sec.size() == kNumDataPoints)
        the10Sec.remove(0);
      the10Sec.add(theData);
    }

    // for the 60 sec chart
    if (the60SecCtr-- == 0)
    { the60SecCtr = kInitial60SecCtr;
      if (the60Sec.size() == kNumDataPoints)
        the60Sec.remove(0);
      the60Sec.add(theData);
    }

    // for the 120 sec chart
    if (the120SecCtr-- == 0)
    { the120SecCtr = kInitial120SecCtr;
      if (the120Sec.size() == kNumDataPoints)
        the120Sec.remove(0);
      the120Sec.add(theData);
    }

    // for the 240 sec chart
    if (the240SecCtr-- == 0)
    { the240SecCtr = kInitial240SecCtr;
      if (the240Sec.size() == kNumDataPoints)
        the240Sec.remove(0);
      the240Sec.add(theData);
    }
  }

  public synchronized Vector getChart(int theInterval)
  { Vector theReturnVector;
    // The clone is a shallow copy taken under the lock, so a caller can read it while new samples
    // arrive. An unknown interval such as 30 gives an empty vector.
    switch(theInterval)
    { case 5:
        theReturnVector = (Vector) the5Sec.clone();
        break;
      case 10:
        theReturnVector = (Vector) the10Sec.clone();
        break;
      case 60:
        theReturnVector = (Vector) the60Sec.clone();
        break;
      case 120:
        theReturnVector = (Vector) the120Sec.clone();
        break;
      case 240:
        theReturnVector = (Vector) the240Sec.clone();
        break;
      default:
        theReturnVector = new Vector();
    }
    return theReturnVector;
  }
}
