package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished;
import com.meldevo.m11.ds.powersource.communication.CommunicationStatus;
import com.meldevo.m11.ds.powersource.device.DetectDevice;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

/**
 * This class is responsible for handling state and event information for the
 * power source communication status data source.<br>
**/

public class CommState extends BaseStateDataObject
   implements IReadableDataObject, IStateDataObject
{
   //******************************************************************//
   //   Data Members
   //******************************************************************//

   private IPowerSourceDataSource thePowerSourceDataSource;
   /**
    * Null until the first DetectDevice update; getData throws NotInitializedException and reports
    * not available while it is null.
    */
   private Integer theCachedValue = null;
   /**
    * Declared here as well as used by the base class methods; this class reads and writes its own
    * field.
    */
   private Event theLastEvent = null;
   private boolean theCachedOnBatteryStatus = false;

   //******************************************************************//
   //   Constants
   //******************************************************************//

   private static final ObjectId kNormalEventId = CommunicationEstablished.kOid;
   private static final ObjectId kFaultEventId = CommunicationLost.kOid;
   private static final ObjectId kFaultBattEventId = CommunicationLostWhileOnBattery.kOid;
   private static final ObjectId kFaultInitEventId = CommunicationNotEstablished.kOid;
   private static final ObjectId kDeviceDetectId = DetectDevice.kOid;
   private static final ObjectId kStatusRegisterId = StatusRegister.kOid;
   /**
    * Device detection values compared against incoming DetectDevice updates; kCommEstablished and
    * kCommNotEstablished are not used.
    */
   private static final int kDeviceResponding = 1;
   private static final int kDeviceNotResponding = 2;
   private static final int kCommEstablished = 1;
   private static final int kCommNotEstablished = 2;
   private static final String kDataObjectName = "CommunicationStatus";
   private static final ObjectId kObjectId = CommunicationStatus.kOid;

   //******************************************************************//
   //   Constructors
   //******************************************************************//

   /**
    * @param thePowerSourceDataSource - power source implementation class.
    */
   public CommState(IPowerSourceDataSource thePowerSourceDataSource)
   {
      this.thePowerSourceDataSource = thePowerSourceDataSource;
      setDataObjectName(kDataObjectName);
      addSupportedOid(kObjectId);
   }

   //******************************************************************//
   //   Public Methods
   //******************************************************************//

   /**
    * @see IDataObject#getData
    **/
   public GetResult getData(ObjectId objectId, int formatType)
      throws InvalidObjectIdException, NotInitializedException
   {
      if (!supportsOid(objectId)) {
         DEBUG.Trace("CommunicationStatus invalid oid exception");
         throw new InvalidObjectIdException();
      }
      GetResult result = new GetResult();

      switch (formatType) {
         case 0:    // cached value
            if (theCachedValue == null)
               throw new NotInitializedException();
            result.setValue(theCachedValue);
            break;
         case 1:    // availability
            result.setValue((theCachedValue == null) ?
               BaseDataObject.kNotAvailable : BaseDataObject.kAvailable);
            break;
         case 3:    // translating formatter
            result.setValue(new TranslatingFormatter(this));
            break;
         default:
            result.setError();
            break;
      }

      return result;
   }

   /**
    * This method receives notification of changes to the DataService
    * DataObjects and updates the internal cache of informaiton in response
    * to those changes. Depending upon what has changed, an appropriate
    * event should be created.
    * @param objectId      Id of data source DataObject whose value changed.
    * @param updObject     Updated object
    * @return a notification of this DataObject's status generated by the
    * change in the other DataObject's state if any (may be null)
    **/
   public Vector dataChangeNotify(ObjectId objectId, Object updObject)
   {
      Vector result = null;

      if (updObject != null) {
         if (kDeviceDetectId.equals(objectId) &&
             (updObject instanceof Integer)) {
            result = new Vector();
            int newCommState = ((Integer)updObject).intValue();
            // Any DetectDevice value other than kDeviceNotResponding is treated as responding.
            if (newCommState == kDeviceNotResponding) {
               result = transitionToFault();
            } else {
               result = transitionToNoFault();
	    }

         } else if (kStatusRegisterId.equals(objectId) &&
	            (updObject instanceof Integer)) {
               // The status register only updates the on-battery flag and never produces an event
               // itself; it only chooses which lost event a later fault uses.
               StatusRegisterData srd = new StatusRegisterData((Integer)updObject);
	       // UPS mode 2 means on battery
	       theCachedOnBatteryStatus = (srd.getUpsMode() == 2);
	 }

      }
      return result;
   }

   /**
    * If the current state is not kDeviceResponding, transition
    * to kDeviceResponding and return a vector containing a notification
    * of the appropriate event. Only initialization or a transition from
    * kDeviceNotResponding produces an event.
    * @return a notification of this DataObject's status generated by a normal
    * detect or an empty vector if there is no need to notify anyone.
    **/

   private Vector transitionToNoFault()
   {
      Vector result = new Vector();

      // A normal event is made on the first detection or when recovering from a fault; repeated
      // responding updates return an empty vector.
      if (theCachedValue == null || theCachedValue.intValue() ==
          kDeviceNotResponding) {
         Event event = makeEvent(kNormalEventId);

         undoLastEvent(result, theLastEvent);
         result.addElement(event);
         theLastEvent = event;
         theCachedValue = new Integer(kDeviceResponding);
      }
      return result;
   }

   /**
    * If the current state is not kDeviceNotResponding, transition
    * to kDeviceNotResponding and return a vector containing a notification
    * of the appropriate event. Only initialization or a transition from
    * kDeviceResponding produces an event.
    * @return a notification of this DataObject's status generated by a device
    * fault or an empty vector if there is no need to notify anyone.
    **/
   private Vector transitionToFault()
   {
      Vector result = new Vector();

      if (theCachedValue == null || theCachedValue.intValue() ==
          kDeviceResponding) {
         Event event = null;
         // The first-ever report of no response raises CommunicationNotEstablished; a later loss
         // raises CommunicationLostWhileOnBattery when the last status register showed UPS mode 2,
         // else CommunicationLost.
         if (theCachedValue == null ) {
            event = makeEvent(kFaultInitEventId);
         } else if (theCachedOnBatteryStatus) {
            event = makeEvent(kFaultBattEventId);
         } else {
            event = makeEvent(kFaultEventId);
         }

         undoLastEvent(result, theLastEvent);
         result.addElement(event);
         theLastEvent = event;
         theCachedValue = new Integer(kDeviceNotResponding);
      }
      return result;
   }
}
