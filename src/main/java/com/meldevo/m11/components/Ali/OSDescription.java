/*
 * Computes an operating-system description string once, in the constructor, and returns it
 * unchanged from getValue. The string starts as the JVM's os.name and os.version properties joined
 * by a space. When the lowercased result contains "win", the code tries to replace the whole
 * string with the ProductName value that WinRegistry reads from the key in kCurrentVersionKey. A
 * null registry value leaves the property-based text in place. IllegalArgumentException,
 * IllegalAccessException and InvocationTargetException also leave it in place, and each is logged
 * as critical. Writes are always rejected.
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
import com.meldevo.util.WinRegistry;

import java.lang.reflect.InvocationTargetException;

public class OSDescription implements IDataObject {
	private final String kOSNameProperty = "os.name";
	private final String kOSVersionProperty = "os.version";
	private final String kCurrentVersionKey = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion"; // More comprehensive Product Name
	private final String kProductNameKey = "ProductName";
	private String theOSVersion = null;
	private String theOSDescription = null;

	OSDescription(IPermanentStorage thePermanentStorage, ComponentID componentID) {
		theOSDescription = System.getProperty(kOSNameProperty);
		theOSVersion = System.getProperty(kOSVersionProperty);
		if(theOSVersion != null)
		{
		    // For example, name "Linux" and version "5.10" give "Linux 5.10". If the version
		    // property is null, the name alone is kept.
		    theOSDescription = theOSDescription + " " + theOSVersion;
		}
		
		// Display retrieved from Java properties
		if (M11Debug.Development)
		{
			M11Debug.log("Retrieved OS Description via the Java System Properties: " + theOSDescription);
		}
		
		// The test runs on the combined name-plus-version string and ignores case, so "win"
		// anywhere in it starts the registry lookup.
		if(theOSDescription.toLowerCase().contains("win") ) // windows description from Java is not as comprehensive as Desired OS Description
		{
			/*
			 * Search Windows Registry to Retrieve Updated OS Description
			 */
			if (M11Debug.Development)
			{
				M11Debug.log("Searching Windows Registry to get updated OS Description information.");
			}
			
			IllegalArgumentException theLastIllegalArgumentException = null;
			IllegalAccessException theLastIllegalAccessException = null;
			InvocationTargetException theLastInvocationTargetException = null;
			// This stays null if readString throws, so the description is overwritten only after a
			// successful, non-null read.
			String theProductNameValue = null;

			try
			{
				theProductNameValue = 
						WinRegistry.readString (
								-2147483646,                      //HKEY_LOCAL_MACHINE
								kCurrentVersionKey,               //Product Name location
								kProductNameKey);                 //product key
				
				if (M11Debug.Development)
				{
					M11Debug.log("Retrieved Windows Registry: Product Name: " + theProductNameValue);
				}

				if(theProductNameValue != null)
				{
					// The registry value replaces the whole string, so the version appended above
					// is dropped unless the product name itself contains it.
					theOSDescription = theProductNameValue;
				}
				
				if (M11Debug.Development)
				{
					M11Debug.log("Updated OS Description based on Windows Registry (Product Name): " + theOSDescription);
				}
			}
			catch(IllegalArgumentException ex)
			{
				// All three catch branches only log. The constructor never passes a registry
				// failure to its caller, and the description keeps its property-based value.
				theLastIllegalArgumentException = ex;
				M11Debug.log(M11Debug.kSeverityCritical,
						"Problem occurred trying to access Windows Registry: " + theLastIllegalArgumentException);

			}
			catch(IllegalAccessException ex)
			{
				theLastIllegalAccessException = ex;
				M11Debug.log(M11Debug.kSeverityCritical,
						"Problem occurred trying to access Windows Registry: " + theLastIllegalAccessException);
			}
			catch(InvocationTargetException ex)
			{
				theLastInvocationTargetException = ex;
				M11Debug.log(M11Debug.kSeverityCritical,
						"Problem occurred trying to access Windows Registry: " + theLastInvocationTargetException);
			}
		}
	}

	@Override
	public Object getValue(ObjectId whichObject) throws CommunicationException {
		// Returns the value fixed at construction; the object ID is not consulted and nothing
		// refreshes the value later.
		return theOSDescription;
	}

	@Override
	public void setValue(ObjectId whichObject, Object newValue, SetResult theResult)
			throws InvalidValueException, CommunicationException {
		// Always rejects writes, whatever the value.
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
