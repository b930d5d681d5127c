/*
 * Forwards environment-monitor events (contact, communication, humidity and temperature probe)
 * from a power source to the aggregator's manager as advanced group events, and records nothing in
 * the shared aggregator state. The constructor fills three lookups keyed by ObjectId: the list
 * handed out by getConsumedEvents, the flex message name for each event, and the set of events
 * flagged as informational. update reads all three, plus theState's aggregator index and group
 * name, and tags the outgoing event with the address derived from psIndex.
 */
package com.meldevo.m11.components.psaggregator.rules.advanced;

import static com.meldevo.m11.ds.events.flexevents.EnvironmentalEvents.*;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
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

public class EnvironmentMonitorInputEventRule extends PSAggregatorRule implements IEventRule{
	
	private static final Logger logger = LogManager.getLogger(EnvironmentMonitorInputEventRule.class);


	/**
	 * Twenty ObjectIds this rule subscribes to. Each one also needs an entry in
	 * oidToFlexEventMapping, or update builds its formatter from a null message name.
	 */
	private List<ObjectId> supportedOids;
	/**
	 * Flex message name for each consumed ObjectId, read in update to build the VarArgFormatter. A
	 * Hashtable rejects null keys and values, so every put here needs a non-null ObjectId.
	 */
	private Map<ObjectId, String> oidToFlexEventMapping;
	/**
	 * Events marked informational on dispatch: the normal, communication-established and in-range
	 * variants. Fault, lost and out-of-range events are absent, so they go out with info false.
	 */
	private Set<ObjectId> infoEvents;
	
