package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.application.PicardApplication;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.DataLogger.DataLogger;
import com.meldevo.m11.components.picard.EventFormatters.AdminShutdownPending;
import com.meldevo.m11.components.picard.EventFormatters.HardShutdown;
import com.meldevo.m11.components.picard.PicardComponent;
import java.util.Locale;
import com.meldevo.m11.ds.services.dataLoggingGroup.ListOfDataObjectsToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.picard.OSName;
import com.meldevo.m11.ds.services.picard.OSVersion;
import com.meldevo.m11.ds.services.picard.ProductVersion;
import com.meldevo.m11.ds.services.picard.ResetApplicationToDefaults;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/**
 * The agent host with the picard component and the DataLogger in comps.m11: the component answers the
 * product version from m11.cfg, the OS name and version and the UPS feature data on the bus; at its
 * first start, and again on a reset to defaults, it sets the data logger's defaults.
 */
class PicardComponentTest
{
    @Test
    void answersProductOsAndFeatureDataAndResetsToDefaults() throws Exception
    {
        Path run = Paths.get(System.getProperty("basedir", ".")).resolve("run-picard");
        Files.createDirectories(Paths.get("etc"));
        Files.copy(run.resolve("etc/log4j.properties"), Paths.get("etc/log4j.properties"), StandardCopyOption.REPLACE_EXISTING);
        // A PicardComponent section goes in before the closing tag, and ProductVersion must answer
        // its VersionNum.
        Files.writeString(Paths.get("m11.cfg"), Files.readString(run.resolve("m11.cfg")).replace("</M11Cfg>",
            "<PicardComponent>\n  <String><Name>VersionNum</Name><Value>9.1.2.345</Value></String>\n</PicardComponent>\n</M11Cfg>"));
        // Listed in this order, the DataLogger is in place when PicardComponent sets its defaults.
        Files.writeString(Paths.get("comps.m11"), DataLogger.class.getName() + "\n" + PicardComponent.class.getName() + "\n" + HostProbe.class.getName() + "\n");

        // its OS objects and analytics assert the models that the UPS link (MicroLinkPowerSource) registers at its init: here with no UPS behind them
        for (Class<?> model : new Class<?>[] {IPCBESettings.class, IUPSStatus.class, IUPSCapabilities.class, IBatterySystem.class, IManufacturerData.class})
            DataModelRegistry.addDataModel(model, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {model}, (proxy, method, args) ->
                method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == int.class ? Integer.valueOf(0) : null));
        // The models are registered before the host starts. Their proxies answer false, 0 or null,
        // so a model method with another primitive return type would fail unboxing the null.
        System.setProperty("picard.main.thread", "blocking");
        Thread host = new Thread(() -> PicardApplication.main(new String[] {"xml"}), "agent");
        host.setDaemon(true);
        host.start();
        assertTrue(HostProbe.waitFor(() -> HostProbe.theInstance != null && HostProbe.theInstance.theDataSource != null));
        assertTrue(HostProbe.waitFor(PicardApplication::isStartupComplete));
        IDataSource bus = HostProbe.theInstance.theDataSource;

        assertEquals("9.1.2.345", bus.get(ProductVersion.kOid).getValue());
        assertEquals(System.getProperty("os.name"), bus.get(OSName.kOid).getValue());
        assertEquals(System.getProperty("os.version"), bus.get(OSVersion.kOid).getValue());
        // a Smart-UPS of the 4th generation by its decimal firmware revision
        UPSFeatureData features = (UPSFeatureData) bus.get(UPSFeatureMask.kOid, new UPSFeatureData("", "666.1.I")).getValue();
        // 8192 is 2^13, a single bit of the mask.
        assertEquals(8192, features.getFeatureMask());

        // the first start sets the defaults: the data logger samples every 20 minutes, 14 columns
        assertTrue(HostProbe.waitFor(() -> sampleRate(bus) == 1200000));
        // 1200000 ms is 20 minutes.
        assertEquals(14, ((Vector) bus.get(ListOfDataObjectsToLog.kOid).getValue()).size());
        // A value other than the default, so the reset can be seen to restore it.
        assertTrue(bus.set(SampleRate.kOid, 5000).wasSuccessful());
        assertEquals(5000, sampleRate(bus));
        assertTrue(bus.set(ResetApplicationToDefaults.kOid, null).wasSuccessful());
        // No wait here: the reset has applied by the time set returns.
        assertEquals(1200000, sampleRate(bus));
        // The flag is stored in m11.cfg, so a later start knows the defaults were already set.
        assertTrue(Files.readString(Paths.get("m11.cfg")).contains("DefaultValuesSetFlag"));
        HostProbe.theInstance.stopHost();
    }

    @Test
    void shutdownEventTextsFillTheirPatterns() throws Exception
    {
        assertEquals("The server srv1 is shutting down without a graceful shutdown.", new HardShutdown("srv1").format(null, Locale.US));
        String pending = new AdminShutdownPending(125, false).format(null, Locale.US);
        // 125 s is 2 minutes 5 seconds. The pattern also accepts 4 seconds.
        assertTrue(pending.matches("The agent will shut down the operating system in 2 minutes [45] seconds\\."), pending);
        assertTrue(new AdminShutdownPending(125, true).format(null, Locale.US).contains("hibernate"));
    }

    static int sampleRate(IDataSource aBus)
    {
        // -1 on any failure, so waitFor keeps polling until the data logger answers.
        try { return (Integer) aBus.get(SampleRate.kOid).getValue(); }
        catch (Exception e) { return -1; }
    }
}
