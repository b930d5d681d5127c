package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;

public class EventBusAggregator 
{

    // Members
    private M11SideEventBus theM11Side = null;
    private PSSideEventBus thePSSide = null;
    private EventAggregatorRuleManager theEventAggregatorRuleManager = null;

    // Construction
    public EventBusAggregator(EventAggregatorRuleManager theEventAggregatorRuleManager) 
    {
        this.theEventAggregatorRuleManager = theEventAggregatorRuleManager;
        // Create the 2 sides of the bus
        theM11Side = new M11SideEventBus(this.theEventAggregatorRuleManager);
        thePSSide = new PSSideEventBus();
        // Connect the 2 sides of the bus together
        theM11Side.setPSSide(thePSSide);
        thePSSide.setM11Side(theM11Side);
        // Connect the bus to the rule manager
        thePSSide.setEventAggregatorRuleManager(this.theEventAggregatorRuleManager);
        // Gives the rule manager the M11 side, through which produced events reach the M11
        // consumers.
        this.theEventAggregatorRuleManager.setM11Side(theM11Side);
    }

    /**
     * Returns the bus side facing the M11 Framework
     * 
     * @return an IEventProducer
     * @see com.meldevo.m11.arch.event.IEventProducer
     */
    public IEventProducer getM11SideEventProducer() 
    {
        return theM11Side;
    }

    /**
     * Returns the bus side facing the M11 Framework
     * 
     * @return an IEventConsumer
     * @see com.meldevo.m11.arch.event.IEventConsumer
     */
    public IEventConsumer getM11SideEventConsumer() 
    {
        return theM11Side;
    }

    /**
     * Returns the bus side facing the PS components
     * 
     * @return an IEventProducer
     * @see com.meldevo.m11.arch.event.IEventProducer
     */
    public IEventProducer getPSSideEventProducer() 
    {
        return thePSSide;
    }

    /**
     * Returns the bus side facing the PS components
     * 
     * @return an IEventConsumer
     * @see com.meldevo.m11.arch.event.IEventConsumer
     */
    public IEventConsumer getPSSideEventConsumer(PowerSourceComponent thePSComponent) 
    {
        // Each call makes a new adapter bound to the given component, so each power source gets
        // its own consumer over the shared PS side.
        return new PSEventConsumerAdapter(thePSSide, thePSComponent);
    }

    /**
     * Does nothing; the bus is fully wired by the constructor.
     */
    public void start() 
    {

    }

    public void setDataBusAggregator(DataBusAggregator theDataBusAggregator) 
    {
        theEventAggregatorRuleManager.setDataBusAggregator(theDataBusAggregator);
    }
}
