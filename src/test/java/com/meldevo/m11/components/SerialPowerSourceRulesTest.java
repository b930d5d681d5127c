/*
 * Tests the serial power source's data objects, line lock, device translator, state monitor and
 * environment handlers one at a time, without a host. Most tests replace the line with a proxy.
 * The answer method scripts the replies for each command, line serves those replies and records
 * every command sent in theSent, and nothing supplies interfaces whose boolean methods return
 * false and whose other methods return null. Storage and configuration proxies hand out fixed
 * settings. One test opens SerialUpsStandIn from a state file under run-picard and queries it
 * through a real DeviceTranslator.
 */
package com.meldevo.m11.components;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.CableLostException;
import com.meldevo.m11.components.PowerSource.DataObjects.ContactName1;
import com.meldevo.m11.components.PowerSource.DataObjects.EnvironmentCommStatus;
import com.meldevo.m11.components.PowerSource.DataObjects.EnvironmentStatusHandler;
import com.meldevo.m11.components.PowerSource.DataObjects.InquiryDataObject;
import com.meldevo.m11.components.PowerSource.DataObjects.ShutdownDelay;
import com.meldevo.m11.components.PowerSource.DataObjects.StatusRegister;
import com.meldevo.m11.components.PowerSource.DataObjects.TempProbe1State;
import com.meldevo.m11.components.PowerSource.DeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.Mutex;
import com.meldevo.m11.components.PowerSource.StateMonitor;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.environment.temperature.HiTempThresholdProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStopped;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;
import serialupsstandin.SerialUpsStandIn;

/**
 * The rules the serial link's state and settings rest on, with the data objects on a line whose
 * answers the test gives: a single on-battery reading of the status register is not taken (nor an
 * illogical one), a line that stays silent is given up after three tries (one that answers in part
 * after seven), and a setting the UPS never steps to ends in a communication error rather than an
 * endless stepping; the line's lock, taken twice by one thread, is its own until released twice, and a
 * stored write delay of zero sends without waiting; the state monitor, stopped, undoes the last event
 * it handed on. The environment's state objects start afresh after a confirmed loss, and a
 * stored setting that cannot be served reads as an error.
 */
class SerialPowerSourceRulesTest
{
    /** The answers of the line: per command, the next answers in turn (the last one repeats). */
    private final Map<String, Deque<String>> theAnswers = new HashMap<String, Deque<String>>();
    /**
     * Commands are kept in the order they were sent, so the tests can count them after each call.
     */
    private final List<String> theSent = new Vector<String>();

    /**
     * Scripting a command replaces any replies left over from an earlier script for it.
     */
    private void answer(String aCommand, String... someAnswers)
    {
        theAnswers.put(aCommand, new ArrayDeque<String>(List.of(someAnswers)));
    }

