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

   DESCRIPTION: OSName returns the name of the current operating system.
   In most cases, this is the OS Name provided by the Java properties.
   However, on Windows the product name is read from the Windows Registry
   instead.

******************************************************************************/

public class OSName implements IDataObject
{
//------------------------------ Constants ------------------------------------//

   // OS Name Property
   private final String kOSNameProperty = "os.name";

   // Windows Registry Information
   private final String kCurrentVersionKey = "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion";
   private final String kProductNameKey = "ProductName";

//----------------------------- Globals ---------------------------------------//

   // OS Name 
   private String theOSName = null;

//------------------------------ Constructor ----------------------------------//

/**
 * Constructor
 */
   OSName(IPermanentStorage pStorage, ComponentID pID)
   {
      // Retrieve the Java System Property for the OS Name.
      theOSName = System.getProperty(kOSNameProperty);
   
      // This log goes out only in development builds. The registry failures below log at critical
      // severity regardless.
      if (M11Debug.Development)
         M11Debug.log("Retrieved OS Name via the Java System Properties: " + theOSName);
   
      // ---------------------------------------------
      // For Windows, we will look in the Windows Registry to discover the 
      //         product name.
      // ---------------------------------------------
  
      if (theOSName.toLowerCase().contains("win"))
      {
         if (M11Debug.Development)
            M11Debug.log("Searching Windows Registry to get updated OS Name information.");

         // If we are dealing with a Windows platform we will retrieve the Product Name
         //        from the Windows Registry.

         String rc = null;

         // Registry failures are logged and otherwise ignored, leaving os.name as the reported
         // name.
         try
         {
            // On a Windows match, ProductName replaces os.name entirely.
            rc = WinRegistry.readString(
                     0x80000002, // HKEY_LOCAL_MACHINE
                     kCurrentVersionKey,
                     kProductNameKey);

            if (M11Debug.Development)
               M11Debug.log("Retrieved Windows Registry: Product Name: " + rc);

            // A null registry result keeps the Java os.name, so the name is never overwritten with
            // null.
            if (rc != null)
               theOSName = rc;

            if (M11Debug.Development)
               M11Debug.log("Updated OS Name based on Windows Registry (Product Name): " 
                            + theOSName);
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
   }
   
   
//--------------------------- Property Methods -------------------------------//

/**
 * getValue - this OS Name object
 */
   @Override
   public Object getValue(ObjectId id) throws CommunicationException
   {
      // This returns the name fixed at construction. It is not re-read per request.
      return theOSName;
   }
   
   @Override
   public Object getValue(ObjectId id, Object index) throws CommunicationException
   {
      // The index is ignored because the value is scalar.
      return getValue(id);
   }

   @Override
   public void setValue(ObjectId id, Object value, SetResult success) throws InvalidValueException, CommunicationException
   {
      // The OS name cannot be set. Every set attempt throws.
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
      // A null return means there is no restricted value set.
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
