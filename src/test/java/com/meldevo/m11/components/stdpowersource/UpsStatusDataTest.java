package com.meldevo.m11.components.stdpowersource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.BatteryCapacity;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.BatteryChargeStatus;
import com.meldevo.m11.components.stdpowersource.dataobjects.battery.BatteryRunTimeRemaining;
import com.meldevo.m11.components.stdpowersource.dataobjects.faulttolerance.NumberOfBadInverters;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.OutputLineLoadPctPhase1;
import com.meldevo.m11.components.stdpowersource.dataobjects.output.OutputState;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

/**
 * The rules by which the power source's data objects read the UPS status out of the card's
 * status data: on line or on battery, low battery, runtime, charge, load and the link state.
 */
class UpsStatusDataTest
{
    /** Hands a status page to the data store the way the transport parses it. */
    private static final class PageTransport implements ITransportAdapter
    {
        public Hashtable<String, String> getDataSet(byte[] aPage) throws TransportCommException
        {
            return NameValueHtmlPageParser.parse(new BufferedReader(new StringReader(new String(aPage, StandardCharsets.ISO_8859_1))));
        }
        public Hashtable<String, String> getControlSet() { return null; }
        public Hashtable<String, String> getConfigurationSet(byte[] aPage) { return null; }
        public void setControlData(String aData, Object aSubKey) {}
        public void setDataSet(Hashtable<String, String> aDataSet) {}
        public void setHostPort(Integer aPort) {}
        public int getHostPort() { return 0; }
        public boolean isAddressedToMe(byte[] aPage) { return true; }
    }

    private static DataStore storeWith(String... theLines)
    {
        DataStore theStore = new DataStore(new PageTransport());
        theStore.refreshStatusPage(("<HTML><BODY>\nPC=127.0.0.1\n" + String.join("\n", theLines) + "\n</BODY></HTML>\n").getBytes(StandardCharsets.ISO_8859_1));
        return theStore;
    }

    @Test
    void outputStateFollowsTheStatusRegister() throws Exception
    {
        assertEquals(1, new OutputState(storeWith("UC=1", "51=08")).getValue());
        assertEquals(2, new OutputState(storeWith("UC=1", "51=10", "47=L")).getValue());
        // on battery for a self test is not a power failure
        assertEquals(8, new OutputState(storeWith("UC=1", "51=10", "47=S")).getValue());
        assertEquals(5, new OutputState(storeWith("UC=1", "51=00")).getValue());
        assertEquals(1, new BatteryChargeStatus(storeWith("UC=1", "51=10")).getValue());
        assertEquals(2, new BatteryChargeStatus(storeWith("UC=1", "51=50")).getValue());
    }

    @Test
    void runtimeChargeAndLoadAreRead() throws Exception
    {
        DataStore theStore = storeWith("UC=1", "6A=0045", "66=87.5", "0B=35,42");
        assertEquals(45, new BatteryRunTimeRemaining(theStore).getValue());
        assertEquals(87.5f, new BatteryCapacity(theStore).getValue());
        // the larger of the two load readings
        assertEquals(42, new OutputLineLoadPctPhase1(theStore).getValue());
        assertThrows(CommunicationException.class, () -> new OutputLineLoadPctPhase1(storeWith("UC=1", "0B=35")).getValue());
    }

    @Test
    void badInverterCountIsRead() throws Exception
    {
        assertEquals(3, new NumberOfBadInverters(storeWith("UC=1", "04=0203051")).getValue());
    }

    @Test
    void nothingIsReadWithoutTheUpsLink()
    {
        // no status page received yet
        assertThrows(CommunicationException.class, () -> new OutputState(new DataStore(new PageTransport())).getValue());
        // the card answers but has lost its UPS
        assertThrows(CommunicationException.class, () -> new OutputState(storeWith("UC=0", "51=08")).getValue());
        assertThrows(CommunicationException.class, () -> new BatteryRunTimeRemaining(storeWith("UC=0", "6A=0045")).getValue());
        // nor is a control value written without a transport
        assertThrows(CommunicationException.class, () -> new DataStore(null).writeValue("macontrol1_control_shutdown_1=", "5"));
    }
}
