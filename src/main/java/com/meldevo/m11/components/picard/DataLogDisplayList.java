/*
 * Stores a list of data-log display selections in permanent storage under one fixed key for the
 * owning component, and serves it as a data object. A read falls back to eight "NoSelection"
 * entries when storage holds no Vector or the read fails. A write accepts only a Vector and
 * reports success through the SetResult. Every oid maps to the same list.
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
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.DEBUG;

import java.util.Vector;

public class DataLogDisplayList implements IDataObject
{
   /**
    * Placeholder for a slot with no chosen object id.
    */
   private static final String kNoSelection = "NoSelection";

   /**
    * Length of the default list.
    */
   private static final int kMaxDisplayableOids = 8;

   private static final String kDataLogDisplayList = "DataLogDisplayList";

   // Debug parameters
   public static final String kDebugGroupId = "Picard";

   private IPermanentStorage thePermanentStorage;

   private ComponentID theComponentID;

   public DataLogDisplayList(PicardComponent owner)
   {
      thePermanentStorage = owner.getPermanentStorage();
      theComponentID = owner.getComponentID();
   }

   public Object getValue(ObjectId oid) throws CommunicationException
   {
      Vector list = null;

      try
      {
         Object storedList = thePermanentStorage.readData(theComponentID,
            kDataLogDisplayList);

         // A stored value that is not a Vector leaves list null and is treated as missing.
         if (storedList instanceof Vector)
         {
            list = (Vector)storedList;
         }
      }
      catch (Exception e)
      {
         // Read failures are logged and swallowed, so callers get the default list instead of an
         // exception.
         DEBUG.Log(kDebugGroupId, "Error reading from permanent storage");
      }

      if (list == null)
      {
         // nothing usable stored: fall back to a list with no selections
         list = new Vector();
         // The default is eight kNoSelection strings.
         for (int i = 0; i < kMaxDisplayableOids; i++)
         {
            list.add(kNoSelection);
         }
      }
      return list;
   }

   public Object getValue(ObjectId oid, Object arg)
      throws CommunicationException
   {
      // The extra argument is ignored.
      return getValue(oid);
   }

   public void setValue(ObjectId oid, Object newImage, SetResult result)
      throws InvalidValueException, CommunicationException
   {
      // Contents and length are not checked, so a later read returns whatever was written.
      if (newImage instanceof Vector)
      {
         try
         {
            thePermanentStorage.writeData(theComponentID, kDataLogDisplayList,
               (Vector)newImage);
            result.setSuccessful(true);
         }
         catch (StorageEntryException e)
         {
            DEBUG.Log(kDebugGroupId, "Error writing to permanent storage: "
               + e.toString());
            result.setSuccessful(false);
         }
      }
      else
      {
         // Anything other than a Vector fails without touching storage.
         result.setSuccessful(false);
      }
   }

   public IAvailability getAvailability(ObjectId oid)
   {

      // Always reported available, whatever the oid.
      return new Availability(true);
   }

   public IAllowedValues getAllowedValues(ObjectId oid)
   {
      // No allowed-value set is supplied.
      return null;
   }

   public IFormatter getFormatter(ObjectId oid)
   {
      return null;
   }
}
