/*
 * Holds one notification recipient: an address, the event id to notify on, an initial delay, a
 * periodic interval and a locale. Both constructors set every field once, and the getters return
 * them unchanged.
 */
package com.meldevo.m11.ds.services.messageBroadcastGroup;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.util.Locale;

/**
 * A recipient consists of an address
 * and an event to be notified on
 */
public class Recipient implements Serializable {
  private String	theAddress;
  private ObjectId	theEventToNotifyOn;
  private int		theInitialDelay;
  private int		thePeriodicInterval;
  private Locale	theLocale;

  public Recipient (String address, ObjectId eventToNotifyOn, int initialDelay, int periodicInterval)
  {
    theAddress = address;
    theEventToNotifyOn = eventToNotifyOn;
    theInitialDelay = initialDelay;
    // Reads the default locale at construction time, so a later change to the JVM default leaves
    // this recipient's locale unchanged.
    theLocale = Locale.getDefault();
    thePeriodicInterval = periodicInterval;
  }

  public Recipient (String address, ObjectId eventToNotifyOn, int initialDelay, int periodicInterval, Locale locale)
  {
    theAddress = address;
    theEventToNotifyOn = eventToNotifyOn;
    theInitialDelay = initialDelay;
    // Stores the given locale as is, so passing null makes getLocale return null.
    theLocale = locale;
    thePeriodicInterval = periodicInterval;
  }

  public String getAddress()
  {
    return(theAddress);
  }

  public ObjectId getEventToNotifyOn()
  {
    return(theEventToNotifyOn);
  }

  public int getInitialDelay()
  {
    return(theInitialDelay);
  }

  public Locale getLocale()
  {
    return(theLocale);
  }

  public int getPeriodicInterval()
  {
    return(thePeriodicInterval);
  }
}
