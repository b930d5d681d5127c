package com.meldevo.m11.components.StdPowerSource.EventRules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.NetCommunicationLost;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;

import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The older power source's communication rule, polled as its event generator polls it, with the UPS on battery. */
class CommunicationStatusRuleTest
{
    private final List<Event> theEvents = new CopyOnWriteArrayList<Event>();

    /** The last state posted for the event, or null if never posted. */
    private Boolean last(ObjectId anEvent)
    {
        Boolean theState = null;
        for (Event e : theEvents)
            if (anEvent.equals(e.getObjectId()))
                theState = Boolean.valueOf(e.isActive());
        return theState;
    }

    @Test
    void theLossEventsRaisedOnBatteryAreClearedWhenCommunicationReturns() throws Exception
    {
        // communication status 2 lost, 1 established, 0 the card cannot be read; output state 2 on battery
        int[] theStatus = {2};
        IDataSource theSource = (IDataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IDataSource.class}, (p, m, a) -> {
            if (theStatus[0] == 0)
                throw new CommunicationException(1);
            GetResult theResult = new GetResult();
            theResult.setValue(Integer.valueOf(a[0].equals(CommunicationStatus.kOid) ? theStatus[0] : 2));
            return theResult;
        });
        FlexEventGenerator theGenerator = new FlexEventGenerator(theSource, null);
        theGenerator.registerEventConsumer(new IEventConsumer()
        {
            public Enumeration getConsumedEvents() { return null; }
            public void registerEventProducer(IEventProducer aProducer) {}
            public void unRegisterEventProducer(IEventProducer aProducer) {}
            public void update(Event anEvent) { theEvents.add(anEvent); }
        });
        CommunicationStatusRule theRule = new CommunicationStatusRule(theSource, theGenerator);

        theRule.execute();
        theStatus[0] = 0;
        theRule.execute();
        assertEquals(Boolean.TRUE, last(CommunicationLostWhileOnBattery.kOid));
        assertEquals(Boolean.TRUE, last(CommunicationLost.kOid));
        assertEquals(Boolean.TRUE, last(NetCommunicationLost.kOid));

        theStatus[0] = 1;
        theRule.execute();
        assertEquals(Boolean.TRUE, last(CommunicationEstablished.kOid));
        assertEquals(Boolean.FALSE, last(CommunicationLostWhileOnBattery.kOid));
        assertEquals(Boolean.FALSE, last(CommunicationLost.kOid));
        assertEquals(Boolean.FALSE, last(NetCommunicationLost.kOid));
    }
}
