package com.meldevo.components.AgentHSM;

import static com.meldevo.components.AgentHSM.StateTransitionSignal.*;
import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.components.MicrolinkSlave.UpsHSMSignalGenerator;
import com.meldevo.interfaces.IDetectCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.jupiter.api.Test;

/**
 * The agent's UPS state machine as the UPS link drives it: the states the components ask by name,
 * and the transitions its listeners are told of (the data objects act on each one, so a missing or
 * doubled transition gives a missing or doubled event).
 */
public class AgentHsmEngineTest
{
    private final AgentHsmEngine theHsm = new AgentHsmEngine(null);
    /**
     * Filled by the listener during fireHsmEvent, so fire can read it as soon as the call returns.
     */
    private final List<StateTransitionSignal> theTransitions = new ArrayList<StateTransitionSignal>();
    // told on the machine's own thread
    private final List<String> theDetections = new CopyOnWriteArrayList<String>();

    private List<String> detections(int aCount) throws InterruptedException
    {
        // Detections arrive from another thread, so this waits up to 100 × 20 ms = 2 s for the
        // count.
        for (int i = 0; i < 100 && theDetections.size() < aCount; i++) Thread.sleep(20);
        return theDetections;
    }

    private List<StateTransitionSignal> fire(AgentHsmSignal aSignal)
    {
        // Cleared first, so only the transitions of this one signal are returned.
        theTransitions.clear();
        theHsm.fireHsmEvent(aSignal);
        return new ArrayList<StateTransitionSignal>(theTransitions);
    }

    private void connect()
    {
        theHsm.registerStateChangeListener(aSignal -> theTransitions.add(aSignal));
        theHsm.addDetectCallbackListener(new IDetectCallback()
        {
            public void deviceDetected(String aModel, String aSerial, boolean isUsb)
            {
                theDetections.add("detected " + aModel + " " + aSerial);
            }

            public void deviceCommsLost(String aModel, String aSerial)
            {
                theDetections.add("lost " + aModel);
            }
        });
        // Set before comms are established, so the detection reports this model and serial number.
        theHsm.setUPSModelName("Smart-UPS 1500");
        theHsm.setUPSSerialNumber("AS1234");
        // The first COMMS_EST leaves the initial state. The detection follows on the machine's own
        // thread.
        assertEquals(Arrays.asList(INIT_TO_COMM_EST), fire(AgentHsmSignal.COMMS_EST));
    }

    @Test
    void aPowerFailureRunsTheBatteryDownAndPowerComesBack() throws InterruptedException
    {
        assertEquals("INIT_COMM_STATE", theHsm.getHsmState());
        connect();
        assertEquals(Arrays.asList("detected Smart-UPS 1500 AS1234"), detections(1));
        // the UPS link fires comms established on every update: nothing more happens
        assertEquals(Arrays.asList(), fire(AgentHsmSignal.COMMS_EST));
        assertEquals(Arrays.asList(), fire(AgentHsmSignal.UPS_ONLINE));
        assertTrue(theHsm.isIn("UPS_ONLINE_STATE") && theHsm.isIn("COMM_EST_STATE"));

        // Each transition is told once. Repeating a signal in the same state tells nothing.
        assertEquals(Arrays.asList(XXX_TO_POWERFAIL), fire(AgentHsmSignal.UPS_POWERFAIL));
        assertTrue(theHsm.isIn("UPS_ON_BATTERY_STATE"));
        assertFalse(theHsm.isIn("UPS_ONLINE_STATE"));
        assertEquals(Arrays.asList(), fire(AgentHsmSignal.UPS_POWERFAIL));

        // getHsmState gives the innermost state, while isIn also holds for the states that enclose
        // it: low battery lies inside on battery.
        assertEquals(Arrays.asList(POWERFAIL_TO_LOW_BATT), fire(AgentHsmSignal.BATT_DISCHARGED));
        assertEquals("UPS_LOW_BATTERY_STATE", theHsm.getHsmState());
        assertTrue(theHsm.isIn("UPS_ON_BATTERY_STATE"));

        // power back with the battery still discharged
        assertEquals(Arrays.asList(LOW_BATT_TO_XXX, LOW_BATT_TO_ONLINE, LOW_BATT_TO_BATT_DISCHARGED_MODE),
                     fire(AgentHsmSignal.UPS_ONLINE));
        // Online and battery discharged hold at the same time.
        assertTrue(theHsm.isIn("UPS_ONLINE_STATE") && theHsm.isIn("UPS_BATTERY_DISCHARGED_STATE"));
        assertEquals(Arrays.asList(BATT_DISCHARGED_MODE_TO_XXX), fire(AgentHsmSignal.BATT_NOT_DISCHARGED));
        assertEquals("UPS_ONLINE_STATE", theHsm.getHsmState());

        assertEquals(Arrays.asList(XXX_TO_NO_COMM), fire(AgentHsmSignal.COMMS_LOST));
        // Index 1, because the loss comes after the detection made in connect.
        assertEquals("lost Smart-UPS 1500", detections(2).get(1));
        // what the UPS reported before counts no more; comms back is not the first contact
        assertEquals(Arrays.asList(), fire(AgentHsmSignal.UPS_ONLINE));
        assertEquals(Arrays.asList(XXX_TO_COMM_EST), fire(AgentHsmSignal.COMMS_EST));
    }

