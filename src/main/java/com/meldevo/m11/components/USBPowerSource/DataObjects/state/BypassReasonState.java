/*
 * Tracks whether the power source is in bypass and why, using Boolean updates from two source
 * objects, and reports both facts as cached integers. dataChangeNotify sends a by-command update
 * to processReasonByCommand and an internal-fault update to processReasonInternalFault. Each
 * handler moves the shared pair theCachedBypassStatus and theCachedReason between not-in-bypass
 * with reason None and in-bypass with its own reason, emitting one event per move. Because both
 * handlers read the same pair, a bypass entered for one reason can only be left by a false from
 * that same source. getData then serves the two cached values, or availability, with no further
 * lookup.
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
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassInternalFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassMaintenance;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassUserInitiated;
import com.meldevo.m11.ds.powersource.bypass.BypassReason;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.bypass.InBypassByCommand;
import com.meldevo.m11.ds.powersource.bypass.InternalFaultState;

import java.util.Vector;

/**
 * The BypassReasonState class provides the bypass state and the reason for
 * an entry into bypass.
 *
 * The reason is None when not in bypass, Software when bypass was entered by
 * command, and Hardware when bypass was entered due to an internal fault.
 */
public class BypassReasonState extends BaseStateDataObject
   implements IReadableDataObject, IStateDataObject
{
   //******************************************************************//
   //   Constants
   //******************************************************************//

   private static final ObjectId kObjectId = BypassReason.kOid;
   /**
    * Second OID served by getData; a read of it returns theCachedBypassStatus rather than the
    * reason.
    */
   private static final ObjectId kBypassStateId = BypassState.kOid;
   /**
    * Reason codes held in theCachedReason: None pairs with not-in-bypass, Hardware with a fault
    * entry and Software with a command entry.
    */
   private static final int kReasonNone = 1;
   private static final int kReasonHardware = 2;
   private static final int kReasonSwitched = 3;
   private static final int kReasonSoftware = 4;

   /**
    * Bypass status codes held in theCachedBypassStatus; only kInBypass and kNotInBypass are ever
    * assigned in this class.
    */
   private static final int kInBypass = 3;
   private static final int kNotInBypass = 2;
   private static final int kUnknownBypass = 1;

   /**
    * Event OIDs passed to makeEvent: the fault event for a hardware entry, the user event for a
    * command entry and the normal event for either exit.
    */
   private static final ObjectId kMaintEventId = BypassMaintenance.kOid;
   private static final ObjectId kFaultEventId = BypassInternalFault.kOid;
   private static final ObjectId kUserEventId = BypassUserInitiated.kOid;
   private static final ObjectId kNormalEventId = BypassEnded.kOid;

   private static final ObjectId kBypassStateOid = BypassState.kOid;

   /**
    * Source objects whose changes dataChangeNotify reacts to; updates for any other OID are
    * ignored.
    */
   private static final ObjectId kBypassByCommandOid = InBypassByCommand.kOid;

   private static final ObjectId kBypassInternalFaultOid =
   InternalFaultState.kOid;

   private static final String kDataObjectName = "BypassReasonState";

   //******************************************************************//
   //   Data Members
   //******************************************************************//

   private IPowerSourceDataSource thePowerSource;
   /**
    * The object starts as not in bypass with reason None, so getData returns values before any
    * update instead of throwing.
    */
   private int theCachedReason = kReasonNone;
   private int theCachedBypassStatus = kNotInBypass;

   //******************************************************************//
   //   Constructors
   //******************************************************************//

   /**
    * CTOR - Initializes the data object.
    * @param thePowerSource - power source implementation class.
    */
   public BypassReasonState(IPowerSourceDataSource thePowerSource)
   {
      this.thePowerSource = thePowerSource;
      setDataObjectName(kDataObjectName);
      addSupportedOid(kObjectId);
      addSupportedOid(kBypassStateId);
   }

   //******************************************************************//
   //   Public Methods
   //******************************************************************//

   //*****************************************************************************
   /**
    *  getData - see interface javadoc.
    */
   public GetResult getData(ObjectId objectId, int formatType)
   throws InvalidObjectIdException, NotInitializedException
   {
      // Only kObjectId and kBypassStateId, registered in the constructor, pass this check.
      if (!supportsOid(objectId)) {
         if (M11Debug.Development)
            M11Debug.log("BypassReasonState invalid oid exception");
         throw new InvalidObjectIdException();
      }
      GetResult result = new GetResult();

      switch (formatType) {
         // Format 0 picks the cached field by OID; for example, after a command entry kObjectId
         // returns 4 while kBypassStateId returns 3.
         case 0:    // cached value
            if (objectId.equals(kObjectId))
               result.setValue( new Integer(theCachedReason));
            else if (objectId.equals(kBypassStateId))
               result.setValue( new Integer(theCachedBypassStatus));
            break;
         // Always reported as available, since both fields are set at construction.
         case 1:    // availability
            result.setValue(BaseDataObject.kAvailable);
            break;
         // Any other format yields an error result rather than an exception.
         default:    
            result.setError();
            break;
      }

      return result;
   }

   /**
    * This method receives and handles notification of data changes in
    * DataService DataObjects when they occur.
    * @param objectId      Id of data source DataObject whose value changed.
    * @param updObject     Updated object
    * @return a notification of this DataObject's status generated by the
    * change in the other DataObject's state if any (may be empty)
    */
   public Vector dataChangeNotify(ObjectId objectId, Object updObject)
   {
      // Always returns a Vector, which is empty when the OID is neither source, the value is null,
      // or nothing changes.
      Vector result = new Vector();

      if (updObject != null) {

         if (kBypassByCommandOid.equals(objectId)) {
            processReasonByCommand(result, updObject);
         } else if (kBypassInternalFaultOid.equals(objectId)) {
            processReasonInternalFault(result, updObject);
         }
      }

      return result;
   }

   private void processReasonByCommand(Vector result, Object updObject)
   {
      // Exit branch: only a bypass entered by command can be left here. For example, while in
      // bypass for a hardware fault neither branch matches, so a command update is ignored.
      if ((theCachedBypassStatus == kInBypass)
          && (theCachedReason == kReasonSoftware)) {   // In bypass by command
         if ((updObject != null) && (updObject instanceof Boolean)){
            // Only false leaves bypass; a repeated true while already in bypass by command does
            // nothing.
            if (!((Boolean)updObject).booleanValue()) {
               theCachedBypassStatus = kNotInBypass;
               theCachedReason = kReasonNone;
               Event event = makeEvent(kNormalEventId);
               
               // undoLastEvent runs first, so whatever it adds for the previous event precedes the
               // new event in result; theLastEvent is then replaced for the next transition.
               undoLastEvent(result, theLastEvent);
               result.addElement(event);
               theLastEvent = event;
            }
         }
      } else if ((theCachedBypassStatus == kNotInBypass)
                 && (updObject != null)){
         // Entry branch: a true while not in bypass enters bypass with reason Software, while a
         // false here changes nothing.
         if (updObject instanceof Boolean) {
            if (((Boolean)updObject).booleanValue()) {
               theCachedBypassStatus = kInBypass;
               theCachedReason = kReasonSoftware;
               Event event = makeEvent(kUserEventId);
               undoLastEvent(result, theLastEvent);
               result.addElement(event);
               theLastEvent = event;
            }
         }
      }      
           
   }

   private void processReasonInternalFault(Vector result, Object updObject)
   {
      // Mirrors processReasonByCommand for the fault source: only a fault entry can be cleared by
      // a false from this source.
      if ((theCachedBypassStatus == kInBypass)
          && (theCachedReason == kReasonHardware)) {   // In bypass by fault
         if ((updObject != null) && (updObject instanceof Boolean)){
            if (!((Boolean)updObject).booleanValue()) {
               theCachedBypassStatus = kNotInBypass;
               theCachedReason = kReasonNone;
               Event event = makeEvent(kNormalEventId);
               
               undoLastEvent(result, theLastEvent);
               result.addElement(event);
               theLastEvent = event;
            }
         }
      } else if ((theCachedBypassStatus == kNotInBypass)
                 && (updObject != null)){
         if (updObject instanceof Boolean) {
            // For example, from not in bypass a true sets status 3 and reason 2 and emits the
            // fault event; a later false from the command source leaves this state untouched.
            if (((Boolean)updObject).booleanValue()) {
               theCachedBypassStatus = kInBypass;
               theCachedReason = kReasonHardware;
               Event event = makeEvent(kFaultEventId);
               undoLastEvent(result, theLastEvent);
               result.addElement(event);
               theLastEvent = event;
            }
         }
      }      
           
   }

}
