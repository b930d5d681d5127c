/*
 * Holds a read-only OS name that is computed once. The field initializer takes the JVM os.name
 * property. The constructor then checks whether that name contains "win" in any case and, if so,
 * tries to replace it with the ProductName string read through WinRegistry. The registry result is
 * used only when the read does not throw and returns a non-null value. Each of the three caught
 * reflection-related exceptions is logged as critical and leaves the property value in place.
 * getValue and its two-argument overload both return the cached name, and writes are always
 * rejected.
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
import com.meldevo.util.WinRegistry;

import java.lang.reflect.InvocationTargetException;

public class OSName implements IDataObject {
	private final String kOSNameProperty = "os.name";
	private final String kCurrentVersionKey = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion"; // More comprehensive Product Name
	private final String kProductNameKey = "ProductName";
	/**
	 * Field initializers run before the constructor body, so this value is already set when the
	 * constructor tests it.
	 */
	private String theOSName = System.getProperty(kOSNameProperty); // Retrieved directly from Java properties

	OSName(IDataSourceContainer theDataSourceContainer) {

		if (M11Debug.Development)
		{
			M11Debug.log("Retrieved OS Name via the Java System Properties: " + theOSName);
		}
		
		// For example, os.name "Windows 10" lowercases to "windows 10" and takes the registry
		// path, while "Linux" skips it and keeps the property value.
		if(theOSName.toLowerCase().contains("win") ) // windows name from Java is not as comprehensive as Desired OS Name
		{
			/*
			 * Search Windows Registry to Retrieve Updated OS Name
			 */
			if (M11Debug.Development)
			{
				M11Debug.log("Searching Windows Registry to get updated OS Name information.");
			}
			
			IllegalArgumentException theLastIllegalArgumentException = null;
			IllegalAccessException theLastIllegalAccessException = null;
			InvocationTargetException theLastInvocationTargetException = null;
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
					M11Debug.log("Retrieved Windows Registry: Product Name = " + theProductNameValue);
				}
				
				if(theProductNameValue != null)
				{
					// The registry's product name replaces the property value entirely.
					theOSName = theProductNameValue;
				}
				
				if (M11Debug.Development)
				{
					M11Debug.log("Retrieved Windows Registry updated OS Name: " + theOSName);
				}
			}
			catch(IllegalArgumentException ex)
			{
				// Any of the three caught exceptions leaves theOSName as read from the system
				// property; nothing is rethrown to the caller.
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
		return theOSName;
	}
	
	/**
	 * Ignores element and answers exactly as the single-argument form does.
	 */
	public Object getValue(ObjectId id, Object element) throws CommunicationException
	{
		return getValue(id);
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
