package com.meldevo.m11.ds.events.flexEvents.webServer;

import com.meldevo.m11.arch.ObjectId;

public class Group
{
  /**
   * Parent prefix for web server events; member ids are built by appending ".n" to this string.
   */
  public static final ObjectId kOid = new ObjectId ( "3.5.1.8" );
}
