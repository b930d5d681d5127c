/*
 * Setting any value restores environmental defaults. First, each temperature, humidity, contact
 * and environment-communication event is registered with the event logger; then eight rules are
 * added, each pairing a normal or in-range event with its fault or out-of-range partner. Both
 * steps write through the data source taken from the constructor's container, and reading returns
 * null.
 */
package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.components.omaha.IDataObject;
import com.meldevo.m11.components.omaha.IDataSourceContainer;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault4;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal4;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AddRule;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RuleObject;

public class ResetEnvironmentToDefaults   implements IDataObject {
	/**
	 * Supplied at construction. Each step asks it for the data source afresh rather than caching
	 * one.
	 */
	private IDataSourceContainer theDataSourceContainer = null;

	/**
	 * Package-private, so only classes in this package can create it.
	 */
	ResetEnvironmentToDefaults(IDataSourceContainer dsc) {
		theDataSourceContainer = dsc;
	}

	public Object getValue() throws CommunicationException {
		return null;
	}

	/**
	 * The value passed in is ignored. Each step catches and logs its own exceptions, and the result
	 * is marked successful only when both steps completed.
	 */
	public void setValue(Object value, SetResult result)
		throws InvalidValueException, CommunicationException {

		// Both steps are called into locals before being combined, so the notifier rules are still
		// added when logging fails. Writing the calls inline with && would skip the second call
		// after a false first.
		boolean loggingSet = enableLoggingForAllEnvironmentalEvents();
		boolean notifierSet = setNotifierEnvironmentalDefaults();

		// For example, logging true and notifier false gives setSuccessful(false).
		result.setSuccessful(loggingSet && notifierSet);
	}

	/**
	 * A new Availability(true) on each call, so the trigger is offered unconditionally.
	 */
	public IAvailability getAvailability() {
		return new Availability(true);
	}

	public IAllowedValues getAllowedValues() {
		return null;
	}

	public IFormatter getFormatter() {
		return null;
	}


	/**
	 * Registers each of the eighteen environmental events with the event logger, binding the
	 * event's identifier to the value zero. The first exception ends the loop of sets, so the
	 * later events stay unregistered and false is returned.
	 */
	private boolean enableLoggingForAllEnvironmentalEvents() {
		try {
			IDataSource ds = theDataSourceContainer.getDataSource();

			// All eighteen sets target this same logger identifier; only the bound event id
			// changes.
			ObjectId loggerObject = RegisterEventToLog.kOid;
			// One boxed zero is shared by every binding.
			Integer zero = new Integer(0);

			// The order is the two communication events, then the temperature and humidity probe
			// pairs, then contacts 1 to 4, each normal before fault. A failure partway leaves the
			// earlier registrations in place.
			ds.set(loggerObject, new VariableBinding(EnvironmentCommunicationEstablished.kOid, zero));
			ds.set(loggerObject, new VariableBinding(EnvironmentCommunicationLost.kOid, zero));
			ds.set(loggerObject, new VariableBinding(TempInRangeProbe1.kOid, zero));
	   		ds.set(loggerObject,new VariableBinding(TempOutOfRangeProbe1.kOid,zero));
	    	ds.set(loggerObject,new VariableBinding(TempInRangeProbe2.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(TempOutOfRangeProbe2.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(HumidityInRangeProbe1.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(HumidityOutOfRangeProbe1.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(HumidityInRangeProbe2.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(HumidityOutOfRangeProbe2.kOid,zero));
			ds.set(loggerObject,new VariableBinding(ContactNormal1.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(ContactFault1.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(ContactNormal2.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(ContactFault2.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(ContactNormal3.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(ContactFault3.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(ContactNormal4.kOid,zero));
    		ds.set(loggerObject,new VariableBinding(ContactFault4.kOid,zero));

			return true;
		}
		catch(Exception e ){
			// Catching Exception also covers runtime errors, such as a NullPointerException when
			// the container returns a null data source.
			DEBUG.Log("Omaha","[enableLogginForAllEnvironmentalEvents] "+e.toString());
			return false;
		}
	}

	/**
	 * Adds eight rules to AddRule.kOid, each a RuleObject built from a normal or in-range event
	 * and its fault or out-of-range partner. It returns true only when all eight sets finish.
	 */
	private boolean setNotifierEnvironmentalDefaults() {
		// This is fetched outside the try, so anything getDataSource throws escapes this method
		// and setValue instead of being logged and turned into false.
		IDataSource ds = theDataSourceContainer.getDataSource();

		try{

			RuleObject ro;

			// The rules run contacts 1 to 4, then temperature probes 1 and 2, then humidity probes
			// 1 and 2. An exception stops the remaining rules, and those already added stay.
			ro = new RuleObject(ContactNormal1.kOid,ContactFault1.kOid);
			ds.set(AddRule.kOid,ro);

			ro = new RuleObject(ContactNormal2.kOid,ContactFault2.kOid);
			ds.set(AddRule.kOid,ro);

			ro = new RuleObject(ContactNormal3.kOid,ContactFault3.kOid);
			ds.set(AddRule.kOid,ro);

			ro = new RuleObject(ContactNormal4.kOid,ContactFault4.kOid);
			ds.set(AddRule.kOid,ro);

			ro = new RuleObject(TempInRangeProbe1.kOid,TempOutOfRangeProbe1.kOid);
			ds.set(AddRule.kOid,ro);

			ro = new RuleObject(TempInRangeProbe2.kOid,TempOutOfRangeProbe2.kOid);
			ds.set(AddRule.kOid,ro);

			ro = new RuleObject(HumidityInRangeProbe1.kOid,HumidityOutOfRangeProbe1.kOid);
			ds.set(AddRule.kOid,ro);

			ro = new RuleObject(HumidityInRangeProbe2.kOid,HumidityOutOfRangeProbe2.kOid);
			ds.set(AddRule.kOid,ro);
			return true;
		}
		catch(Exception e ) {
			// The error is logged under the "Omaha" tag and mapped to false, which makes setValue
			// report failure.
			DEBUG.Log("Omaha","[setNofitierEnvironmentalDefaults] "+e.toString());
			return false;
		}
	}
}
