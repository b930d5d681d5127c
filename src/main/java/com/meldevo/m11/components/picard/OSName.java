package com.meldevo.m11.components.picard;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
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
 * IDataObject for Operating System Name This Data Object provides the OS Name
 * and is a read-only property.
 * When running on Windows, this data object defaults to look up the Windows Registry.
 */
public class OSName implements IDataObject {

	private static Logger logger = LogManager.getLogger(OSName.class);
	private final String kOSNameProperty = "os.name";
	/**
	 * Backslashes are escaped for Java; the key path itself has single separators.
	 */
	private final String kCurrentVersionKey = "HKLM\\SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
	private final String kProductNameKey = "ProductName";
	private String theOSName = null;
	
	/**
	 * Create the OSName object by querying the initial property, then examining the host
	 * system to look up any update/corrections to OSName information. 
	 * 
	 * @param persistStorage IPermanentStorage; not used
	 */
	OSName(IPermanentStorage persistStorage, ComponentID compid) {
		
		// Base Operating System Name on the Java System property
		theOSName = System.getProperty(kOSNameProperty);
		// The property is always set on a standard JVM; with assertions disabled a null here would
		// fail at toLowerCase below.
		assert(theOSName != null);
		logger.debug("Retrieved OS Name via the Java System Properties: "+theOSName);

		// Get the settings data model so the host registry can be read
		IPCBESettings datamodel = DataModelRegistry.getDataModel(IPCBESettings.class);
		assert(datamodel != null);
		
		// If running Windows-based OS, then read the ProductName from the registry.
		//  this returns null if it does not exist.
		if (theOSName.toLowerCase().contains("win")) {
			logger.debug("Searching Windows Registry to get updated OS Name information.");
			String winProductName = datamodel.readWindowsRegistry(
								kCurrentVersionKey, kProductNameKey);
			logger.debug("Retrieved Windows Registry: Product Name: " + winProductName);
			// A missing ProductName leaves the os.name value in place, so the object never reports
			// null once it has a starting name.
			if (winProductName != null)
				theOSName = winProductName;
			logger.debug("Updated OS Name based on Windows Registry (Product Name): " + theOSName);
		}
	}

	@Override
	public Object getValue(ObjectId id) throws CommunicationException {
		// Fixed at construction; later registry or property changes are not picked up.
		return theOSName;
	}

	@Override
	public Object getValue(ObjectId id, Object args) throws CommunicationException {
		return getValue(id);
	}

	@Override
	public void setValue(ObjectId id, Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Read-only: every write is rejected regardless of id or value.
		throw new InvalidValueException();
	}

	@Override
	public IAvailability getAvailability(ObjectId id)
	{
		return new Availability(true);
	}

	@Override
	public IAllowedValues getAllowedValues(ObjectId id) {
		return null;
	}

	@Override
	public IFormatter getFormatter(ObjectId id) {
		return null;
	}
}
