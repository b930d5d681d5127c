package com.meldevo.components.MicrolinkMaster;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.USBPowerSource;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import usbupsstandin.UsbUpsStandIn;

/**
 * The master engine's USB adapter on the USB UPS stand-in (run-picard/usb/ups-state.properties):
 * it detects the UPS and tells its listener, gives the UPS's series, and its UPS status usage
 * (02:04.0A) has the on-line bit while AC is present and the on-battery bit when the UPS runs on
 * battery.
 */
class UpsLinkUsbAdapterTest
{
    @Test
    void detectsTheUpsAndTranslatesItsStatus() throws Exception
    {
        Properties state = new Properties();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("basedir", "."), "run-picard/usb/ups-state.properties")))
        {
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) state.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        UsbUpsStandIn ups = UsbUpsStandIn.install(state);

        USBPowerSource adapter = new USBPowerSource();
        CountDownLatch detected = new CountDownLatch(1);
        adapter.startCommunicating(detected::countDown);
        try
        {
            assertTrue(detected.await(20, TimeUnit.SECONDS), "the adapter tells its listener the UPS is found");
            assertNotNull(adapter.getSeries());

            assertEquals(1 << 1, status(adapter), "on line");

            ups.put("0x84:0x02:0x85:0xD0", "0");
            ups.put("0x84:0x02:0x85:0x45", "1");
            assertEquals(1 << 2, status(adapter), "on battery");
        }
        finally
        {
            adapter.stopCommunicating();
        }
    }

    /** The UPS status bitfield the adapter reads, as a number. */
    private static int status(USBPowerSource anAdapter) throws Exception
    {
        int value = 0;
        for (byte b : anAdapter.queryDevice("02:04.0A").getValueByteArray())
        {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
