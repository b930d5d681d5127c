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

/******************************************************************************

   DESCRIPTION: OSVersion returns the current Version of the operating system.
   This is simply pulled from the system properties on all platforms.

******************************************************************************/


public class OSVersion implements IDataObject
{
//------------------------------- Constants ----------------------------------//

   // OS Version Property 
   private final String kOSVersionProperty = "os.version";

//---------------------------------Globals ------------------------------------//

   // OS Version 
   private String theOSVersion = null;

//---------------------------- Private Variables -------------------------------//

   @SuppressWarnings("unused")
   private IPermanentStorage theStorage;
   /**
    * Storage and component ID are accepted to match the sibling constructors but are never read
    * here.
    */
   @SuppressWarnings("unused")
   private ComponentID       theComponentID;

   /**
    * This key is not read by this class. The OSVersion storage entry is consulted only by
    * OSDescription on Linux.
    */
   private final String kOSVersion = "OSVersion";

//------------------------------ Constructor ----------------------------------//

/**
 * Constructor
 */
   OSVersion(IPermanentStorage pStorage, ComponentID pID)
   {
      // Retrieve the Java System Property for the OS Version.
      theOSVersion = System.getProperty(kOSVersionProperty);
   
      // The version is taken from os.version alone on every platform, with no registry or
      // configuration override.
      if (M11Debug.Development)
         M11Debug.log("Retrieved OS Version via the Java System Properties: " + theOSVersion);

   }
   
   
//--------------------------- Property Methods -------------------------------//

/**
 * getValue - this OS Version object
 */
   @Override
   public Object getValue(ObjectId id) throws CommunicationException
   {
      // This returns the value captured at construction and may be null if the property is unset.
      return theOSVersion;
   }
   
   @Override
   public Object getValue(ObjectId id, Object index) throws CommunicationException
   {
      // The index is ignored because the value is scalar.
      return getValue(id);
   }
   

/**
 * setValue - not allowed
 */
   @Override
   public void setValue(ObjectId id, Object value, SetResult success) throws InvalidValueException, CommunicationException
   {
      // The version is read-only. Every set attempt throws.
      throw new InvalidValueException();
   }

   @Override
   public IAvailability getAvailability(ObjectId id)
   {
      // This always reports the value as available.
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
      // A null return means any value is allowed.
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
      // A null return means default formatting.
      return null;
   }
}