    @Test
    void aLowBatteryAtPowerFailureTestsAndBypassReasons()
    {
        connect();
        fire(AgentHsmSignal.UPS_ONLINE);
        fire(AgentHsmSignal.BATT_DISCHARGED);
        // A power failure with the battery already discharged goes straight to low battery and
        // never passes through power fail.
        assertEquals(Arrays.asList(BATT_DISCHARGED_MODE_TO_XXX, XXX_TO_LOW_BATT), fire(AgentHsmSignal.UPS_POWERFAIL));
        assertFalse(theHsm.isIn("UPS_POWER_FAIL_STATE"));
        fire(AgentHsmSignal.BATT_NOT_DISCHARGED);
        // The battery recovering during the failure moves the machine into power fail.
        assertEquals("UPS_POWER_FAIL_STATE", theHsm.getHsmState());
        assertEquals(Arrays.asList(POWERFAIL_TO_ONLINE), fire(AgentHsmSignal.UPS_ONLINE));

        // a self-test runs on battery; its end leaves the state to the UPS's next status
        assertEquals(Arrays.asList(XXX_TO_SELF_TEST_PENDING), fire(AgentHsmSignal.UPS_SELFTEST_START));
        assertTrue(theHsm.isIn("UPS_ON_BATTERY_STATE") && theHsm.isIn("UPS_SELFTEST_STATE"));
        // A calibration end during a self-test changes nothing.
        assertEquals(Arrays.asList(), fire(AgentHsmSignal.UPS_CALIBRATION_END));
        assertEquals(Arrays.asList(SELF_TEST_PENDING_TO_XXX), fire(AgentHsmSignal.UPS_SELFTEST_END));
        // After the self-test, only comm established holds until the UPS reports its next status.
        assertEquals("COMM_EST_STATE", theHsm.getHsmState());

        // a bypass reason is told alone, and changing reasons stays in bypass
        assertEquals(Arrays.asList(XXX_TO_BYPASS_FAULT), fire(AgentHsmSignal.UPS_BYPASS_FAULT));
        assertTrue(theHsm.isIn("UPS_IN_BYPASS_STATE"));
        assertEquals(Arrays.asList(BYPASS_FAULT_TO_XXX, XXX_TO_BYPASS_COMMANDED), fire(AgentHsmSignal.UPS_BYPASS_COMANDED));
        assertEquals(Arrays.asList(BYPASS_COMMANDED_TO_XXX, XXX_TO_BYPASS), fire(AgentHsmSignal.UPS_BYPASS));
        // High efficiency counts as online.
        assertEquals(Arrays.asList(BYPASS_TO_XXX, XXX_TO_HIGH_EFFICIENCY_MODE), fire(AgentHsmSignal.UPS_HIGH_EFFICIENCY));
        assertTrue(theHsm.isIn("UPS_ONLINE_STATE"));
        assertEquals(Arrays.asList(HIGH_EFFICIENCY_MODE_TO_XXX), fire(AgentHsmSignal.UPS_ONLINE));
    }

    @Test
    void theUpsDataDrivesTheMachineThroughTheSignalGenerator()
    {
        connect();
        // the UPS link hands the generator the UPS status bits (1 on line, 2 on battery), the
        // runtime remaining and the low runtime warning, as the slave reads them
        UpsHSMSignalGenerator generator = new UpsHSMSignalGenerator(theHsm, null);
        // The runtime values are given before the status, so the status update alone decides the
        // first state.
        generator.dataUpdate("2:4.5.31", "LowRuntimeWarning", null, 300L);
        generator.dataUpdate("2:4.5.24", "RuntimeRemaining", null, 1200L);
        generator.dataUpdate("2:4.A", "UPSStatus_BF", null, 2L);
        assertEquals("UPS_ONLINE_STATE", theHsm.getHsmState());

        // Cleared before each update, so each assertion sees only that update's transitions.
        theTransitions.clear();
        generator.dataUpdate("2:4.A", "UPSStatus_BF", null, 4L);
        assertEquals(Arrays.asList(XXX_TO_POWERFAIL), theTransitions);
        theTransitions.clear();
        // 200 s remaining is below the 300 s warning, so the machine goes to low battery. The
        // later 900 s is above the warning and ends discharged mode.
        generator.dataUpdate("2:4.5.24", "RuntimeRemaining", null, 200L);
        assertEquals(Arrays.asList(POWERFAIL_TO_LOW_BATT), theTransitions);
        theTransitions.clear();
        generator.dataUpdate("2:4.A", "UPSStatus_BF", null, 2L);
        assertEquals(Arrays.asList(LOW_BATT_TO_XXX, LOW_BATT_TO_ONLINE, LOW_BATT_TO_BATT_DISCHARGED_MODE), theTransitions);
        theTransitions.clear();
        generator.dataUpdate("2:4.5.24", "RuntimeRemaining", null, 900L);
        assertEquals(Arrays.asList(BATT_DISCHARGED_MODE_TO_XXX), theTransitions);
    }
}
