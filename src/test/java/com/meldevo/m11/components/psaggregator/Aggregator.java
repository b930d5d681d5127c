package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.internalevents.powersource.OperationalEvents;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The aggregator of one mode, wired as PSAggregator.init wires it (rule manager, data bus
 * aggregator, event bus aggregator), with what it sends to the M11 side recorded. Its classes
 * join the build with the services they use; until then available() is false and the tests skip.
 */
class Aggregator implements IEventConsumer
{
    static final String kPackage = "com.meldevo.m11.components.psaggregator.";
    static final String kBundles = kPackage + "i18n.PSAggregator";

    final Object theRules;
    final AggregatorState theState;
    final Object theData;
    final List<Event> theSent = new ArrayList<>();

    static boolean available()
    {
        try {
            Class.forName(kPackage + "EventAggregatorRuleManager");
            Class.forName("com.meldevo.pcns.ServiceManager");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    static Object services() throws Exception
    {
        return Class.forName("com.meldevo.pcns.ServiceManager").getMethod("getInstance").invoke(null);
    }

    /** mode: Parallel, Redundant or Advanced, as the rule manager classes are named. */
    Aggregator(String aMode, int aUnits) throws Exception
    {
        // The bundle is set on the PSAggregator class before any rule manager is built, so event
        // texts use the bundle of this mode. Parallel has a bundle of its own; Redundant and
        // Advanced share the Multiple bundle.
        call(Class.forName(kPackage + "PSAggregator"), "setResourceBundleName", kBundles + (aMode.equals("Parallel") ? "Parallel" : "Multiple"));
        theRules = make("EventAggregatorRuleManager" + aMode, services());
        // This state belongs to the rule manager and is handed to the data rule manager on the
        // next line. Units set up on it, and the units the load needs, count for events and data
        // alike.
        theState = (AggregatorState) call(theRules, "getTheAggregatorState");
        theData = make("DataBusAggregator", make("DataAggregatorRuleManager" + aMode, theState, services()));
        Object events = make("EventBusAggregator", theRules);
        call(events, "setDataBusAggregator", theData);
        ((IEventProducer) call(events, "getM11SideEventProducer")).registerEventConsumer(this);
        for (int i = 0; i < aUnits; i++) {
            theState.initialisePS(i);
            // Each unit is initialised and then reported as communicating, so later events are
            // aggregated over units in contact.
            send(i, Communication.CommunicationEstablished.getObjectId(), true);
        }
        // The events caused by establishing communication are dropped, so count and text see only
        // what a test sends.
        theSent.clear();
    }

    /** One event from UPS aPS, followed by the end of its packet, on which the firing rules run. */
    void send(int aPS, ObjectId anId, boolean isActive) throws Exception
    {
        call(theRules, "aggregateEvent", new Event(anId, isActive), aPS);
        call(theRules, "aggregateEvent", new Event(OperationalEvents.FlexRulesCompleteOnPacket.getObjectId()), aPS);
    }

    int count(ObjectId anId, boolean isActive)
    {
        int n = 0;
        for (Event e : theSent)
            if (e.getObjectId().equals(anId) && e.isActive() == isActive) n++;
        return n;
    }

    /** The text of the active event, as the event log formats it. */
    String text(ObjectId anId) throws Exception
    {
        for (Event e : theSent)
            if (e.getObjectId().equals(anId) && e.isActive()) return e.getFormatter().format(e, Locale.ENGLISH);
        // Null when no active event with this id was sent.
        return null;
    }

    /** The M11 side of the data bus aggregator, over the given power-source side sources. */
    IDataSource data(IDataSource... aSources) throws Exception
    {
        Object bus = call(theData, "getPSSideDataBus");
        for (IDataSource source : aSources) call(bus, "registerDataSource", source);
        return (IDataSource) call(theData, "getM11SideDataSource");
    }

    public void update(Event anEvent) { theSent.add(anEvent); }
    /**
     * An empty enumeration: this consumer asks for no particular events.
     */
    public Enumeration<ObjectId> getConsumedEvents() { return new Vector<ObjectId>().elements(); }
    public void registerEventProducer(IEventProducer aProducer) { }
    public void unRegisterEventProducer(IEventProducer aProducer) { }

    static Object make(String aClass, Object... anArgs) throws Exception
    {
        for (Constructor<?> c : Class.forName(kPackage + aClass).getConstructors())
            if (fits(c.getParameterTypes(), anArgs)) return c.newInstance(anArgs);
        throw new NoSuchMethodException(aClass);
    }

    static Object call(Object aTarget, String aMethod, Object... anArgs) throws Exception
    {
        // A Class target selects its static methods, and invoke ignores the target for those.
        Class<?> type = aTarget instanceof Class ? (Class<?>) aTarget : aTarget.getClass();
        for (Method m : type.getMethods())
            if (m.getName().equals(aMethod) && fits(m.getParameterTypes(), anArgs)) return m.invoke(aTarget, anArgs);
        throw new NoSuchMethodException(aMethod);
    }

    private static boolean fits(Class<?>[] aTypes, Object[] anArgs)
    {
        // The arity must match exactly, so a varargs method fits only when an array is passed in
        // the last place.
        if (aTypes.length != anArgs.length) return false;
        for (int i = 0; i < aTypes.length; i++) {
            // Only int is matched through boxing. Any other primitive parameter never fits a
            // non-null argument, while a null argument fits any parameter.
            Class<?> t = aTypes[i] == int.class ? Integer.class : aTypes[i];
            if (anArgs[i] != null && !t.isInstance(anArgs[i])) return false;
        }
        return true;
    }
}
