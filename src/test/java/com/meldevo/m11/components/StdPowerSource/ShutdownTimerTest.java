/*
 * Builds a DataStore over an inline transport adapter that has no control or configuration data,
 * ignores every write and returns the same two entries for any data page. It loads the status
 * page, sets the turn-off time to "5", and expects the SetResult to be finished but failed rather
 * than left pending.
 */
package com.meldevo.m11.components.StdPowerSource;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataObjects.PowerSourceTurnOffTime;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The shutdown timer of the card-linked power source.
 */
class ShutdownTimerTest
{
    @Test
    void aTimerNotWrittenDuringAGracefulShutdownIsReportedAsFailed() throws Exception
    {
        DataStore theStore = new DataStore(new ITransportAdapter()
        {
            // Every page asked for yields these same two fixed entries.
            public Hashtable getDataSet(byte[] aPage) { Hashtable aSet = new Hashtable(); aSet.put("UC", "1"); aSet.put("47", "K"); return aSet; }
            public Hashtable getControlSet() { return null; }
            public Hashtable getConfigurationSet(byte[] aPage) { return null; }
            public void setDataSet(Hashtable aSet) {}
            public void setControlData(String anId, Object aValue) {}
            public void setHostPort(Integer aPort) {}
            public int getHostPort() { return 0; }
        });
        // Loads the status from the adapter before the set, so the set sees the two entries.
        theStore.refreshStatusPage(new byte[0]);
        SetResult result = new SetResult();
        // The second constructor argument is left null.
        new PowerSourceTurnOffTime(theStore, null).setValue("5", result);
        // isDone is checked first: the failure must be reported, not left open.
        assertTrue(result.isDone());
        assertFalse(result.wasSuccessful());
    }
}
