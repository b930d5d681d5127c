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
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.WinRegistry;

import java.lang.reflect.InvocationTargetException;

/******************************************************************************

   DESCRIPTION: OSDescription returns a constructed description of the current
   operating system.  In most cases, this is constructed from the OS Name and
   OS Version provided by the Java properties.  However, on Windows the
   product name is read from the Windows Registry instead, and on Linux
   values from the m11 configuration are preferred when present.

******************************************************************************/

public class OSDescription implements IDataObject
{
//------------------------------- Constants ----------------------------------//

   // OS Name Property
   private final String kOSNameProperty = "os.name";

   // OS Version Property 
   private final String kOSVersionProperty = "os.version";

   // Windows Registry Information
   private final String kCurrentVersionKey = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
   private final String kProductNameKey = "ProductName";

//---------------------------------Globals ------------------------------------//

   // OS Version 
   private String theOSVersion = null;

   // OS Description 
   private String theOSDescription = null;

//---------------------------- Private Variables -------------------------------//

   private IPermanentStorage theStorage;
   private ComponentID       theComponentID;

   /**
    * These keys name entries in permanent storage for this component, and are read only on the
    * Linux branch.
    */
   private final String kOSName = "OSName";
   private final String kOSVersion = "OSVersion";
   private final String kOSDescription = "OSDescription";
   
//------------------------------ Constructor ----------------------------------//

/**
 * Constructor
 */
   OSDescription(IPermanentStorage pStorage, ComponentID pID)
   {
      // Storage and component ID are kept only for the Linux lookups below. Nothing after
      // construction uses them.
      theStorage = pStorage;
      theComponentID = pID;
      
      // Retrieve the Java System Property for the OS Name.
      theOSDescription = System.getProperty(kOSNameProperty);
   
      // Retrieve the Java System Property for the OS Version.
      theOSVersion = System.getProperty(kOSVersionProperty);
      
      // Without a version, the description is the bare OS name. For example, os.name "Linux" and
      // os.version "5.4" give "Linux 5.4".
      if (theOSVersion != null)
         theOSDescription = theOSDescription + " " + theOSVersion;
   
      if (M11Debug.Development)
         M11Debug.log("Retrieved OS Description via the Java System Properties: " + theOSDescription);
   
      // ---------------------------------------------
      // For Windows, we will look in the Windows Registry to discover the 
      //         product name.
      // ---------------------------------------------
      
      if (theOSDescription.toLowerCase().contains("win"))
      {
         if (M11Debug.Development)
            M11Debug.log("Searching Windows Registry to get updated OS Description information.");

         // If we are dealing with a Windows platform we will retrieve the Product Name
         //        from the Windows Registry.

         String rc = null;

         // The three catch blocks only log. On any of these exceptions the description built from
         // the Java properties stays in place.
         try
         {
            // The ProductName string replaces the whole description, including the appended
            // os.version.
            rc = WinRegistry.readString(
                     0x80000002, // HKEY_LOCAL_MACHINE
                     kCurrentVersionKey,
                     kProductNameKey);

            if (M11Debug.Development)
               M11Debug.log("Retrieved Windows Registry: Product Name: " + rc);

            // A null registry result leaves the Java-property description unchanged, so the value
            // is never replaced with null.
            if (rc != null)
               theOSDescription = rc;

            if (M11Debug.Development)
               M11Debug.log("Updated OS Description based on Windows Registry (Product Name): " 
                            + theOSDescription);
         }

         catch(IllegalArgumentException e)
         {
            M11Debug.log(M11Debug.kSeverityCritical, "Problem occurred trying to access Windows Registry: " + e);
         }

         catch(IllegalAccessException e)
         {
            M11Debug.log(M11Debug.kSeverityCritical, "Problem occurred trying to access Windows Registry: " + e);
         }

         catch(InvocationTargetException e)
         {
            M11Debug.log(M11Debug.kSeverityCritical, "Problem occurred trying to access Windows Registry: " + e);
         }
      }
      // If we are on Linux, we may have some data in the m11 configuration.
      else if (theOSDescription.toLowerCase().contains("linux")) {
    	 // This starts empty rather than null so the emptiness checks below treat "not read" and
    	 // "read but blank" alike.
    	 String linuxOSDescription = "";
    	 
    	 // Attempt to get the OS Description from the m11 configuration.
    	 try {
    		 // Any exception from storage is swallowed, so a missing or unreadable entry falls
    		 // through to the name/version fallback.
    		 linuxOSDescription = (String)theStorage.readData(theComponentID, kOSDescription);
    	 } catch (Exception e) {
    		if (M11Debug.Development) 
    			M11Debug.log("unable to retrieve OS Description from PS");
    	 }
    	 
    	 // If it is not set, attempt to build it from the OS Name and OS Version from the m11 configuration.
    	 if (linuxOSDescription == null || linuxOSDescription.length() == 0) {
    		 try {
    			 // A single failure in either read abandons the whole name/version fallback.
    			 String linuxOSName = (String)theStorage.readData(theComponentID, kOSName);
    			 String linuxOSVersion = (String)theStorage.readData(theComponentID, kOSVersion);
    			 // Both parts must be present. A stored name without a version does not yield a
    			 // partial "name null" string.
    			 if (linuxOSName != null && linuxOSVersion != null)
    				 linuxOSDescription = linuxOSName + " " + linuxOSVersion;
    		 }	catch (Exception e) {
    			 if (M11Debug.Development)
    				 M11Debug.log("unable to retrieve OS Name/Version from PS");
    		 }
    	 }
    	 
    	 // If our attempt to pull from the m11 configuration was successful, use that value.
    	 if (linuxOSDescription != null && linuxOSDescription.length() > 0) {
    		 if (M11Debug.Development) 
    			 M11Debug.log("Updated OS Description based on m11 cfg values: " + linuxOSDescription);
    		 // The configured value wins over the Java properties on Linux. It is fixed for the
    		 // object's life because nothing re-reads storage.
    		 theOSDescription = linuxOSDescription;
    	 }
      }
   }
   
   
//--------------------------- Property Methods -------------------------------//

/**
 * getValue - this OS Description object
 */
   @Override
   public Object getValue(ObjectId id) throws CommunicationException
   {
      // This returns the value computed once in the constructor, so later registry or
      // configuration changes are not seen.
      return theOSDescription;
   }
   
