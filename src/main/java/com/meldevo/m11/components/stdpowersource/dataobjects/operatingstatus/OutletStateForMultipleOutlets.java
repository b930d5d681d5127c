/*
 * Reads the states of four outlet groups from the DataStore through UPSLink keys and returns them
 * as a map from group index to an integer state code. getAvailability and getValue share the
 * outlet field: availability only probes the group that field currently names. Both methods
 * require a non-null store and an established link, and setValue always rejects writes.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.dataobjects.UPSLink;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OutletStateForMultipleOutlets extends AbstractDataObject
{
   private static final Logger logger = LogManager.getLogger(OutletStateForMultipleOutlets.class);
   /**
    * getValue overwrites this on every loop pass, so getAvailability checks group 0 before any
    * read and group 3 after a complete read.
    */
   private int outlet;

   public OutletStateForMultipleOutlets(DataStore datastore)
   {
      super(datastore);
   }

   @Override
   public IAllowedValues getAllowedValues()
   {
      return null;
   }

   @Override
   public IAvailability getAvailability()
   {
      IAvailability result = null;

      // Without a store or a link, no read is attempted and the object reports UNAVAILABLE.
      if ((null != getDataStore()) && isCommEstablished())
      {
         try
         {
            // A null stored value and any read exception both count as UNAVAILABLE, so this method
            // never throws.
            String outletState = getDataStore().readValue(UPSLink.getOutletGroupStateKey(outlet));
            if (null != outletState)
            {
               result = Availability.AVAILABLE;
            }
            else
            {
               result = Availability.UNAVAILABLE;
            }
         }
         catch (CommunicationException e)
         {
            result = Availability.UNAVAILABLE;
         }
         catch (InvalidDataIdentifierException e)
         {
            result = Availability.UNAVAILABLE;
         }
      }
      else
      {
         result = Availability.UNAVAILABLE;
      }
      return result;
   }

   @Override
   public IFormatter getFormatter()
   {
      return null;
   }

   @Override
   public Object getValue() throws CommunicationException, InvalidValueException
   {
      Object result = null;
      boolean corrupted = false;
      boolean lostComms = false;
      Map OutletStates = new HashMap();

      if ((null != getDataStore()) && isCommEstablished())
      {
         try
         {
            // Groups 0 to 3 are read in order, and a group whose stored value is null is left out
            // of the map rather than mapped to null.
            for (int i = 0; i < 4; i++)
            {
               outlet = (Integer) i;

               String outletState = getDataStore().readValue(UPSLink.getOutletGroupStateKey(outlet));

               if (null != outletState)
               {
                  // A non-numeric string makes Integer.valueOf throw NumberFormatException, which
                  // falls to the generic catch and surfaces as CommunicationException(3).
                  int sgValue = Integer.valueOf(outletState);
                  switch (sgValue)
                  {
                     case 0:
                        result = Integer.valueOf(0);
                        break;
                     case 1:
                        result = Integer.valueOf(1);
                        break;
                     case 2:
                        result = Integer.valueOf(2);
                        break;
                     case 3:
                        result = Integer.valueOf(3);
                        break;
                     case 4:
                        result = Integer.valueOf(4);
                        break;
                     // result is not reset for an unknown code, so the previous group's code is
                     // stored instead: states "2" then "7" map both groups to 2, and an unknown
                     // code in group 0 maps it to null.
                     default:
                        corrupted = true;
                        break;
                  }

                  OutletStates.put(outlet, result);
               }
            }
         }
         catch (CommunicationException e)
         {
            logger.warn(e);
            // On a communication failure the read is reported as lost communication rather than
            // returning a partial map.
            result = Integer.valueOf(4);
            lostComms = true;
         }
         catch (Exception e)
         {
            logger.warn(e);
            throw new CommunicationException(3);
         }

         // The partially filled map is discarded, and the caller sees code 1, the same as when
         // there is no link.
         if (lostComms)
         {
            throw new CommunicationException(1);
         }

         return OutletStates;
      }
      else
      {
         throw new CommunicationException(1);
      }
   }

   @Override
   public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException
   {
      // The result is marked unsuccessful before throwing, so a caller that inspects aResult also
      // sees the rejection.
      aResult.setSuccessful(false);
      throw new InvalidValueException(3);
   }
}
