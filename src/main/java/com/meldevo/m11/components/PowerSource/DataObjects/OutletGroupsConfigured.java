/*
 * Serves a constant "1" for its object id without any device I/O. getNonCachedData always builds
 * the result from kTrue, and getData with selector 0 copies that value into theCachedValue on
 * first use and serves it from the cache afterwards. setData accepts the id and ignores the data.
 * Every method is synchronized on the instance, so the one-time cache fill cannot interleave with
 * other calls.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.debug.M11Debug;

/**
 * This class provides a dataobject that always reports outlet groups as
 * configured ("1").
 *
 */
public class OutletGroupsConfigured extends BaseDataObject implements IDataObject
{
   //============================================================
   //Data Members

   private final static String kDataObjectName = "OutletGroupsConfigured";
   private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.microlink.OutletGroupsConfigured.kOid;
   /**
    * The only value this object ever reports.
    */
   private static final String kTrue = "1";

   /**
    * Null until getData has been called with selector 0 once; after that it always holds kTrue.
    */
   private String theCachedValue;



   //============================================================
   //Methods

   /**
    * Constructor
    */
   public OutletGroupsConfigured()
   {
      setDataObjectName( kDataObjectName );
      addSupportedOid(kObjectId);
   }


   //------------------------------------------------------------
   /**
    * Fetch the data
    *
    * @param aObjectId
    * @param whichData
    * @return GetResult
    * @throws InvalidObjectIdException
    */
   public synchronized GetResult getData(ObjectId aObjectId, int whichData) throws InvalidObjectIdException
   {
      if (aObjectId == null ||
          !aObjectId.equals(kObjectId))
      {
        if (M11Debug.Development)
           M11Debug.log(kDataObjectName + " invalid oid exception");

        throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      switch (whichData)
      {
         case 0:
         {
           // On the first request the value comes from getNonCachedData, which with kObjectId
           // always returns "1", so after this call the cache is filled.
           if (theCachedValue == null)
           {
             try
             {
             result = getNonCachedData(kObjectId);
             theCachedValue = (String)result.getValue();
             }
             catch (Exception e)
             {
             }
           }
           // Overwrites the value with the cached copy, so a fill that failed would still return a
           // result, holding null.
           result.setValue(theCachedValue);
         }
         break;

         case 1:
         {
           // Reports false until selector 0 has been requested at least once, even though the
           // value never changes.
           result.setValue(new Availability(theCachedValue != null));
         }
         break;

         default:
         {
            // Invalid whichData
            result.setError();
         }
         break;
      }

      return result;
   }

   //------------------------------------------------------------
   /**
    * Fetch the data (will not pull from cache)
    *
    * @param aObjectId
    * @return GetResult
    * @throws InvalidObjectIdException, CommunicationException
    */
   public synchronized GetResult getNonCachedData(ObjectId aObjectId) throws InvalidObjectIdException, CommunicationException
   {
      if (aObjectId == null ||
          !aObjectId.equals(kObjectId))
      {
        if (M11Debug.Development)
           M11Debug.log(kDataObjectName + " invalid oid exception");

        throw new InvalidObjectIdException();
      }

      GetResult result = new GetResult();
      // No device is queried; the same string is returned on every call.
      result.setValue(kTrue);

      return result;

   }

   //------------------------------------------------------------
   /**
    * Setting is accepted for this object id but has no effect
    *
    * @param aObjectId
    * @param data
    * @param aResult
    * @throws InvalidObjectIdException, CommunicationException, InvalidValueException
    */
  public synchronized void setData(ObjectId aObjectId, Object data, SetResult aResult)
      throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
    // Only the object id is checked; the data is ignored, nothing is sent, and aResult is left as
    // the caller passed it.
    if (aObjectId == null ||
      !aObjectId.equals(kObjectId))
    {
      if (M11Debug.Development)
        M11Debug.log(kDataObjectName + " invalid oid exception");

      throw new InvalidObjectIdException();
    }

    // Nothing to do!
  }
}
