/*
 * Derives the environment monitor's communication status and emits established and lost events as
 * that status changes. dataChangeNotify passes integer status updates to processComChange. It
 * treats any update from the firmware-revision, temperature, humidity or contact objects as proof
 * of contact and hands it to processComEstablished. Both methods share theCachedValue and
 * theLastEvent. Once a confirm update arrives, theConfirmedFlag latches true and every later
 * notification returns an empty Vector. getData serves the cached status and throws until the
 * first status or probe update has set it.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.environment.ConfirmEnvironmentCommLost;
import com.meldevo.m11.ds.environment.EnvironmentCommunicationStatus;
import com.meldevo.m11.ds.environment.EnvironmentFirmwareRevision;
import com.meldevo.m11.ds.environment.contacts.ContactPosition1;
import com.meldevo.m11.ds.environment.contacts.ContactPosition2;
import com.meldevo.m11.ds.environment.contacts.ContactPosition3;
import com.meldevo.m11.ds.environment.contacts.ContactPosition4;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;

import java.util.Vector;

/**
 * This class is responsible for handling state and event information for the
 * environment communication status data source.<br>
 *
 **/
public class EnvironmentCommunication extends BaseStateDataObject
      implements IReadableDataObject, IStateDataObject
{
   //******************************************************************//
   //   Data Members
   //******************************************************************//

   private IPowerSourceDataSource thePowerSource;
   /**
    * Null until the first status or probe update; while it is null, getData format 0 throws and
    * availability reports not available.
    */
   private Integer theCachedValue = null;
   /**
    * The event most recently emitted by this class, handed to undoLastEvent before the next one is
    * emitted.
    */
   private Event theLastEvent = null;
   /**
    * Set only by a confirm update and never cleared in this class, so from then on
    * dataChangeNotify ignores all input.
    */
   private boolean theConfirmedFlag = false;

   //******************************************************************//
   //   Constants
   //******************************************************************//
   private static final int kComEstablished = 2;
   /**
    * Status codes kept in theCachedValue are 2 for established and 3 for lost; incoming values
    * other than these are ignored.
    */
   private static final int kComLost = 3;
   private static final ObjectId kComLostEventId = EnvironmentCommunicationLost.kOid;
   private static final ObjectId kComEstEventId = EnvironmentCommunicationEstablished.kOid;
   private static final String kDataObjectName = "EnvironmentCommunication";
   private static final ObjectId kObjectId = EnvironmentCommunicationStatus.kOid;
   private static final ObjectId kEnvFirmwareRev = EnvironmentFirmwareRevision.kOid;
   private static final ObjectId kProbe1TempChangedId = TempProbe1.kOid;
   private static final ObjectId kProbe2TempChangedId = TempProbe2.kOid;
   private static final ObjectId kProbe1HumidityChangedId = HumidityProbe1.kOid;
   private static final ObjectId kProbe2HumidityChangedId = HumidityProbe2.kOid;
   private static final ObjectId kContact1ChangedId = ContactPosition1.kOid;
   private static final ObjectId kContact2ChangedId = ContactPosition2.kOid;
   private static final ObjectId kContact3ChangedId = ContactPosition3.kOid;
   private static final ObjectId kContact4ChangedId = ContactPosition4.kOid;
   /**
    * OID whose update confirms the communication loss and freezes this object.
    */
   private static final ObjectId kConfirmId = ConfirmEnvironmentCommLost.kOid;


   //******************************************************************//
   //   Constructors
   //******************************************************************//

   /**
    * @param thePowerSource - power source implementation class.
    **/
   public EnvironmentCommunication(IPowerSourceDataSource thePowerSource)
   {
      this.thePowerSource = thePowerSource;
      setDataObjectName(kDataObjectName);
      // Only the status OID is served by getData, although dataChangeNotify listens to many other
      // OIDs.
      addSupportedOid(kObjectId);
   }

   //******************************************************************//
   //   Public Methods
   //******************************************************************//

   //*****************************************************************************
   /**
    * @see IDataObject#getData
    **/

   public GetResult getData(ObjectId objectId, int formatType)
         throws InvalidObjectIdException, NotInitializedException
   {
      if (!supportsOid(objectId)) {
         DEBUG.Trace("EnvironmentCommunication invalid oid exception");
         throw new InvalidObjectIdException();
      }
      GetResult result = new GetResult();

      switch (formatType) {
         case 0:    // cached value
            // Format 0 returns the cached Integer, which is 2 or 3.
            if (theCachedValue != null) {
               result.setValue(theCachedValue);
            } else {
               throw new NotInitializedException();
            }
            break;
         case 1:    // availability
            result.setValue((null == theCachedValue) ? BaseDataObject.kNotAvailable : BaseDataObject.kAvailable);
            break;
         // Unknown formats give an error result rather than an exception.
         default:
            result.setError();
            break;
      }

      return result;
   }
//*****************************************************************************

   /**
    * This method receives notification of changes to the DataService
    * DataObjects and updates the internal cache of informaiton in response
    * to those changes. Depending upon what has changed, an appropriate
    * event should be created.
    *
    * @param objectId      Id of data source DataObject whose value changed.
    * @param updObject     Updated object
    * @return a notification of this DataObject's status generated by the
    *         change in the other DataObject's state if any (may be empty)
    */
   public Vector dataChangeNotify(ObjectId objectId, Object updObject)
   {
      Vector result = new Vector();

      // A null OID or value yields an empty Vector, never null.
      if (objectId != null && updObject != null) {
         if (theConfirmedFlag == false) {
            if (objectId.equals(kObjectId)) {
               Integer updatedValue = null;
               try {
                  // A value that is not an Integer throws ClassCastException, which is swallowed;
                  // updatedValue stays null and the update is skipped.
                  updatedValue = (Integer) updObject;
               } catch (Exception ignore) {
               }
               if (updatedValue != null) {
                  result.addAll(processComChange(updatedValue));
               }

            } else if (objectId.equals(kEnvFirmwareRev)
                  || objectId.equals(kProbe1TempChangedId)
                  || objectId.equals(kProbe2TempChangedId)
                  || objectId.equals(kProbe1HumidityChangedId)
                  || objectId.equals(kProbe2HumidityChangedId)
                  || objectId.equals(kContact1ChangedId)
                  || objectId.equals(kContact2ChangedId)
                  || objectId.equals(kContact3ChangedId)
                  || objectId.equals(kContact4ChangedId) ) {
               // Any reading from these objects means the device is responding, so it counts as
               // established even without a status update.
               result.addAll(processComEstablished());
            } else if (objectId.equals(kConfirmId)) {
               theConfirmedFlag = true;
               // Passes a fresh lost event rather than theLastEvent, and leaves theLastEvent and
               // theCachedValue as they were.
               undoLastEvent(result, new Event(kComLostEventId));
            }

         }
      }
      return result;
   }


   //*****************************************************************************
   /**
    * Handles changes from the kObjectId.
    *
    * @param updatedValue      Updated object
    * @return a notification of this DataObject's status generated by this change.
    */
   private Vector processComChange(Integer updatedValue)
   {
      Vector result = new Vector();

      if (updatedValue != null && updatedValue.intValue() == kComEstablished) {
         // The first status value only seeds the cache, with no event, so the inequality check
         // below is false. For example, a first 3 sets the cache to 3 silently, and only a later 2
         // emits an established event.
         if (theCachedValue == null) {
            theCachedValue = new Integer(kComEstablished);
         }
         if (theCachedValue.intValue() != kComEstablished) {
            // undoLastEvent runs before the new event is added, so whatever it puts in result
            // comes first.
            undoLastEvent(result, theLastEvent);
            Event event = makeEvent(kComEstEventId);
            result.addElement(event);
            theLastEvent = event;
            theCachedValue = new Integer(kComEstablished);
         }
      } else if (updatedValue != null && updatedValue.intValue() == kComLost) {
         // The same seeding and transition rule applies to a lost value; a repeated 3 produces
         // nothing.
         if (theCachedValue == null) {
            theCachedValue = new Integer(kComLost);
         }
         if (theCachedValue.intValue() != kComLost) {
            undoLastEvent(result, theLastEvent);
            Event event = makeEvent(kComLostEventId);
            result.addElement(event);
            theLastEvent = event;
            theCachedValue = new Integer(kComLost);
         }

      }
      return result;
   }
//*****************************************************************************

   /**
    * Handles value changes for all probes/contacts
    * If the current state is not kComStablished, transition
    * to kComStablished and return a vector containing a notification
    * of the appropriate event.
    *
    * @return a notification of this DataObject's status generated by a normal
    *         detect or an empty vector if there is no need to notify anyone.
    */
   private Vector processComEstablished()
   {
      Vector result = new Vector();
      // Unlike processComChange, a null cache here does emit an established event, so the first
      // probe reading announces the connection; a further reading while already at 2 returns an
      // empty Vector.
      if (theCachedValue == null || theCachedValue.intValue() != kComEstablished) {
         undoLastEvent(result, theLastEvent);
         Event event = makeEvent(kComEstEventId);
         result.addElement(event);
         theLastEvent = event;
         theCachedValue = new Integer(kComEstablished);
      }
      return result;
   }
//*****************************************************************************

}
