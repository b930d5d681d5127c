/*
 * Turns the power source's numeric output state into a series of utility line status events,
 * posting each change only once. Each execute call reads the output state from the data source and
 * maps it to an event id. When that id differs from the last one posted, it sends a clear for the
 * old id, then the new active event, and remembers the new id. Two pieces of state carry over
 * between calls: the last event posted and the event that was current when a self test began.
 * Leaving an overload goes through its own OverloadSolved step, and output state 5 counts only
 * when the bypass is not in state 3 or 4.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerOff;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SelfTest;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.TurnOffUpsStarting;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.output.OutputState;

/**
 * Control rule for 'Utility line status' events.
 * 
 * 
 */
public class UtilityLineStatusRule implements IEventRule
{
    /**
     * Resource bundle keys handed to EventMessageFormatter, one for each event this rule can post;
     * a key missing from the bundle makes ResourceBundle.getString throw when the event is later
     * formatted.
     */
    private static final String kOnlineMsg = "PowerRestoredFlexEvent";
    private static final String kOnBatteryMsg = "PowerFailedFlexEvent";
    private static final String kSelfTestMsg = "SelfTestFlexEvent";
    private static final String kSmartBoostMsg = "SmartBoostEnabledFlexEvent";
    private static final String kSmartTrimMsg = "SmartTrimEnabledFlexEvent";
    private static final String kOverloadMsg = "OverloadFlexEvent";
    private static final String kOverloadSolvedMsg = "OverloadSolvedFlexEvent";
    private static final String kPowerOffMsg = "PowerOffFlexEvent";
    protected IDataSource          theDataSource;
    protected FlexEventGenerator   theFlexEventGenerator;
    /**
     * Id of the event most recently posted as active. Because it starts at PowerRestored, a first
     * reading of state 1 posts nothing, while any other mapped state first posts a clear of
     * PowerRestored and then its own event.
     */
    private ObjectId                theLastEvent;
    /**
     * Event that was current when the latest self test (state 8) began; it is read only when
     * leaving SelfTest, to decide whether a return to PowerRestored is announced.
     */
    private ObjectId                thePreTestEvent;
    
    /**
     * Creates and initializes a new instance
     * 
     * @param dataSource
     *                the data source from which values are obtained
     * @param generator
     *                generator to which the events are posted
     */
    public UtilityLineStatusRule(IDataSource dataSource, FlexEventGenerator generator)
    {
        super();
        theDataSource = dataSource;
        theFlexEventGenerator = generator;
        theLastEvent = PowerRestored.kOid;
        thePreTestEvent = theLastEvent;
    }
    
