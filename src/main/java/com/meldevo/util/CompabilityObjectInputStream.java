package com.meldevo.util;

import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;

import java.io.IOException;
import java.io.InputStream;

/**
 * retained for compatibility between stored objects in previous releases and current releases
 */
public class CompabilityObjectInputStream extends ObjectInputStreamUIDReplace 
{
    // all ScheduleShutdown$ScheduleEntry objects are read in with the local
    // class's SerialVersionUID, whatever the stream holds
    public CompabilityObjectInputStream(InputStream in) throws IOException {
        super(in);
        // A null expected UID means the local UID is substituted whatever value the stream
        // carries.
        addSerialVersionUIDReplacement(ScheduleShutdown.ScheduleEntry.class, null);
    }
}
