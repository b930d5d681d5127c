/*
 * Sends one fixed command that restores the outlet settings to their defaults. setData checks the
 * object id, writes a frame built entirely from constants through DoubleByteDataObject, and
 * reports success only when the cleaned reply is exactly "OK". The data argument is never read,
 * and nothing is cached or readable.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.util.OEMDebug.OEMDebug;

/**
 * This class provides the dataobject for restoring the outlet settings to
 * their defaults.
 *
 */
public class OutletRestoreDefaults extends BaseDataObject implements IDataObject
{
   //============================================================
   //Data Members

   /** The communication to be used for I/O */
   private IDeviceTranslator theDeviceTranslator = null;
   private IStateMonitor theStateMonitor;

   /**
    * Every byte of the frame is constant, so each call sends the identical request.
    */
   private final static char kDeviceId = (char) 0x82;
   private final static char kFunctionId = (char) 0xe5;
   private final static char kActionId = (char) 0xcc;
   private final static char kOutletId = (char) 0x30;
   private final static String kDataObjectName = "OutletRestoreDefaults";
  private final static String kExpectedResponse = "OK";
  private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletRestoreDefaults.kOid;

   //============================================================
   //Methods

   /**
    * Constructor
    *
    * @param theStateMonitor
    * @param theDeviceTranslator
    */
   public OutletRestoreDefaults(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
   {
      this.theDeviceTranslator = theDeviceTranslator;
      this.theStateMonitor = theStateMonitor;
      setDataObjectName( kDataObjectName );
      addSupportedOid(kObjectId);
   }

   //------------------------------------------------------------
   /**
    * Set data functions for outlet restore defaults
    *
    * @param aObjectId
    * @param data
    * @param aResult
    * @throws InvalidObjectIdException, CommunicationException, InvalidValueException
    */
   public void setData(ObjectId aObjectId, Object data, SetResult aResult)
      throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {
      // This is the only validation; setData never throws InvalidValueException, whatever data is
      // passed.
      if (aObjectId == null ||
      !aObjectId.equals(kObjectId))
     {
      throw new InvalidObjectIdException();
     }

       boolean result = false;
      String stringData = null;
    // Exceptions from the write are not caught here and reach the caller as they are.
    stringData = DoubleByteDataObject.write(
                    theDeviceTranslator,
                    String.valueOf(kDeviceId),
                    String.valueOf(kFunctionId),
                    String.valueOf(kActionId),
                    String.valueOf(kOutletId));

    // The raw reply is cleaned before the comparison, and a mismatch only marks the result
    // unsuccessful.
    result = validateResponse(cleanResponse(stringData));

    aResult.setSuccessful(result);
   } // setData

   //------------------------------------------------------------
   /**
    * Checks whether the data from the UPS is valid
    *
    * @param stringData                              the data from the device
    * @return boolean
    */
   private boolean validateResponse(String stringData)
   {
      boolean result = true;

      // The comparison is exact and case-sensitive; any other reply, including null, is logged
      // when OEM logging is on and counts as a failure.
      if ((stringData == null)                        ||
          (!stringData.equals(kExpectedResponse)))
      {
       if (OEMDebug.OEM)
          OEMDebug.log(kDataObjectName + " unknown response " + stringData);
        result = false;
      }
      return result;
   } // validateResponse
}
