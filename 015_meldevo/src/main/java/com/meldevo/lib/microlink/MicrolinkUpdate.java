package com.meldevo.lib.microlink;

import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.lib.microlink.xml.IMicrolinkValue;

import java.util.Map;
import java.util.Set;

/**
 * MicrolinkUpdate holds a snapshot of the usage values received from
 * the microlink UPS together with the usages map and the comm state.
 */
public class MicrolinkUpdate implements IMicrolinkUpdate {
	private static final org.apache.log4j.Logger theLogger = org.apache.log4j.Logger
			.getLogger(MicrolinkUpdate.class);

	//
	// the current usageValues map
	//
	private Map theUsagesMap;
	private Blob theValuesSnapshot;
	
	private int theCommState;

	/**
	 * Returns the Serial Number.
	 */
	@Override
	public String getSerialNumber() {
		String v = "";
		char[] s = null;
		// Keys are looked up in the usages map; an unknown key gives an empty string.
		String k = "2:4.9.40";

		s = this.getSnapshotValue(k);

		if (s != null) {
			v = new String(s);
		}

		return v;
	}

	/**
	 * Returns the Model Name.
	 */
	@Override
	public String getModelName() {
		String v = "";
		char[] s = null;
		String k = "2:4.9.44";

		s = this.getSnapshotValue(k);

		if (s != null) {
			v = new String(s);
		}

		return v;
	}

	/**
	 * For constructing the upsIdentPage file.
	 * Needed to get the contents of the blob.
	 */
	@Override
	public Blob getBlob() {
		return theValuesSnapshot;
	}

	/**
	 * Returns the update value for the specified key; currently always null.
	 * 
	 * @param key
	 *            the key for which to return an update
	 */
	@Override
	public IMicrolinkValue getUpdateValue(final String key) {
		IMicrolinkValue v = null;
		char[] s = this.getSnapshotValue(key);
		// The branch is empty, so this method always returns null.
		if (s != null) {
		}
		return v;
	}

	/**
	 * Generic getter method for all usage values.
	 * @param key the usage key
	 * @return char array of the value that is in the snapshot taken at update, or null if the usage is unknown
	 */
	@Override
    public char[] getSnapshotValue(final String key) {
		Usage usage = null;
		char[] v = null;
		// Without a usages map every lookup is treated as unknown and returns null.
		if (theUsagesMap != null) {
			usage = (Usage) theUsagesMap.get(key);
		}
		if (usage != null) {
			// Needs a snapshot set first; a known usage with no snapshot throws.
			v = theValuesSnapshot.copyDeviceDescriptorCharArray(usage.getOffset(),
					usage.getSize());

		} else {
			if (theLogger.isDebugEnabled()) {
				theLogger.debug("null usage=" + key);
			}
		}
		return v;
	}
	
	/**
	 * Sets the snapshot of the usageValues data blob to whatever is passed in.
	 * @param val
	 */
	public void setValueSnapshot(final Blob val) {
		this.theValuesSnapshot = val;
	}
	/**
	 * Sets the usages values map. 
	 * @param m
	 */
	public void setUsagesMap(final Map m) {
		this.theUsagesMap = m;
	}

	/**
	 * Get the set of keys for the current usage map
	 * @return the usage keys
	 */
	@Override
	public Set getUsageMapKeys() {
		// Unlike getSnapshotValue, this and getUsage throw if no map has been set.
		return (Set) this.theUsagesMap.keySet();
	}

	/**
	 * Getter method to get the current CommState
	 */
	@Override
    public int getCommState(){
		return this.theCommState;
	}

	/**
	 * Sets the current comm state
	 * 
	 * @param s
	 */
	public void setCommState(final int s) {
		this.theCommState = s;
	}
	
	/** Returns the usage for the specified key. */
	@Override
	public Usage getUsage(String inKey) {
		return (Usage) theUsagesMap.get(inKey);
	}
	
}
