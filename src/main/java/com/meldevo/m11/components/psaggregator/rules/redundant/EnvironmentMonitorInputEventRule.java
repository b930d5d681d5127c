/*
 * Forwards environment monitor events from one power source straight to the manager, without
 * counting across sources as the other rules in this package do. The constructor builds three
 * lookups once: the ids handed out by getConsumedEvents, the map from each id to its message key,
 * and the set of ids sent as informational. update reads all three for each event. It adds the
 * event id from EnvironmentalEvents and the address of the reporting source, then dispatches one
 * DetailedEvent through theManager. Apart from these lookups, filled only in the constructor, the
 * rule keeps no state, so the order of updates does not affect it.
 */
package com.meldevo.m11.components.psaggregator.rules.redundant;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.psaggregator.IEventRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorRule;
import com.meldevo.m11.components.psaggregator.PSAggregatorUtils;
import com.meldevo.m11.components.psaggregator.VarArgFormatter;
import com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event input arrives through IEventRule.update, and output goes through theManager, inherited
 * from PSAggregatorRule; theState is never touched here.
 */
public class EnvironmentMonitorInputEventRule extends PSAggregatorRule implements IEventRule
{
	private static final Logger logger = LogManager.getLogger( EnvironmentMonitorInputEventRule.class );

	/**
	 * Gives the message key handed to VarArgFormatter for each consumed id. Being a Hashtable, it
	 * throws NullPointerException on a null key or value at put, and get returns null for an id
	 * with no entry. EnvironmentCommunicationEstablished and IntegratedEnvCommunicationEstablished
	 * share one key.
	 */
	private Map<ObjectId, String> oidToFlexEventMapping = new Hashtable<ObjectId, String>();
	/**
	 * Holds the same twenty ids as the map keys. An id added here but not to the map is dispatched
	 * with a null message key. One added to the map but not here is never delivered through
	 * getConsumedEvents.
	 */
	private List<ObjectId> supportedOids = new ArrayList<ObjectId>();
	/**
	 * Lists the Normal, InRange and CommunicationEstablished ids. Fault, OutOfRange, Lost and
	 * NoCommunication ids are left out, so they go out with the informational flag false.
	 */
	private java.util.Set<ObjectId> infoEvents;