    /**
     * @see com.meldevo.m11.components.StdPowerSource.IEventRule#execute()
     */
    public void execute()
    {
        String eventMsg = null;
        ObjectId evtOID = null;
        ObjectId overloadSolvedOID = null;
        try
        {
            // A value that is not an Integer, including null, makes this call do nothing; any
            // exception thrown while reading is caught and logged at the end of execute.
            Object value = theDataSource.get(OutputState.kOid).getValue();
            if (value instanceof Integer)
            {
                Integer outputStateEnum = (Integer)value;

                // if overload, any event executed will generate a OverloadSolved event
                if (theLastEvent.equals(Overload.kOid) && 
                        outputStateEnum.intValue() != 7)
                {
                    // Leaving an overload (any state other than 7) is handled on its own. This
                    // call posts only the clear of Overload and the OverloadSolved event, and the
                    // new state is not mapped until the next call. For example, going from 7 to 2
                    // posts OverloadSolved now and PowerFailed on the following execute.
                    eventMsg = kOverloadSolvedMsg;
                    overloadSolvedOID = OverloadSolved.kOid;
                    
                   if (overloadSolvedOID != null && !theLastEvent.equals(overloadSolvedOID)) 
                   {
                       // send the clearing event to event manager
                       Event evt = new Event(theLastEvent, false);

                       theFlexEventGenerator.postEvent(evt);
                       // send the overloadSolved event to event manager
                       evt = new Event(overloadSolvedOID, true,
                                       new EventMessageFormatter(eventMsg));

                       theFlexEventGenerator.postEvent(evt);
                       // The last event is reset to PowerRestored, not OverloadSolved, so the next
                       // call compares the new output state against PowerRestored; a state of 1
                       // then posts nothing further.
                       theLastEvent = PowerRestored.kOid;
                       
                   }
 
                }
                else
                {
                    // Output state codes handled: 1 online, 2 on battery, 3 smart boost, 5 off, 6
                    // smart trim, 7 overload, 8 self test, the same numbers OutputStateFormatter
                    // uses for its labels. Any other value, such as 4, leaves evtOID null and
                    // nothing is posted.
                    switch (outputStateEnum.intValue())
                    {
                    case 1:
                        evtOID = PowerRestored.kOid;
                        eventMsg = kOnlineMsg;
                        break;
                    case 2:
                        evtOID = PowerFailed.kOid;
                        eventMsg = kOnBatteryMsg;
                        break;
                    case 7:
                        evtOID = Overload.kOid;
                        eventMsg = kOverloadMsg;
                        break;
                    case 5:
                        // State 5 yields PowerOff only when the bypass is not in state 3 or 4;
                        // while bypassed, evtOID stays null and the current event is kept.
                        if (!isBypassState())
                        {
                            evtOID = PowerOff.kOid;
                            eventMsg = kPowerOffMsg;
                        }
                        break;
                    case 3:
                        evtOID = SmartBoostEnabled.kOid;
                        eventMsg = kSmartBoostMsg;
                        break;
                    case 6:
                        evtOID = SmartTrimEnabled.kOid;
                        eventMsg = kSmartTrimMsg;
                        break;
                    case 8:
                        evtOID = SelfTest.kOid;
                        eventMsg = kSelfTestMsg;
                        // thePreTestEvent is captured only on entering self test, so repeated
                        // state 8 readings keep the event from before the test. For example,
                        // PowerRestored, then SelfTest, then SelfTest still remembers
                        // PowerRestored.
                        if (!theLastEvent.equals(evtOID))
                        {
                            // save the event we are coming from if not in a selftest
                            thePreTestEvent = theLastEvent;
                        }
                        break;
                    default:
                        evtOID = null;
                        eventMsg = null;
                        break;
                    }
                    // Nothing is posted when the state maps to the event already active, so a
                    // steady state produces its event only once.
                    if (evtOID != null && !theLastEvent.equals(evtOID))
                    {
                        // send the previous event clear to event manager
                        Event evt = new Event(theLastEvent, false);

                        // The previous event is cleared before the new one is raised, and this
                        // happens even when the new event is suppressed below.
                        theFlexEventGenerator.postEvent(evt);

                        // test specifically for transistion from a true power
                        // restore to self test
                        if (!theLastEvent.equals(SelfTest.kOid)
                                || !thePreTestEvent.equals(PowerRestored.kOid)
                                || !evtOID.equals(PowerRestored.kOid))
                        {
                            // send the new event to event manager
                            evt = new Event(evtOID, true,
                                       new EventMessageFormatter(eventMsg));

                            // The new event is skipped only for the move from SelfTest to
                            // PowerRestored when the test started from PowerRestored. In that case
                            // the clear of SelfTest goes out alone, yet theLastEvent still becomes
                            // PowerRestored. If the test started from another event, such as
                            // PowerFailed, PowerRestored is announced.
                            theFlexEventGenerator.postEvent(evt);
                        }
                        theLastEvent = evtOID;
                        if (evtOID.equals(PowerOff.kOid))
                        {
                            // upon PowerOff event, generate turn-off-ups-starting event
                            evt = new Event(TurnOffUpsStarting.kOid,false);
                            // TurnOffUpsStarting is posted with the false flag, the same form used
                            // for clears, only on the call where PowerOff becomes the last event;
                            // a repeated state 5 does not repeat it.
                            theFlexEventGenerator.postEvent(evt);
                        }
                    }
                    

                }
            }
        }
        catch (Exception e)
        {
            // Bad value.
            DEBUG.Log("StdPowerSource", e.toString());
        }
    }
    
    /**
     * Returns true when BypassState reads 3 or 4. A null value, any other number, or any
     * exception, including a non-Integer value failing the cast, gives false, which lets state 5
     * raise PowerOff.
     */
    private boolean isBypassState()
    {
        boolean isOutOfService = false;
        try
        {
            Integer bypassState = (Integer)theDataSource.get(BypassState.kOid).getValue();
            if (bypassState != null)
            {
                switch (bypassState.intValue())
                {
                case 3:
                    isOutOfService = true;
                    break;
                case 4:
                    isOutOfService = true;
                    break;            
                default:
                    break;
                }
            }
        }
        catch (Exception eX)
        {
            // Ignore.
        }
        return isOutOfService;
    }
}
