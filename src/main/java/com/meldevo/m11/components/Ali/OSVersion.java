/*
 * Serves the JVM's os.version system property as a read-only value. The property is read once,
 * when the field is initialized, and both getValue forms return it unchanged. The constructor only
 * logs it in development builds. Writes always fail with InvalidValueException, and availability
 * is always reported as true.
 */
package com.meldevo.m11.components.Ali;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.debug.M11Debug;

public class OSVersion implements IDataObject {
	private final String kOSVersionProperty = "os.version";
	/**
	 * This is read when the object is built. If the property is absent, this value and every later
	 * getValue result are null.
	 */
	private String theOSVersion = System.getProperty(kOSVersionProperty);

	OSVersion(IDataSourceContainer theDataSourceContainer) {

		if (M11Debug.Development)
		{
			M11Debug.log("Retrieved OS Version via the Java System Properties: " + theOSVersion);
		}
	}

	@Override
	public Object getValue(ObjectId whichObject) throws CommunicationException {
		return theOSVersion;
	}
	
	/**
	 * element is ignored and the call delegates to getValue(id).
	 */
	public Object getValue(ObjectId id, Object element) throws CommunicationException
	{
		return getValue(id);
	}

	@Override
	public void setValue(ObjectId whichObject, Object newValue, SetResult theResult)
			throws InvalidValueException, CommunicationException {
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
