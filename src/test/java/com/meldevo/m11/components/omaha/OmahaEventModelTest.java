package com.meldevo.m11.components.omaha;

import static org.junit.jupiter.api.Assertions.*;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.omaha.flexeventdescriptors.MinRedundancyLostDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeExceededDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.SinglePowerFailedDescriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.TempOutOfRangeProbe1Descriptor;
import com.meldevo.m11.components.omaha.flexeventdescriptors.TempOutOfRangeProbe2Descriptor;
import com.meldevo.m11.components.omaha.formatters.EventNameFormatter;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import java.io.File;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the event model rests on: which flex events a UPS reports (by its event selector, or
 * by its model name), when the defaults are applied, and the bundle texts of every descriptor.
 */
class OmahaEventModelTest
{
    private final OmahaBusProbe theUps = new OmahaBusProbe();
    private OmahaComponent theOmaha;

    /** A permanent storage kept in memory. */
    static class MemoryStorage implements IPermanentStorage
    {
        /**
         * Keys join the component id and the name, so equal names of two components do not
         * collide; Hashtable refuses a null value, so writeData of null throws.
         */
        final Hashtable<String, Object> theData = new Hashtable<>();
        public boolean getObfuscate() { return false; }
        public void setObfuscate(boolean off) {}
        public Object readData(ComponentID anId, String aName) { return theData.get(anId.getID() + "." + aName); }
        public void removeData(ComponentID anId, String aName) { theData.remove(anId.getID() + "." + aName); }
        public void writeData(ComponentID anId, String aName, Object aData) { theData.put(anId.getID() + "." + aName, aData); }
    }

    @BeforeEach
    void startOmaha() throws Exception
    {
        // theValues is static and shared by every probe, so a model name or selector left by an
        // earlier test would still be answered without this clear.
        OmahaBusProbe.theValues.clear();
        theOmaha = new OmahaComponent();
        // Storage comes before the data source and start, so start already reads from the probe
        // and writes into this memory map.
        theOmaha.init(new MemoryStorage());
        ((IDataConsumer) theOmaha.getInterface(DataConsumer.kOid)).setDataSource(theUps);
        theOmaha.start();
    }

    /**
     * Reads the list through the component's data source on each call, so every assertion sees the
     * state after the latest update.
     */
    private Vector<IFlexEventDescriptor> flexEvents() throws Exception
    {
        IDataSource omaha = (IDataSource) theOmaha.getInterface(DataSource.kOid);
        return (Vector<IFlexEventDescriptor>) omaha.get(Omaha.FlexEventList.getObjectId()).getValue();
    }

    /**
     * Subclasses count as matches; an empty list gives false.
     */
    private static boolean holds(Vector<IFlexEventDescriptor> anEvents, Class<?> aDescriptor)
    {
        for (IFlexEventDescriptor d : anEvents) if (aDescriptor.isInstance(d)) return true;
        return false;
    }

    private void heard(Communication anEvent)
    {
        // Only the event's object id is passed, with no value attached.
        theOmaha.update(new Event(anEvent.getObjectId()));
    }

    @Test
    void eventSelectorBitsAndEnvironmentCardsChooseTheEvents() throws Exception
    {
        OmahaBusProbe.theValues.put(Identification.ModelName.getObjectId(), "Smart-UPS 3000");
        // bits 1, 24 and 25 set, on two units whose masks are merged
        Vector<String> masks = new Vector<>();
        masks.add("1000002");
        masks.add("2000000");
        OmahaBusProbe.theValues.put(Identification.EventSelector.getObjectId(), masks);
        heard(Communication.MonitoringStarted);

        Vector<IFlexEventDescriptor> events = flexEvents();
        assertTrue(holds(events, RunTimeExceededDescriptor.class));
        assertFalse(holds(events, TempOutOfRangeProbe1Descriptor.class));   // no probe card yet

        // The integrated environment card brings in probe 1 only.
        theOmaha.update(new Event(EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId()));
        events = flexEvents();
        assertTrue(holds(events, TempOutOfRangeProbe1Descriptor.class));
        assertFalse(holds(events, TempOutOfRangeProbe2Descriptor.class));   // probe 2 needs the full card

        theOmaha.update(new Event(EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId()));
        assertTrue(holds(flexEvents(), TempOutOfRangeProbe2Descriptor.class));
    }