	public EnvironmentMonitorInputEventRule()
	{
		// Twenty ids, one for each handled EnvironmentalEvents constant; getConsumedEvents yields
		// them in this order.
		supportedOids.add(EnvironmentalEvents.ContactFault1.getObjectId());
		supportedOids.add(EnvironmentalEvents.ContactFault2.getObjectId());
		supportedOids.add(EnvironmentalEvents.ContactFault3.getObjectId());
		supportedOids.add(EnvironmentalEvents.ContactFault4.getObjectId());
		supportedOids.add(EnvironmentalEvents.ContactNormal1.getObjectId());
		supportedOids.add(EnvironmentalEvents.ContactNormal2.getObjectId());
		supportedOids.add(EnvironmentalEvents.ContactNormal3.getObjectId());
		supportedOids.add(EnvironmentalEvents.ContactNormal4.getObjectId());
		supportedOids.add(EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId());
		supportedOids.add(EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId());
		supportedOids.add(EnvironmentalEvents.EnvironmentNoCommunicationSinceLastReboot.getObjectId());
		supportedOids.add(EnvironmentalEvents.HumidityInRangeProbe1.getObjectId());
		supportedOids.add(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId());
		supportedOids.add(EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId());
		supportedOids.add(EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId());
		supportedOids.add(EnvironmentalEvents.TempInRangeProbe1.getObjectId());
		supportedOids.add(EnvironmentalEvents.TempInRangeProbe2.getObjectId());
		supportedOids.add(EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId());
		supportedOids.add(EnvironmentalEvents.TempOutOfRangeProbe2.getObjectId());
		supportedOids.add(EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId());

		oidToFlexEventMapping.put(EnvironmentalEvents.ContactFault1.getObjectId(), "ContactFault1FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.ContactFault2.getObjectId(), "ContactFault2FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.ContactFault3.getObjectId(), "ContactFault3FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.ContactFault4.getObjectId(), "ContactFault4FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.ContactNormal1.getObjectId(), "ContactNormal1FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.ContactNormal2.getObjectId(), "ContactNormal2FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.ContactNormal3.getObjectId(), "ContactNormal3FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.ContactNormal4.getObjectId(), "ContactNormal4FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId(),
		                          "EnvironmentCommunicationEstablishedFlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.EnvironmentCommunicationLost.getObjectId(),
		                          "EnvironmentCommunicationLostFlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.EnvironmentNoCommunicationSinceLastReboot.getObjectId(),
		                          "EnvironmentNoCommunicationSinceLastRebootFlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.HumidityInRangeProbe1.getObjectId(),
		                          "HumidityInRangeProbe1FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.HumidityInRangeProbe2.getObjectId(),
		                          "HumidityInRangeProbe2FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.HumidityOutOfRangeProbe1.getObjectId(),
		                          "HumidityOutOfRangeProbe1FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.HumidityOutOfRangeProbe2.getObjectId(),
		                          "HumidityOutOfRangeProbe2FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.TempInRangeProbe1.getObjectId(), "TempInRangeProbe1FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.TempInRangeProbe2.getObjectId(), "TempInRangeProbe2FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.TempOutOfRangeProbe1.getObjectId(), "TempOutOfRangeProbe1FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.TempOutOfRangeProbe2.getObjectId(), "TempOutOfRangeProbe2FlexEvent");
		oidToFlexEventMapping.put(EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId(),
		                          "EnvironmentCommunicationEstablishedFlexEvent");

		// Set.of returns an unmodifiable set and throws IllegalArgumentException if two of these
		// calls give equal ids, so every constant listed must have a distinct object id.
		infoEvents = Set.of(
			EnvironmentalEvents.ContactNormal1.getObjectId(),
			EnvironmentalEvents.ContactNormal2.getObjectId(),
			EnvironmentalEvents.ContactNormal3.getObjectId(),
			EnvironmentalEvents.ContactNormal4.getObjectId(),
			EnvironmentalEvents.EnvironmentCommunicationEstablished.getObjectId(),
			EnvironmentalEvents.HumidityInRangeProbe1.getObjectId(),
			EnvironmentalEvents.HumidityInRangeProbe2.getObjectId(),
			EnvironmentalEvents.TempInRangeProbe1.getObjectId(),
			EnvironmentalEvents.TempInRangeProbe2.getObjectId(),
			EnvironmentalEvents.IntegratedEnvCommunicationEstablished.getObjectId());

	}

	// ***
	// *** Implementation of the IEventRule interface.
	// ***

	public Iterator<ObjectId> getConsumedEvents()
	{
		// Iterates the field itself rather than a copy; the list is filled only in the
		// constructor.
		return supportedOids.iterator();
	}

	// ***
	// *** Implementation of the EventRule abstract base class.
	// ***

	public void update(Event event, int psIndex)
	{
		logger.info("Passing on Environment event: " + event.getObjectId());
		// For example, ContactNormal1 gives true and ContactFault1 gives false, and this value
		// becomes the fourth argument of the DetailedEvent.
		boolean isInformational = infoEvents.contains(event.getObjectId());

		// Get the integer event id from the flex event list.
		Optional envEvent = EnvironmentalEvents.findByObjectId(event.getObjectId());
		// The fallback is used when no EnvironmentalEvents constant matches the object id; a match
		// replaces it with that constant's getEventId value.
		String localEventId = "100";
		if (envEvent.isPresent()) {
			EnvironmentalEvents tmp = (EnvironmentalEvents)envEvent.get();
			localEventId = tmp.getEventId();
		}

		// dispatchEvent is declared in the base class, PSAggregatorRule
		theManager.dispatchEvent(new DetailedEvent(event.getObjectId(),
                                                   event.isActive(),
                                                   new VarArgFormatter(
							                                                     oidToFlexEventMapping.get(event.getObjectId()),
                                                                                             PSAggregatorUtils.getAddress( psIndex, theManager ) ),
						 isInformational, localEventId));
	}
}
