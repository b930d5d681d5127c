package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.components.Shutdowner.Formatters.ShutdownStartingFormatter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;

/**
 * <p>
 * Allows clients to push Events at an event consumer.
 * </p>
 */
public class M11EventGenerator implements IEventGenerator
{
	//--------------------------------------------------------------------------
	// Private Member Variables
	//--------------------------------------------------------------------------
	/**
	 * The event consumer that the Events are published to.
	 */
	private IEventConsumer theEventConsumer;

	/**
	 * We need to know about the external ResourceBundle in order to create 
	 * Shutdowner Event Formatters.
	 */
	private static final String kShutdownResourceBundle =
		"com.meldevo.m11.components.Shutdowner.I18N.ShutdownFormatters";
	
	
	//==========================================================================
	/**
	 * Initialize ourself.
	 * <p>
	 * Place our constructor arguments into private member variables.
	 * 
	 * @param aEventConsumer The consumer that the Events are published to.
	 */
	//==========================================================================
	public M11EventGenerator(IEventConsumer aEventConsumer) 
	throws DataModelException
	{
		// Kept as given; a null consumer is only found when an event is published.
		theEventConsumer = aEventConsumer;

	}
	
	//==========================================================================
	/**
	 * Each Event knows how to write itself to the EventLog.  In order to force
	 * an Event to write itself to the EventLog, the Event instance must be published
	 * to the event consumer.  Use this method to do just that.
	 */
	//==========================================================================
	public void logShutdownSequenceStarting() 
		throws DataModelException
	{			
		if ( M11Debug.Development )
		{
			M11Debug.log ( "M11EventGenerator:  logShutdownSequenceStarting()" );
		}
		
		// The formatter is built per call from the shutdown resource bundle, so a bundle error
		// surfaces here each time.
		ShutdownStartingFormatter lShutdownStartingFormatter = 
			new ShutdownStartingFormatter ( kShutdownResourceBundle );
		
		// Create the ShutdownStarting event, passing in the formatter to configure it.
		Event lEvent = new Event ( ShutdownStarting.kOid, lShutdownStartingFormatter );
			
		// Publish the Event to the event consumer.
		theEventConsumer.update ( lEvent );
	}
}
