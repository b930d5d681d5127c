/*
 * Handles the AllComponentsStarted event by running the FlexEventGenerator's one-time events
 * against the data source held by the DataConsumerAdapter.
 */
package com.meldevo.m11.components.StdPowerSource;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;

public class AllComponentsStartedEventHandler implements IEventHandler {
	AllComponentsStartedEventHandler(FlexEventGenerator theFlexEventGenerator,
			DataConsumerAdapter theDataConsumerAdapter)
	{
		this.theFlexEventGenerator = theFlexEventGenerator;
		this.theDataConsumerAdapter = theDataConsumerAdapter;
		theTriggerObjectId = AllComponentsStarted.kOid;
	}	
	
	public void execute() {
		IDataSource theDataSource = theDataConsumerAdapter.getDataSource();
		// Does nothing if no data source has been set on the adapter yet.
		if (null != theDataSource && null != theFlexEventGenerator)
			theFlexEventGenerator.runOneTimeEvents(theDataSource);
	}

	public ObjectId getTriggerObjectId() {
		return theTriggerObjectId;
	}

	private FlexEventGenerator theFlexEventGenerator;
	private DataConsumerAdapter theDataConsumerAdapter;
	private ObjectId theTriggerObjectId;
}