   @Override
   public Object getValue(ObjectId id, Object index) throws CommunicationException
   {
      // The index is ignored, because the object holds a single scalar value.
      return getValue(id);
   }
   

/**
 * setValue - not allowed
 */
   @Override
   public void setValue(ObjectId id, Object value, SetResult success) throws InvalidValueException, CommunicationException
   {
      // The description is read-only. Every set attempt fails, whatever the value.
      throw new InvalidValueException();
   }

   @Override
   public IAvailability getAvailability(ObjectId id)
   {
      // This always reports the value as available, even when the constructor's lookups failed.
      return new Availability(true);
   }
      
/**
 * Get the Allowed Values for any property.  Implementors can override this
 * to return null to indicate that any value that conforms to the format
 * specified in the descriptor is allowed, or an IAllowedValues object
 * can be returned that enumerates the allowable values for properties that
 * have a limited set of allowable values (e.g. a String that must be a file
 * name would return null, while an INT32 that must be a priority between
 * 0 and 7 would return the values, 0, 1, 2, 3, 4, 5, 6, 7
 */
   @Override
   public IAllowedValues getAllowedValues(ObjectId id)
   {
      // A null return here means any string is accepted.
      return null;
   }      

/**
 * Get the Formatter to format data for any property.  This can be
 * used by the underlying data source to optimize the formatting of
 * numbers. Access to values is as ASCII 
 *
 * Set access is critical since it is required when a client sets a property
 * to a new value.
 * 
 * Implementations can return null to indicate that all numeric values
 * are currently represented as integers with a multiplier of 1. (Other
 * non numeric values are represented as ASCII)
 */
   @Override
   public IFormatter getFormatter(ObjectId id)
   {
      // A null return here means default ASCII handling.
      return null;
   }
}
