/*
 * Sends an on, off or reboot request for a single outlet. setData maps the OutletCommand's command
 * code to an action byte, writes it through DoubleByteDataObject with the outlet id as the
 * address, and reports success only when the cleaned reply is exactly "OK". Nothing is cached and
 * nothing can be read back.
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
 * This class provides the dataobject for switching an outlet on or off or
 * rebooting it.
 *
 */
public class OutletControl extends BaseDataObject implements IDataObject
{
   //============================================================
   //Data Members

   /** The communication to be used for I/O */
   private IDeviceTranslator theDeviceTranslator = null;
   private IStateMonitor theStateMonitor;

   
   /**
    * Device, function and action bytes of the write frame, each sent as a one-character string.
    */
   private final static char kDeviceId = (char) 0x82;
   private final static char kFunctionId = (char) 0xd4;
   private final static char kActionOn  = (char)0xca;
   private final static char kActionOff  = (char)0xcb;
   private final static char kActionReboot  = (char)0xcc;
   private final static String kDataObjectName = "OutletControl";
   private final static String kExpectedResponse = "OK";
   private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletControl.kOid;
   //============================================================
   //Methods

    /**
      * Constructor
      *
      * @param theStateMonitor
      * @param theDeviceTranslator
      */
   public OutletControl(IStateMonitor theStateMonitor, IDeviceTranslator theDeviceTranslator)
   {
      this.theDeviceTranslator = theDeviceTranslator;
      this.theStateMonitor = theStateMonitor;
      setDataObjectName( kDataObjectName );
      addSupportedOid(kObjectId);
   }

   
   //------------------------------------------------------------
   /**
    * Sends the outlet command given as OutletCommand to the device
    *
    * @param aObjectId
    * @param data
    * @param aResult
    * @throws InvalidObjectIdException, CommunicationException, InvalidValueException
    */
  public void setData(ObjectId aObjectId, Object data, SetResult aResult)
      throws InvalidObjectIdException, CommunicationException, InvalidValueException
   {


    if (aObjectId == null ||
      !aObjectId.equals(kObjectId))
    {
      throw new InvalidObjectIdException();
    }
    // This check also rejects null, because instanceof is false for null.
    if (!(data instanceof OutletCommand))
    {
      throw new InvalidValueException();
    }

      boolean result = false;

     OutletCommand oc = (OutletCommand) data;

     int action = 0;
     // Command 0 turns the outlet off, 1 turns it on and 2 reboots it; any other code throws
     // InvalidValueException before anything is sent.
     switch (oc.getCommand())
     {
       case 0:
         action = kActionOff;
         break;
       case 1:
         action = kActionOn;
         break;
       case 2:
         action = kActionReboot;
         break;
       default:
         throw new InvalidValueException();
     }

  String stringData = null;

    // The outlet id goes out as its decimal text, so outlet 3 is addressed as "3".
    String addr = String.valueOf(oc.getOutletId());
    // For example, command 2 on outlet 3 sends the device byte, the function byte, the reboot
    // action byte and "3".
    stringData = DoubleByteDataObject.write(
                    theDeviceTranslator,
                    String.valueOf(kDeviceId),
                    String.valueOf(kFunctionId),
                    String.valueOf((char)action),
                    addr);

  // A reply other than "OK" does not throw; it only sets the result to unsuccessful.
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

      // The comparison is exact and case-sensitive, so a reply such as "ok" is logged as unknown
      // and counts as a failure.
      if ((stringData == null)                        ||
          (!stringData.equals(kExpectedResponse))    )
      {
       if (OEMDebug.OEM)
          OEMDebug.log(kDataObjectName + " unknown response " + stringData);
        result = false;
      }
      return result;
   } // validateResponse
}
