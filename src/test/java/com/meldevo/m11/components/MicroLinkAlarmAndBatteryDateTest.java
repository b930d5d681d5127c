package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.components.AgentHSM.AgentHsmSignal;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.SelfTestStatus;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import usbupsstandin.UsbUpsStandIn;

/**
 * The web UI's audible alarm setting and battery dates through the MicroLink power source on the
 * USB UPS stand-in, from run-picard's data files: with the alarm enabled the user interface status
 * that every page's banner reads is there; the battery installation date the battery page sets
 * reaches the UPS and is read back; a self-test that ends without a result is no longer in progress.
 */
class MicroLinkAlarmAndBatteryDateTest
{
    static UsbUpsStandIn theUps;

    @BeforeAll
    static void startAgent() throws Exception
    {
        // One agent for every test in this class; stopAgent stops it once at the end.
        theUps = MicroLinkPowerSourceTest.startAgentOnTheStandIn();
    }

    @AfterAll
    static void stopAgent() throws Exception
    {
        HostProbe.theInstance.stopHost();
    }

    @Test
    void enablingTheAudibleAlarmReachesTheUpsAndItsStatusReads() throws Exception
    {
        IUserInterfaceSystem ui = DataModelRegistry.getDataModel(IUserInterfaceSystem.class);
        // Until the link is up the model throws, and read turns that into null.
        assertTrue(HostProbe.waitFor(() -> read(ui::getSelectedAudibleAlarmSetting) != null), "no alarm setting");
        ui.setAudibleAlarmSettingByValueName("alarmMuted");
        // Muted is written to the UPS as 1 and enabled as 2, under the same key.
        assertTrue(HostProbe.waitFor(() -> theUps.getWrites().contains("0x84:0x04:0x84:0x5A=1")), String.valueOf(theUps.getWrites()));
        ui.setAudibleAlarmSettingByValueName("alarmEnabled");
        assertTrue(HostProbe.waitFor(() -> theUps.getWrites().contains("0x84:0x04:0x84:0x5A=2")), String.valueOf(theUps.getWrites()));
        // Written to the UPS as 2, but the model reads the enabled setting back as selection 1.
        assertTrue(HostProbe.waitFor(() -> Integer.valueOf(1).equals(read(ui::getSelectedAudibleAlarmSetting))), "the alarm is not read as enabled");
        // the banner's status of the enabled alarm
        assertNotNull(ui.getUserInterfaceStatus());
    }

    @Test
    void theBatteryInstallationDateIsSetOnTheUpsAndReadBack() throws Exception
    {
        IBatterySystem battery = DataModelRegistry.getDataModel(IBatterySystem.class);
        // the stand-in's battery date, 2025-03-14, once the battery system answers
        assertTrue(HostProbe.waitFor(() -> read(battery::getStateOfChargePct) != null && monthAndYear(battery) == 2025 * 12 + Calendar.MARCH),
            "no installation date");
        // Read only after the installation date has arrived, so the replacement date can be worked
        // out.
        assertNotNull(battery.getTopLevelReplacementDate());
        // July 2024, as the battery page posts it (the 14th of the month)
        battery.setLastBatteryReplacementDate(new GregorianCalendar(2024, Calendar.JULY, 14).getTime());
        // The write must reach the UPS before the read-back below means anything.
        assertTrue(HostProbe.waitFor(() -> theUps.getWrites().contains("0x84:0x12:0x85:0x85=22766")), String.valueOf(theUps.getWrites()));
        assertTrue(HostProbe.waitFor(() -> monthAndYear(battery) == 2024 * 12 + Calendar.JULY), "the date is not read back");
    }

    @Test
    void aSelfTestThatEndsWithoutAResultIsNoLongerInProgress() throws Exception
    {
        IBatterySystem battery = DataModelRegistry.getDataModel(IBatterySystem.class);
        assertTrue(HostProbe.waitFor(() -> read(battery::getStateOfChargePct) != null), "the link is not up");
        // the stand-in's test status carries no result bits, neither passed nor failed
        IAgentHsm hsm = PCBE_M11ComponentManager.getInstance().getAgentHsm();
        hsm.fireHsmEvent(AgentHsmSignal.UPS_SELFTEST_START);
        // There is no wait here, so the status must already be set by the time fireHsmEvent
        // returns.
        assertEquals(Boolean.TRUE, UsbPowerSourceTest.get(HostProbe.theInstance, SelfTestStatus.kOid));
        hsm.fireHsmEvent(AgentHsmSignal.UPS_SELFTEST_END);
        // It turns false after the end event even though the UPS reports neither pass nor fail.
        assertEquals(Boolean.FALSE, UsbPowerSourceTest.get(HostProbe.theInstance, SelfTestStatus.kOid));
    }

    /** The battery's installation date as year * 12 + month, -1 while it is not read. */
    private static int monthAndYear(IBatterySystem aBattery)
    {
        Date date = read(aBattery::getTopLevelInstallationDate);
        // -1 never equals year * 12 + month for any year after 0, so a wait on it keeps polling.
        if (date == null) return -1;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar months count from 0, so March 2025 gives 2025 * 12 + 2 = 24302.
        return calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
    }

    /** A model's answer, null while it has none (the link not yet up). */
    private static <T> T read(Callable<T> aRead)
    {
        try
        {
            return aRead.call();
        }
        catch (Exception e)
        {
            // Any exception, checked or not, is read as no answer yet.
            return null;
        }
    }
}
