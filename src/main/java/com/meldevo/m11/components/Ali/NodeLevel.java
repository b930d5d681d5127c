/*
 * Exposes one integer as a read-only data object. The constructor reads it once from permanent
 * storage, using a fixed key and the component ID from getComponentID. If the read throws,
 * including a failed cast to Integer, the stack trace is printed, a critical message is logged and
 * the starting value of 1 stays. Both getValue forms return that cached value whatever object ID
 * is passed.
 */
package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;

public class NodeLevel implements IDataObject {
	private IDataSourceContainer theDataSourceContainer;
	private final String kNodeLevelIdentifier = "NodeLevel";
	private IPermanentStorage thePermanentStorage;
	/**
	 * This starting value is replaced only when the storage read and cast both succeed.
	 */
	private Integer theNodeLevel = new Integer(1); // default to 1
	
	NodeLevel(IDataSourceContainer theDataSourceContainer, IPermanentStorage thePermanentStorage)
	{
		this.theDataSourceContainer = theDataSourceContainer;
		this.thePermanentStorage = thePermanentStorage;
		// we have our permanent storage, let's try to read the node level in
		try{
			// getComponentID is called from inside the constructor, so it must not rely on
			// instance state that is set later.
			theNodeLevel = (Integer)thePermanentStorage.readData(getComponentID(), kNodeLevelIdentifier);
		}catch(Exception e)
		{
			e.printStackTrace();
			M11Debug.log(M11Debug.kSeverityCritical,
					"Node Level was not found - using default.");
		}
	}

	@Override
	public Object getValue(ObjectId whichObject) throws CommunicationException {
		return theNodeLevel;
	}
	
	/**
	 * The element argument is ignored and the call delegates to the single-argument form.
	 */
	public Object getValue(ObjectId id, Object element) throws CommunicationException
	{
		return getValue(id);
	}
	
	public ComponentID getComponentID()
	{
		return new ComponentID("Ali");
	}

	@Override
	public void setValue(ObjectId whichObject, Object newValue, SetResult theResult)
			throws InvalidValueException, CommunicationException {
		// Writes are never accepted; every call throws, whatever the new value.
		throw new InvalidValueException();		
	}

	@Override
	public IAvailability getAvailability(ObjectId whichObject) {
		return new Availability(true);
	}

	@Override
	public IAllowedValues getAllowedValues(ObjectId whichObject) {
		return null;
	}

	@Override
	public IFormatter getFormatter(ObjectId whichObject) {
		return null;
	}
}