    @Test
    void withoutSelectorTheModelNameChoosesTheEvents() throws Exception
    {
        // No model name is in theValues here at all.
        assertFalse(holds(flexEvents(), MinRedundancyLostDescriptor.class));   // unknown model: Smart-UPS list

        OmahaBusProbe.theValues.put(Identification.ModelName.getObjectId(), "Symmetra LX");
        assertTrue(holds(flexEvents(), MinRedundancyLostDescriptor.class));
        assertFalse(holds(flexEvents(), SinglePowerFailedDescriptor.class));

        OmahaBusProbe.theValues.put(Identification.ModelName.getObjectId(), "Redundant Smart-UPS");
        assertTrue(holds(flexEvents(), SinglePowerFailedDescriptor.class));
    }

    @Test
    void defaultsWaitUntilTheUpsCanBeRead() throws Exception
    {
        heard(Communication.CommunicationEstablished);   // no identification answered yet
        assertTrue(theUps.theSets.isEmpty());
        // The flag reads null, not false, while the defaults have not been written.
        assertNull(theOmaha.getFlag(OmahaComponent.kDefaultsSetFlag));

        OmahaBusProbe.theValues.put(Identification.ModelName.getObjectId(), "Smart-UPS 1500");
        OmahaBusProbe.theValues.put(Identification.EventSelector.getObjectId(), "1");
        // The resolved event makes the component try the defaults again, now that model and
        // selector can be read.
        heard(Communication.CannotCommunicateResolved);
        // Six is the number of default shutdown triggers that ResetToDefaultsTest lists.
        assertEquals(6, theUps.setsOn(ShutdownGroup.AddShutdownTrigger.getObjectId()).size());
        assertTrue(theOmaha.getFlag(OmahaComponent.kDefaultsSetFlag));
        assertNull(theOmaha.getFirmwareRevision());   // a missing revision does not stop the defaults
    }

    @Test
    void everyDescriptorIsNamedAndDescribedFromTheBundles() throws Exception
    {
        ResourceBundle groups = ResourceBundle.getBundle(OmahaComponent.kResourceBundleGroupNamesBasename);
        int checked = 0;
        // Both package spellings are scanned; each must exist as a directory on the class path, or
        // getResource gives null and the test fails.
        for (String pkg : new String[] {"com/meldevo/m11/components/omaha/flexeventdescriptors",
                "com/meldevo/m11/components/Omaha/FlexEventDescriptors"})
        {
            // Turning the URI into a File needs the classes unpacked in a directory, not inside a
            // jar.
            File dir = new File(getClass().getClassLoader().getResource(pkg).toURI());
            for (String file : dir.list())
            {
                Class<?> c = Class.forName(pkg.replace('/', '.') + "." + file.replace(".class", ""));
                // Every other class found here needs a no-argument constructor and must not be
                // abstract, or newInstance throws.
                if (!IFlexEventDescriptor.class.isAssignableFrom(c) || c.isInterface()) continue;
                IFlexEventDescriptor d = (IFlexEventDescriptor) c.getDeclaredConstructor().newInstance();
                assertFalse(d.getNameFormatter().format(null).isEmpty(), c.getName());
                // The description must also resolve for a non-default locale.
                assertFalse(d.getDescriptionFormatter().format(null, Locale.GERMANY).isEmpty(), c.getName());
                assertTrue(groups.containsKey(d.getGroup()), c.getName() + " group " + d.getGroup());
                checked++;
            }
        }
        // The floor keeps the test from passing when the scan finds few or no classes.
        assertTrue(checked > 60, "descriptors checked: " + checked);

        // An unknown event name throws with kFormattingError instead of giving an empty text.
        FormatterException missing = assertThrows(FormatterException.class,
            () -> new EventNameFormatter("NoSuchEvent").format(null));
        assertEquals(FormatterException.kFormattingError, missing.getReason());
    }
}
