package com.meldevo.lib.microlink;

import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.lib.microlink.xml.IMicrolinkValue;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds a Blob snapshot of device values and a map from descriptor strings to Usage entries, and
 * reads single values out of the snapshot by descriptor. getSnapshotValue looks up the
 * descriptor's Usage and copies that offset and size from the Blob. getSerialNumber and
 * getModelName build strings this way for two fixed descriptors and return an empty string when no
 * value is found. The map and the snapshot come through setters, and the communication state is
 * stored as given.
 */
public class MicrolinkUpdate implements IMicrolinkUpdate
{
	private static final Logger theLogger = Logger.getLogger(MicrolinkUpdate.class);
	
	private Map<String, Usage> theUsagesMap;
	private Blob theValuesSnapshot;
	private int theCommState;
	
	/**
	 * Implement getSerialNumber
	 */
	@Override
	public String getSerialNumber()
	{
		String sn = "";
		char[] value = getSnapshotValue("2:4.9.40");
		if (value != null)
		{
			sn = new String(value);
		}
		return sn;
	}
	
	/**
	 * Implement getModelName
	 */
	@Override
	public String getModelName()
	{
		String model = "";
		char[] value = getSnapshotValue("2:4.9.44");
		if (value != null)
		{
			model = new String(value);
		}
		return model;
	}
	
	/**
	 * Implement getBlob
	 */
	@Override
	public Blob getBlob()
	{
		return theValuesSnapshot;
	}
	
	/**
	 * implement getUpdateValue
	 */
	@Override
	public IMicrolinkValue getUpdateValue(String theDescriptor) {
		IMicrolinkValue theUpdateValue = null;

		char[] theSnapshotValue = getSnapshotValue(theDescriptor);
		if (theSnapshotValue != null) {
		}

		return theUpdateValue;
	}

	/**
	 * Implement getSnapshotValue
	 */
	@Override
	public char[] getSnapshotValue(String theDescriptor)
	{
		Usage theUsage = null;
		// A map that has not been set is treated like a missing descriptor: null is returned and
		// the key is logged at debug level.
		if (theUsagesMap != null) {
			theUsage = theUsagesMap.get(theDescriptor);
		}

		char[] theSnapshotValue = null;
		// copy value to char array
		if (theUsage != null) {
			// The snapshot is not null-checked, so setValueSnapshot must run before any descriptor
			// present in the map is read.
			theSnapshotValue = theValuesSnapshot.copyDeviceDescriptorCharArray(
					theUsage.getOffset(), theUsage.getSize());
		}
		else if(theLogger.isDebugEnabled()) {
			theLogger.debug("null usage=" + theDescriptor);
		}
		return theSnapshotValue;
	}

	public void setValueSnapshot(Blob aValueSnapshot)   {
		theValuesSnapshot = aValueSnapshot;
	}

	public void setUsagesMap(Map<String, Usage> aUsagesMap) {
		theUsagesMap = aUsagesMap;
	}

	@Override
	public Set<String> getUsageMapKeys() {
		// Unlike getSnapshotValue, this method and getUsage need setUsagesMap to have been called
		// first.
		return theUsagesMap.keySet();
	}

	/**
	 * implement getCommState
	 */
	@Override
	public int getCommState() {
		return theCommState;
	}

	/**
	 * set CommState
	 */
	public void setCommState(int theCommState) {
		this.theCommState = theCommState;
	}

	@Override
	public Usage getUsage(String theDescriptor) {
		return theUsagesMap.get(theDescriptor);
	}
}