	public EnvironmentMonitorInputEventRule() {
		oidToFlexEventMapping = new Hashtable<>();
		supportedOids = new ArrayList<>();
		supportedOids.add(ContactFault1.getObjectId());
		supportedOids.add(ContactFault2.getObjectId());
		supportedOids.add(ContactFault3.getObjectId());
		supportedOids.add(ContactFault4.getObjectId());
		supportedOids.add(ContactNormal1.getObjectId());
		supportedOids.add(ContactNormal2.getObjectId());
		supportedOids.add(ContactNormal3.getObjectId());
		supportedOids.add(ContactNormal4.getObjectId());
		supportedOids.add(EnvironmentCommunicationEstablished.getObjectId());
		supportedOids.add(EnvironmentCommunicationLost.getObjectId());
		supportedOids.add(EnvironmentNoCommunicationSinceLastReboot.getObjectId());
		supportedOids.add(HumidityInRangeProbe1.getObjectId());
		supportedOids.add(HumidityInRangeProbe2.getObjectId());
		supportedOids.add(HumidityOutOfRangeProbe1.getObjectId());
		supportedOids.add(HumidityOutOfRangeProbe2.getObjectId());
		supportedOids.add(TempInRangeProbe1.getObjectId());
		supportedOids.add(TempInRangeProbe2.getObjectId());
		supportedOids.add(TempOutOfRangeProbe1.getObjectId());
		supportedOids.add(TempOutOfRangeProbe2.getObjectId());
		supportedOids.add(IntegratedEnvCommunicationEstablished.getObjectId());
		
		oidToFlexEventMapping.put(ContactFault1.getObjectId(), "ContactFault1FlexEvent");
		oidToFlexEventMapping.put(ContactFault2.getObjectId(), "ContactFault2FlexEvent");
		oidToFlexEventMapping.put(ContactFault3.getObjectId(), "ContactFault3FlexEvent");
		oidToFlexEventMapping.put(ContactFault4.getObjectId(), "ContactFault4FlexEvent");
		oidToFlexEventMapping.put(ContactNormal1.getObjectId(), "ContactNormal1FlexEvent");
		oidToFlexEventMapping.put(ContactNormal2.getObjectId(), "ContactNormal2FlexEvent");
		oidToFlexEventMapping.put(ContactNormal3.getObjectId(), "ContactNormal3FlexEvent");
		oidToFlexEventMapping.put(ContactNormal4.getObjectId(), "ContactNormal4FlexEvent");
		oidToFlexEventMapping.put(EnvironmentCommunicationEstablished.getObjectId(), "EnvironmentCommunicationEstablishedFlexEvent");
		oidToFlexEventMapping.put(EnvironmentCommunicationLost.getObjectId(), "EnvironmentCommunicationLostFlexEvent");
		oidToFlexEventMapping.put(EnvironmentNoCommunicationSinceLastReboot.getObjectId(), "EnvironmentNoCommunicationSinceLastRebootFlexEvent");
		oidToFlexEventMapping.put(HumidityInRangeProbe1.getObjectId(), "HumidityInRangeProbe1FlexEvent");
		oidToFlexEventMapping.put(HumidityInRangeProbe2.getObjectId(), "HumidityInRangeProbe2FlexEvent");
		oidToFlexEventMapping.put(HumidityOutOfRangeProbe1.getObjectId(), "HumidityOutOfRangeProbe1FlexEvent");
		oidToFlexEventMapping.put(HumidityOutOfRangeProbe2.getObjectId(), "HumidityOutOfRangeProbe2FlexEvent");
		oidToFlexEventMapping.put(TempInRangeProbe1.getObjectId(), "TempInRangeProbe1FlexEvent");
		oidToFlexEventMapping.put(TempInRangeProbe2.getObjectId(), "TempInRangeProbe2FlexEvent");
		oidToFlexEventMapping.put(TempOutOfRangeProbe1.getObjectId(), "TempOutOfRangeProbe1FlexEvent");
		oidToFlexEventMapping.put(TempOutOfRangeProbe2.getObjectId(), "TempOutOfRangeProbe2FlexEvent");
		// The integrated environment's communication-established event uses the same flex message
		// name as the regular one, so both are formatted with the same message name.
		oidToFlexEventMapping.put(IntegratedEnvCommunicationEstablished.getObjectId(), "EnvironmentCommunicationEstablishedFlexEvent");
		
	    // Set.of builds an immutable set and throws IllegalArgumentException if two of these
	    // ObjectIds are equal, so the entries must stay distinct.
	    infoEvents = Set.of(ContactNormal1.getObjectId(),
    			ContactNormal2.getObjectId(),
    			ContactNormal3.getObjectId(),
    			ContactNormal4.getObjectId(),
    			EnvironmentCommunicationEstablished.getObjectId(),
    			IntegratedEnvCommunicationEstablished.getObjectId(),
    			HumidityInRangeProbe1.getObjectId(),
    			HumidityInRangeProbe2.getObjectId(),
				TempInRangeProbe1.getObjectId(),
    			TempInRangeProbe2.getObjectId());
	    
	}
	
	
	@Override
	public Iterator<ObjectId> getConsumedEvents() {
		
		// Iterates the field's own list, so the caller walks all 20 ObjectIds in the order they
		// were added.
		return supportedOids.iterator();
	}
	
	@Override
	public void update(Event event, int psIndex) {

	    logger.info("Passing on Environment event: " + event.getObjectId());
	    // The info flag comes only from membership in infoEvents, whether the incoming event is
	    // active or inactive.
	    boolean info = infoEvents.contains(event.getObjectId());
	    //get event ID
	    Optional<EnvironmentalEvents> matchingEvent = EnvironmentalEvents.findByObjectId(event.getObjectId());
	    // Fallback event ID used when findByObjectId finds no EnvironmentalEvents constant for
	    // this ObjectId; otherwise the constant's own ID replaces it.
	    String eventID = "100";
	    if (matchingEvent.isPresent())
		eventID = matchingEvent.get().getEventId(); 
	    
		// The dispatched event keeps the incoming ObjectId and active flag unchanged, and its
		// formatter pairs the flex message name with the address PSAggregatorUtils derives from
		// psIndex. For example, a ContactFault1 event from source 3 goes out as
		// ContactFault1FlexEvent with source 3's address and info false.
		theManager.dispatchEvent(new AdvancedGroupEvent(event.getObjectId(), event.isActive(),
				new VarArgFormatter (oidToFlexEventMapping.get(event.getObjectId()), PSAggregatorUtils.getAddress(psIndex, theManager)),
				theState.getAggregatorIdx(), theState.getAdvancedGroupName(), info, eventID));

	}


}
