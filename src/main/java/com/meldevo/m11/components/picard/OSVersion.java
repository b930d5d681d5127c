/*
 * Exposes the host's Java "os.version" system property as a read-only data object. The value is
 * read once when the object is created and returned unchanged by both getValue overloads; writes
 * are rejected, availability is always true, and there are no allowed values or formatter.
 */
package com.meldevo.m11.components.picard;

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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * IDataObject for Operating System Version
 * This Data Object provides the JAVA Operating System Version
 */
public class OSVersion implements IDataObject
{
	private static Logger logger = LogManager.getLogger(OSVersion.class);
	private final String kOSVersionProperty = "os.version";
	private final String kOSVersion = "OSVersion";
	private IPermanentStorage theStorage;
	private ComponentID theComponentID;
	/**
	 * Read during instance initialization, before the constructor body runs, so the debug line in
	 * the constructor already sees the value. It can be null if the property is absent.
	 */
	private String theOSVersion = System.getProperty(kOSVersionProperty);

	
	OSVersion(IPermanentStorage persistStorage, ComponentID compid) 
	{
		logger.debug("Retrieved OS Version via the Java System Properties: "+theOSVersion);
	}
	
	@Override
	public Object getValue(ObjectId oid) throws CommunicationException
	{
		return theOSVersion;
	}

	@Override
	public Object getValue(ObjectId oid, Object val) throws CommunicationException
	{
		return getValue(oid);
	}

	@Override
	public void setValue(ObjectId oid, Object val, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Every write fails with InvalidValueException, whatever the id or value, so callers
		// cannot change the reported version.
		throw new InvalidValueException();
	}

	@Override
	public IAvailability getAvailability(ObjectId oid)
	{
		return new Availability(true);
	}

	@Override
	public IAllowedValues getAllowedValues(ObjectId oid)
	{
		return null;
	}

	@Override
	public IFormatter getFormatter(ObjectId oid)
	{
		return null;
	}

}