    /**
     * The proxy reports the device as open and answers only queryDevice; every other method
     * returns null.
     */
    private IDeviceTranslator line()
    {
        return (IDeviceTranslator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDeviceTranslator.class},
            (proxy, method, args) -> {
                if (method.getName().equals("isDeviceOpen")) return Boolean.TRUE;
                if (!method.getName().equals("queryDevice")) return null;
                theSent.add((String) args[0]);
                Deque<String> answers = theAnswers.get(args[0]);
                // A command with no script answers NA. While more than one reply is queued, poll
                // removes the head; the last reply is only peeked, so it repeats. For example, a
                // script of 08 then 10 gives 08, 10, 10 and so on.
                String answer = answers == null ? "NA" : answers.size() > 1 ? answers.poll() : answers.peek();
                // a silent line times out with nothing read, a garbled one with a part of an answer
                if (answer.equals("SILENT")) throw new TimeoutException(":0:", new CableLostException());
                if (answer.equals("GARBLED")) throw new TimeoutException(":2:OL");
                // Replies come back with CRLF appended, which is why a non-cached inquiry returns
                // 08 followed by CRLF.
                return answer + "\r\n";
            });
    }

    @SuppressWarnings("unchecked")
    private static <T> T nothing(Class<T> anInterface)
    {
        // Boolean methods must get Boolean.FALSE, because a proxy method with a primitive return
        // type that returns null throws NullPointerException.
        return (T) Proxy.newProxyInstance(SerialPowerSourceRulesTest.class.getClassLoader(), new Class<?>[] {anInterface},
            (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
    }

    @Test
    void theStatusRegisterTakesOnBatteryOnlyWhenReadTwiceAndRefusesAnIllogicalState() throws Exception
    {
        StatusRegister register = new StatusRegister(nothing(IStateMonitor.class), line(), nothing(IPowerSourceDataSource.class));
        // Trace of the four readings: 08 is taken, the first 10 is held back, the second 10 is
        // taken, and 18 has both bits 0x08 and 0x10 set.
        answer("Q", "08", "10", "10", "18");
        register.updateData();
        assertEquals(0x08, register.getData(com.meldevo.m11.ds.powersource.state.StatusRegister.kOid, 0).getValue());
        register.updateData();
        assertEquals(0x08, register.getData(com.meldevo.m11.ds.powersource.state.StatusRegister.kOid, 0).getValue(),
            "one on-battery reading is taken as a glitch");
        register.updateData();
        assertEquals(0x10, register.getData(com.meldevo.m11.ds.powersource.state.StatusRegister.kOid, 0).getValue());
        // on line and on battery at once
        assertThrows(InvalidValueException.class, register::updateData);
        assertEquals(0x10, register.getData(com.meldevo.m11.ds.powersource.state.StatusRegister.kOid, 0).getValue());
    }

    @Test
    void aSilentLineIsGivenUpSoonerThanAGarbledOneAndAnAnswerAfterATimeoutCounts() throws Exception
    {
        IDeviceTranslator line = line();
        // A single scripted reply repeats, so every try times out with nothing read.
        answer("Q", "SILENT");
        assertThrows(CommunicationException.class, () -> InquiryDataObject.inquiryGetNonCached(line, "Q"));
        // A silent line is given up after three sends, ending in CommunicationException.
        assertEquals(3, theSent.size());
        theSent.clear();
        answer("Q", "GARBLED");
        assertThrows(CommunicationException.class, () -> InquiryDataObject.inquiryGetNonCached(line, "Q"));
        // A line that answers in part is tried seven times before the same exception.
        assertEquals(7, theSent.size());
        theSent.clear();
        // The third try gets 08, which is still within the three tries a silent line is allowed,
        // so the inquiry succeeds.
        answer("Q", "SILENT", "SILENT", "08");
        assertEquals("08\r\n", InquiryDataObject.inquiryGetNonCached(line, "Q"));
    }

    @Test
    void aSettingTheUpsNeverStepsToEndsInACommunicationError() throws Exception
    {
        ShutdownDelay delay = new ShutdownDelay(nothing(IStateMonitor.class), line(), "#p443020180300600", 'I');
        // the UPS acknowledges each step but its value stays where it is
        answer("p", "020");
        answer("-", "OK");
        assertThrows(CommunicationException.class,
            () -> delay.setData(com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid, "180", new SetResult()));
        long steps = theSent.stream().filter("-"::equals).count();
        // A count between 1 and 4 shows the object stopped stepping and threw, instead of stepping
        // without end.
        assertTrue(steps > 0 && steps <= 4, "stepped " + steps + " times");
    }

    @Test
    void theLineLockTakenTwiceStaysWithItsOwnerUntilReleasedTwice() throws Exception
    {
        Mutex lock = new Mutex();
        // Locking twice and unlocking once leaves the lock still held by this thread.
        lock.lock();
        lock.lock();
        lock.unlock();
        AtomicBoolean taken = new AtomicBoolean();
        Thread other = new Thread(() -> { lock.lock(); taken.set(true); lock.unlock(); });
        other.start();
        // The other thread gets up to 500 ms, during which it must stay blocked in lock.
        other.join(500);
        assertFalse(taken.get(), "another thread took the line while its owner still held it");
        lock.unlock();
        // The second unlock frees the lock, so the other thread is expected to take it within 5 s.
        other.join(5000);
        assertTrue(taken.get());
    }

    @Test
    void aStoredWriteDelayOfZeroSendsWithoutWaiting() throws Exception
    {
        Files.createDirectories(Paths.get("serial"));
        SerialUpsStandIn.open(SerialUpsStandIn.load(Paths.get(System.getProperty("basedir", "."))
            .resolve("run-picard/serial/ups-state.properties").toFile()), Paths.get("serial/ttyUPSRules"));
        Map<String, Object> settings = Map.of("WriteDelay", 0, "COMPort", "serial/ttyUPSRules");
        IPermanentStorage storage = (IPermanentStorage) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IPermanentStorage.class}, (proxy, method, args) -> {
                // Any method other than readData, and any key not in the map, throws
                // StorageEntryException.
                if (!method.getName().equals("readData") || !settings.containsKey(args[1])) throw new StorageEntryException();
                return settings.get(args[1]);
            });
        IConfiguration configuration = (IConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IConfiguration.class}, (proxy, method, args) ->
                method.getName().equals("getPermanentStorage") ? storage : new ComponentID("SerialPowerSource"));
        DeviceTranslator translator = new DeviceTranslator(configuration);
        translator.openDevice();
        try
        {
            // assertTimeoutPreemptively runs the block on another thread and fails it after 10 s,
            // so a translator that waits after writing fails the test instead of hanging it; trim
            // drops the reply's line ending.
            assertEquals("SM", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                translator.lockDevice();
                return translator.queryDevice("Y");
            }).trim());
        }
        finally
        {
            // Closing the device in finally releases the serial path even when the query fails.
            translator.closeDevice();
        }
    }

    @Test
    void stoppingTheStateMonitorUndoesTheLastEventItHandedOn() throws Exception
    {
        // A copy-on-write list lets the monitor's thread add events while the test thread reads
        // the list.
        List<Event> handed = new CopyOnWriteArrayList<Event>();
        StateMonitor monitor = new StateMonitor();
        monitor.registerEventConsumer((IEventConsumer) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IEventConsumer.class}, (proxy, method, args) -> {
                if (method.getName().equals("update")) handed.add((Event) args[0]);
                return null;
            }));
        monitor.start();
        monitor.throwEvent(new Event(PowerFailed.kOid, true));
        // The loop polls for up to 100 × 20 ms until at least two events have been handed on, and
        // the pause that follows lets later ones arrive before stop.
        for (int i = 0; i < 100 && handed.size() < 2; i++) Thread.sleep(20);
        Thread.sleep(200);
        monitor.stop();
        // After stop, the second-to-last event must be the power failure withdrawn, and the last
        // one must be MonitoringStopped.
        Event undo = handed.get(handed.size() - 2);
        assertEquals(PowerFailed.kOid, undo.getObjectId());
        assertFalse(undo.isActive(), "the power failure stays active after the monitor stopped");
        assertEquals(MonitoringStopped.kOid, handed.get(handed.size() - 1).getObjectId());
    }

    /** The ids of the events raised (not withdrawn) in a list of events. */
    private static List<ObjectId> raised(Vector<?> someEvents)
    {
        // Only active events count, so withdrawn events are left out of the list.
        return someEvents.stream().map(e -> (Event) e).filter(Event::isActive).map(Event::getObjectId).toList();
    }

    /** A result with the value, or an error result for none. */
    private static GetResult result(Object aValue)
    {
        GetResult result = new GetResult();
        // The source proxy uses a null value to answer an error for every id it does not serve.
        if (aValue == null) result.setError(); else result.setValue(aValue);
        return result;
    }

    @Test
    void anEnvironmentLostConfirmedAndThenRegainedIsReportedAsLostAgainAndAProbeOutOfRangeAgain() throws Exception
    {
        // probe 1 reads 45 degrees against a high threshold of 40
        IPowerSourceDataSource source = (IPowerSourceDataSource) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IPowerSourceDataSource.class},
            (proxy, method, args) -> args != null && args[0].equals(TempProbe1.kOid) ? result(45f)
                : result(args != null && args[0].equals(HiTempThresholdProbe1.kOid) ? 40f : null));
        ObjectId status = EnvironmentCommunicationStatus.kOid;
        EnvironmentCommStatus comm = new EnvironmentCommStatus(source);
        // Trace: the status moves to 2 and then to 3, which raises the loss. The loss is then
        // confirmed, and a return to 2 raises Established. A second 3 raises the loss again
        // instead of treating it as already known.
        comm.dataChangeNotify(status, 2);
        assertEquals(List.of(EnvironmentCommunicationLost.kOid), raised(comm.dataChangeNotify(status, 3)));
        comm.dataChangeNotify(ConfirmEnvironmentCommLost.kOid, Boolean.TRUE);
        assertEquals(List.of(EnvironmentCommunicationEstablished.kOid), raised(comm.dataChangeNotify(status, 2)));
        assertEquals(2, comm.getData(status, 0).getValue());
        assertEquals(List.of(EnvironmentCommunicationLost.kOid), raised(comm.dataChangeNotify(status, 3)));

        TempProbe1State probe = new TempProbe1State(source);
        // 45 is above the threshold of 40, so the probe raises out of range.
        assertEquals(List.of(TempOutOfRangeProbe1.kOid), raised(probe.dataChangeNotify(TempProbe1.kOid, 45f)));
        probe.dataChangeNotify(ConfirmEnvironmentCommLost.kOid, Boolean.TRUE);
        // the probe answers again with the same reading, still out of range
        assertEquals(List.of(TempOutOfRangeProbe1.kOid), raised(probe.dataChangeNotify(TempProbe1.kOid, 45f)));
    }

    @Test
    void theCardConfirmsAnEnvironmentLossAgainAfterCommunicationCameBack() throws Exception
    {
        StateMonitor monitor = new StateMonitor();
        EnvironmentStatusHandler handler = new EnvironmentStatusHandler(monitor);
        Object dataObject = handler;   // the data object manager inserts its state objects into the monitor
        // If the handler did not implement IStateDataObject, nothing would be inserted and the
        // monitor's notifications would not reach it.
        if (dataObject instanceof IStateDataObject stateObject) monitor.insert(stateObject);
        ObjectId status = EnvironmentCommunicationStatus.kOid;
        // The sequence runs lost, confirmed, back, and lost again; the second confirmation must
        // then succeed.
        monitor.dataChangeNotify(status, 3);
        handler.setData(ConfirmEnvironmentCommLost.kOid, Boolean.TRUE, new SetResult());
        monitor.dataChangeNotify(status, 2);
        monitor.dataChangeNotify(status, 3);
        SetResult second = new SetResult();
        handler.setData(ConfirmEnvironmentCommLost.kOid, Boolean.TRUE, second);
        assertTrue(second.wasSuccessful());
    }

    @Test
    void aStoredContactNameTooLongToServeGivesAnErrorResult() throws Exception
    {
        // readData returns the same 22-character name for every key, and the test expects the
        // contact name object to report it as an error.
        IPermanentStorage storage = (IPermanentStorage) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IPermanentStorage.class},
            (proxy, method, args) -> method.getName().equals("readData") ? "Server room north rack" : null);
        // Only getPermanentStorage is answered; every other method returns null.
        IConfiguration configuration = (IConfiguration) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IConfiguration.class},
            (proxy, method, args) -> method.getName().equals("getPermanentStorage") ? storage : null);
        ContactName1 name = new ContactName1(configuration, nothing(IStateMonitor.class));
        // The second argument of getData is 0, the same as in the other getData calls in these
        // tests.
        assertTrue(name.getData(com.meldevo.m11.ds.environment.contacts.ContactName1.kOid, 0).hasError());
    }
}
