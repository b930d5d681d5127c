package com.meldevo.components.MicrolinkMaster;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.USBPowerSource;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.lib.microlink.MicroLinkTranslator;
import com.meldevo.lib.microlink.Row;
import com.meldevo.lib.microlink.Row0;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import usbupsstandin.UsbUpsStandIn;

/**
 * The MicroLink master engine on the USB adapter (protocol 5) with the USB UPS stand-in
 * (run-picard/usb/ups-state.properties) and run-picard's plain dictionary and series files: once
 * the UPS is found it serves the blob's rows, row 0 with the series' header, the described data
 * with the UPS's status (on line, then on battery once the UPS runs on battery) and model.
 */
class MicrolinkMasterEngineTest
{
    @Test
    void servesTheUpsValuesInTheBlobRows() throws Exception
    {
        // basedir is set when the tests run under Maven; "." lets the test also run from the
        // project directory.
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        // The engine reads the dictionary and series files from the working directory, so they are
        // copied there before it starts. REPLACE_EXISTING lets a rerun overwrite earlier copies.
        for (String file : new String[] { "ulDictMaster-63.xml", "ulDictFactorySeries18-9.xml", "ulFactorySeries1201-1.xml" })
        {
            Files.copy(run.resolve(file), Paths.get(file), StandardCopyOption.REPLACE_EXISTING);
        }
        Properties state = new Properties();
        for (String line : Files.readAllLines(run.resolve("usb/ups-state.properties")))
        {
            // Only lines with an '=' after the first character count, and comment lines are
            // skipped. Key and value are trimmed, so "a = b" gives a -> b.
            int eq = line.indexOf('=');
            if (eq > 0 && !line.startsWith("#")) state.setProperty(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        UsbUpsStandIn ups = UsbUpsStandIn.install(state);
        // the engine waits for the UPS capabilities the power source registers
        DataModelRegistry.addDataModel(IUPSCapabilities.class, Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IUPSCapabilities.class },
            (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null));

        USBPowerSource adapter = new USBPowerSource();
        MicrolinkMasterEngine engine = new MicrolinkMasterEngine(null, adapter);
        try
        {
            Row0 header = (Row0) firstRow(engine, 0);
            assertEquals(1201, header.getSeriesId());
            assertEquals(16, header.getRowSize());
            assertTrue(header.isDescriptorPresent());

            // described data from row 10: status (2 bytes), model (32)
            char[] described = firstRow(engine, 10).getRowDataOnly();
            // Status is big-endian in the first two chars: 0x00 then 0x02 give 0x0002.
            assertEquals(0x0002, (described[0] << 8) | described[1], "on line");
            // Rows are 16 bytes, so the model spans two rows: 14 chars after the status in row 10,
            // then 2 from row 11.
            assertEquals("Back-UPS XS 1500", new String(described, 2, 14) + new String(firstRow(engine, 11).getRowDataOnly(), 0, 2));

            ups.put("0x84:0x02:0x85:0xD0", "0");
            ups.put("0x84:0x02:0x85:0x45", "1");
            // Row 10 is reread for up to 10 seconds until the status changes.
            long end = System.currentTimeMillis() + 10000;
            int status;
            do
            {
                described = firstRow(engine, 10).getRowDataOnly();
                status = (described[0] << 8) | described[1];
            }
            while (status != 0x0004 && System.currentTimeMillis() < end);
            assertEquals(0x0004, status, "on battery");
        }
        finally
        {
            // Closing in finally releases the engine's device even when an assertion fails.
            engine.closeDevice();
        }
    }

    /** Before a UPS is found (none on the bus) the engine's device reads as closed. */
    @Test
    void readsAsClosedBeforeAUpsIsFound() throws Exception
    {
        Properties state = new Properties();
        state.setProperty("present", "false");
        UsbUpsStandIn.install(state);
        MicrolinkMasterEngine engine = new MicrolinkMasterEngine(null, new USBPowerSource());
        try
        {
            assertFalse(engine.isDeviceOpen());
        }
        finally
        {
            engine.closeDevice();
        }
    }

    /** The given row as the engine sends it, once it serves rows (acknowledging the rows before it). */
    private static Row firstRow(MicrolinkMasterEngine anEngine, int aRow) throws Exception
    {
        // The 30 seconds cover the time before the engine finds the UPS. Until then readRow throws
        // IOException.
        long end = System.currentTimeMillis() + 30000;
        anEngine.writeSingleByteCommand(MicroLinkTranslator.kSTOP);
        while (true)
        {
            try
            {
                Row row = anEngine.readRow();
                if (row.getRowNumber() == aRow) return row;
                // Every row other than the wanted one is acknowledged, so the engine sends the
                // next.
                anEngine.writeSingleByteCommand(MicroLinkTranslator.kACK);
            }
            catch (java.io.IOException notLiveYet)
            {
                // Before the deadline, an IOException means the engine is not live yet, and the
                // read is retried every 200 ms. After the deadline the test fails.
                assertTrue(System.currentTimeMillis() < end, "the engine serves rows");
                Thread.sleep(200);
            }
        }
    }
}
