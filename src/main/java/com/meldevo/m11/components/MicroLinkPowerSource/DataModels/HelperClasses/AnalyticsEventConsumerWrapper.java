package com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.util.analytics.AnalyticsService;

import java.util.Enumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decorator that forwards all consumer calls to the wrapped consumer and also passes each event to
 * analytics when CEIP is enabled.
 */
public class AnalyticsEventConsumerWrapper implements IEventConsumer
{
    private final static Logger theLogger = LogManager.getLogger(AnalyticsEventConsumerWrapper.class);
    private IEventConsumer theEventConsumer;
    private IPCBESettings pcbeSystem;
    
    /**
     * Constructor for the AnalyticsEventConsumerWrapper class
     * @param theEventConsumer Object implementing the IEventConsumer interface.
     */
    public AnalyticsEventConsumerWrapper(IEventConsumer theEventConsumer)
    {
        this.theEventConsumer = theEventConsumer;
    }
    
    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.event.IEventConsumer#registerEventProducer(com.meldevo.m11.arch.event.IEventProducer)
     */
    @Override
    public void registerEventProducer(IEventProducer eventProducer) throws RegistrationException
    {
        theEventConsumer.registerEventProducer(eventProducer);
    }
    
    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.event.IEventConsumer#unRegisterEventProducer(com.meldevo.m11.arch.event.IEventProducer)
     */
    @Override
    public void unRegisterEventProducer(IEventProducer eventProducer) throws RegistrationException
    {
        theEventConsumer.unRegisterEventProducer(eventProducer);
    }
    
    /* (non-Javadoc)
     * @see com.meldevo.m11.arch.event.IEventConsumer#getConsumedEvents()
     */
    @Override
    public Enumeration getConsumedEvents()
    {
        return theEventConsumer.getConsumedEvents();
    }
    
    /**
     * This is the method called by the event producer to pass on the event.
     * The concerned object will then handle this event.
     */
    @Override
    public void update(Event event) 
    {
        // if CEIP enabled send event to Countly
        
        if(null == pcbeSystem)
        {
            pcbeSystem = DataModelRegistry.getDataModel(IPCBESettings.class);
        }
        
        // CEIP is checked on every event, so turning it off takes effect at once.
        if( null != pcbeSystem && pcbeSystem.isCEIPEnabled())
        {
            theLogger.debug("Sending Event to AnalyticsService to check if should be sent to Countly");
            AnalyticsService.getInstance().sendM11Event(event);
        }

        // The wrapped consumer always gets the event, whatever the CEIP setting and whatever
        // happened with the analytics call.
        theEventConsumer.update(event);
    }
}
