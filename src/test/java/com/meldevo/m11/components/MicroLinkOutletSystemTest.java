package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.HighTransferVoltageTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.StayOffDelayTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator.StayOffDelaySettingTranslator;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroupCommand;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import usbupsstandin.UsbUpsStandIn;

/**
 * The MicroLink power source's outlet system on the USB UPS stand-in, from run-picard's data files:
 * it discovers the UPS's main outlet group (the unswitched outlet group collection the series
 * describes, beside the outlet command usage), reads its status and settings through the link, and
 * an outlet command reaches the UPS.
 */
class MicroLinkOutletSystemTest
{
    @Test
    void discoversTheMainOutletGroupAndItsCommandReachesTheUps() throws Exception
    {
        // This test starts its own agent; the finally block stops it whether or not the assertions
        // pass.
        UsbUpsStandIn ups = MicroLinkPowerSourceTest.startAgentOnTheStandIn();
        HostProbe probe = HostProbe.theInstance;
        try
        {
            IOutletSystem outlets = DataModelRegistry.getDataModel(IOutletSystem.class);
            // Exactly one group is expected, since the UPS describes only its main outlet group.
            assertTrue(HostProbe.waitFor(() -> outlets.getAllOutletGroups().size() == 1), "no outlet group discovered");
            ISwitchedOutletGroup main = outlets.getMainOutletGroup();
            assertEquals(ISwitchedOutletGroup.OutletGroup.MOG, main.getOutletGroup());
            assertEquals("Main Outlet Group", main.getOutletLabel());
            assertEquals(List.of("StateOn"), List.of(main.getDescribedOutletStatus()));
            // the minimum return charge of the UPS (0x84:0x12:0xFF86:0x19) through the series' usage
            assertEquals(0, main.getMinimumReturnRuntimeSetting());

            // turn the group off after its delay: the outlet command (off, use off delay, main
            // group, from the USB port) becomes the UPS's delay before shutdown, once the outlet
            // system is ready (it refuses commands until then)
            assertTrue(HostProbe.waitFor(() -> {
                try
                {
                    // Index 0 names the main group. A new mutable list is passed on every try.
                    outlets.issueCommandToTargetOutlets(OutletGroupCommand.OFF_DELAY, new ArrayList<>(List.of(0)));
                    return true;
                }
                catch (DataModelException e)
                {
                    // A DataModelException means the outlet system is not ready yet, so polling
                    // continues up to the waitFor limit.
                    return false;
                }
            }), "the outlet system takes no command");
            // The agent's own outlet group is the very same object as the main group here.
            assertSame(main, outlets.getPCBEOutletGroup());
            assertTrue(HostProbe.waitFor(() -> ups.getWrites().contains("0x84:0x1C:0x84:0x57=0")), String.valueOf(ups.getWrites()));
            assertTrue(HostProbe.waitFor(() -> List.of(main.getDescribedOutletStatus()).contains("TurningOff")), "the group is not turning off");

            // the main group may be shut down while an outlet group is on and turning off in the same shutdown
            int on = ISwitchedOutletGroup.OutletStatusBF_bit.STATE_ON.getuLBitFieldValue();
            // This is a group that is on, pending its off delay, and part of a process shutdown.
            int turningOff = on | ISwitchedOutletGroup.OutletStatusBF_bit.PENDING_OFF_DELAY.getuLBitFieldValue()
                | ISwitchedOutletGroup.OutletStatusBF_bit.PROCESS_SHUTDOWN.getuLBitFieldValue();
            // The main group is on while the one group in the array is turning off. A delayed
            // shutdown is offered, and a plain delayed off is not.
            List<OutletGroupCommand> allowed = List.of(outlets.getOutletCommandValidator().getAllowedOutletCommands(
                ISwitchedOutletGroup.OutletGroup.MOG, on, new int[] { turningOff }, 0, 0));
            assertTrue(allowed.contains(OutletGroupCommand.SHUTDOWN_DELAY) && !allowed.contains(OutletGroupCommand.OFF_DELAY), allowed.toString());

            // the UPS leaves: the group's countdowns read as none instead of failing
            ups.put("present", "false");
            // With the UPS gone, both countdowns must read 0 rather than throw.
            assertTrue(HostProbe.waitFor(() -> main.getTurnOffCountdown() == 0 && main.getStayOffCountdown() == 0), "no countdown without the UPS");
        }
        finally
        {
            probe.stopHost();
        }
    }

    /** A stay-off delay the user stored stays when the link's translators are made at a start. */
    @Test
    void keepsTheStoredStayOffDelayAtTheStart() throws Exception
    {
        // This map backs the storage proxy. writeData stores args[2] under args[1], and readData
        // of a key never written throws StorageEntryException.
        Map<String, Object> stored = new HashMap<String, Object>();
        IPermanentStorage storage = (IPermanentStorage) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IPermanentStorage.class }, (proxy, method, args) -> {
                if (method.getName().equals("writeData")) stored.put((String) args[1], args[2]);
                // Every method other than readData, writeData included, returns null.
                if (!method.getName().equals("readData")) return null;
                if (!stored.containsKey(args[1])) throw new StorageEntryException();
                return stored.get(args[1]);
            });
        // The settings model is a proxy that answers only getPermanentStorage; every other method
        // gives null.
        DataModelRegistry.addDataModel(IPCBESettings.class, Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IPCBESettings.class }, (proxy, method, args) -> method.getName().equals("getPermanentStorage") ? storage : null));
        try
        {
            // The value bytes are read as a signed big-endian number through BigInteger.
            assertEquals(4, new BigInteger(new StayOffDelayTranslator("").readData(null).getValueByteArray()).intValue(), "none stored: the minimum");
            stored.put("UPSLinkStayOffDelay", 60);
            // A setting translator made after 60 is stored reads 60, so it does not put its own
            // default in place.
            assertEquals(60, new BigInteger(new StayOffDelaySettingTranslator("02:04.3E.B7", "configFile").readData(null).getValueByteArray()).intValue());
            // A stay-off translator made after that still reads 60, so the stored value survived
            // both starts.
            assertEquals(60, new BigInteger(new StayOffDelayTranslator("").readData(null).getValueByteArray()).intValue());
        }
        finally
        {
            // Cleared so that later tests do not reach this proxy through the registry.
            DataModelRegistry.addDataModel(IPCBESettings.class, null);
        }
    }

    /** A setting the serial UPS steps through, its high transfer voltage, is read as the UPS gives it. */
    @Test
    void readsTheSerialUpsHighTransferVoltage() throws Exception
    {
        // Every ISerialUPS method answers "132", whatever it is asked.
        ISerialUPS ups = (ISerialUPS) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ISerialUPS.class }, (proxy, method, args) -> "132");
        // The UPS's text "132" becomes the number 132 in the value bytes.
        assertEquals(132, new BigInteger(new HighTransferVoltageTranslator("u").readData(ups).getValueByteArray()).intValue());
    }
}
