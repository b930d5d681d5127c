/*
 * Exposes the power-profile settings of this component as readable and writable object IDs. Each
 * ID maps onto a getter or setter of a ProfileStore, or onto an apply request sent to a
 * PicardConfigurator. init builds both helpers over the supplied permanent storage, and
 * setDataSource then hands the same data source to both. start and stop flip a flag that gates
 * every get and set: while stopped, reads return an error result and writes report failure instead
 * of throwing. The same instance answers for the component, data source and data consumer
 * interfaces, while event production is delegated to the configurator.
 */
package com.meldevo.m11.components.ProfileManager;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastAddress;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.BroadcastType;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailServer;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailTarget;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.EmailUsername;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.Group;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.PagingEnabled;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Config.ShutdownGuideline;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ApplyProfile;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ApplyProfileQuietly;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.EncodedProfile;
import com.meldevo.m11.ds.Consolidator.PowerProfile.Control.ProfileExists;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

import java.util.Enumeration;
import java.util.Vector;

public class ProfileManager implements IM11Component, IComponent, IDataSource, IDataConsumer {
   /**
    * Supplied by init and passed on to the ProfileStore; no other method in this class reads it.
    */
   private IPermanentStorage thePermanentStorage = null;
   /**
    * Set by start and cleared by stop; get and set test it before looking at the object ID, so a
    * stopped component never throws for an unknown or null ID.
    */
   private boolean theStartedFlag = false;
   /**
    * Both helpers stay null until init runs, and stop, setDataSource, get and set dereference them
    * without checks, so init must be called first.
    */
   private ProfileStore theProfileStore = null;
   private PicardConfigurator thePicardConfigurator = null;
   private IDataSource theDataSource = null;
   private static final String kComponentName = "ProfileManager";
   private static final String kComponentVersion = "1.0";
   /**
    * Built from the same text as kComponentName, so the name and the ID always agree.
    */
   private static final ComponentID kComponentId = new ComponentID("ProfileManager");

   /**
    * Answers only the M11-component and component interface IDs, both with this object. The data
    * source, data consumer and event producer IDs that getInterface accepts are rejected here with
    * InvalidObjectIdException, as is null.
    */
   public Object getInstanceOf(ObjectId anInterfaceID) throws InvalidObjectIdException {
      if (M11Debug.Invocations) M11Debug.enter(this);

      Object theInterface = null;
      if (anInterfaceID == null) {
         throw new InvalidObjectIdException();
      } else if (anInterfaceID.equals(M11Component.kOid)) {
         theInterface = this;
      } else if (anInterfaceID.equals(Component.kOid)) {
         theInterface = this;
      } else {
         throw new InvalidObjectIdException();
      }
      if (M11Debug.Invocations) M11Debug.exit(this);
      return theInterface;
   }

   public void init(IPermanentStorage thePermanentStorage) throws ComponentFailureException {
      if (M11Debug.Invocations) M11Debug.enter(this);

      this.thePermanentStorage = thePermanentStorage;
      theProfileStore = new ProfileStore(this, this.thePermanentStorage);
      // The configurator is built on the store created on the line above, so these two lines must
      // stay in this order; swapping them would pass it null.
      thePicardConfigurator = new PicardConfigurator(theProfileStore);
      if (M11Debug.Invocations) M11Debug.exit(this);
   }

   public void start() throws ComponentFailureException {
      if (M11Debug.Invocations) M11Debug.enter(this);
      // Only the flag changes; the helpers made in init are kept, so a stop followed by start
      // reuses the same store and configurator.
      theStartedFlag = true;
      if (M11Debug.Invocations) M11Debug.exit(this);
   }

   /**
    * The temporary storage is ignored; this overload behaves exactly like start().
    */
   public void start(ITemporaryStorage theTemporaryStorage) throws ComponentFailureException {
      if (M11Debug.Invocations) M11Debug.enter(this);
      start();
      if (M11Debug.Invocations) M11Debug.exit(this);
   }

   public void stop() {
      if (M11Debug.Invocations) M11Debug.enter(this);
      // The flag is cleared before the configurator is stopped; thePicardConfigurator is assigned
      // only in init, so calling stop before init throws NullPointerException.
      theStartedFlag = false;
      thePicardConfigurator.stop();
      if (M11Debug.Invocations) M11Debug.exit(this);
   }

   /**
    * The temporary storage is ignored; this overload behaves exactly like stop().
    */
   public void stop(ITemporaryStorage theTemporaryStorage) {
      if (M11Debug.Invocations) M11Debug.enter(this);
      stop();
      if (M11Debug.Invocations) M11Debug.exit(this);
   }

   /**
    * Neither suspend nor resume changes any state: the started flag keeps its value and only a
    * Critical-level log line is written.
    */
   public void suspend() {
      if (M11Debug.Critical) M11Debug.log("Unsupported M11 Interface method called");
   }

   public void resume() {
      if (M11Debug.Critical) M11Debug.log("Unsupported M11 Interface method called");
   }

   /**
    * Null and unknown IDs both throw InvalidObjectIdException, but only null is logged first.
    */
   public Object getInterface(ObjectId anInterfaceID) throws InvalidObjectIdException {
      if (M11Debug.Invocations) M11Debug.enter(this);

      Object theInterface = null;
      if (anInterfaceID == null) {
         if (M11Debug.Critical) M11Debug.log("Called with anInterfaceID of null");
         throw new InvalidObjectIdException();
      } else if (anInterfaceID.equals(M11Component.kOid)) {
         theInterface = this;
      } else if (anInterfaceID.equals(Component.kOid)) {
         theInterface = this;
      } else if (anInterfaceID.equals(DataSource.kOid)) {
         theInterface = this;
      } else if (anInterfaceID.equals(DataConsumer.kOid)) {
         theInterface = this;
      } else if (anInterfaceID.equals(EventProducer.kOid)) {
         // Event producer requests get the configurator rather than this object, so whatever is
         // obtained through this ID is attached to the configurator, not to the manager.
         theInterface = thePicardConfigurator;
      } else {
         throw new InvalidObjectIdException("Interface Not Supported");
      }

      if (M11Debug.Invocations) M11Debug.exit(this);
      return theInterface;
   }

   public String getComponentName() {
      if (M11Debug.Invocations) M11Debug.enter(this);
      if (M11Debug.Invocations) M11Debug.exit(this);
      return kComponentName;
   }

   public ComponentID getComponentID() {
      if (M11Debug.Invocations) M11Debug.enter(this);
      if (M11Debug.Invocations) M11Debug.exit(this);
      return kComponentId;
   }

   public String getComponentVersion() {
      if (M11Debug.Invocations) M11Debug.enter(this);
      if (M11Debug.Invocations) M11Debug.exit(this);
      return kComponentVersion;
   }

   public void setDataSource(IDataSource theDataSource) {
      if (M11Debug.Invocations) M11Debug.enter(this);
      this.theDataSource = theDataSource;
      // Both helpers receive the same source; calling setDataSource before init throws
      // NullPointerException because neither helper exists yet.
      thePicardConfigurator.setDataSource(this.theDataSource);
      theProfileStore.setDataSource(this.theDataSource);
      if (M11Debug.Invocations) M11Debug.exit(this);
   }

   public GetResult get(ObjectId anObjectID) throws InvalidObjectIdException, CommunicationException {
      if (M11Debug.Invocations) M11Debug.enter(this);

      GetResult theGetResult = new GetResult();

      // The result is logged while still empty, before any value or error is put into it.
      if (M11Debug.M11) M11Debug.logGet(this, anObjectID, theGetResult);

      // The null check sits inside this branch, so a null ID while stopped yields an error result
      // rather than InvalidObjectIdException.
      if (theStartedFlag) {
         // --- If anObjectID is null, throw a InvalidObjectIdException
         if (anObjectID == null) {
            throw new InvalidObjectIdException();

         } else if (anObjectID.equals(EmailEnabled.kOid)) {
            // Primitive booleans and ints from the store are boxed into Boolean and Integer, the
            // same classes set demands for these IDs, so a value read here can be written back
            // unchanged.
            theGetResult.setValue(new Boolean(theProfileStore.getEmailEnabled()));
         } else if (anObjectID.equals(EmailTarget.kOid)) {
            theGetResult.setValue(theProfileStore.getEmailTarget());
         } else if (anObjectID.equals(EmailServer.kOid)) {
            theGetResult.setValue(theProfileStore.getEmailServer());
         } else if (anObjectID.equals(EmailUsername.kOid)) {
            theGetResult.setValue(theProfileStore.getEmailUsername());
         } else if (anObjectID.equals(BroadcastEnabled.kOid)) {
            theGetResult.setValue(new Boolean(theProfileStore.getBroadcastEnabled()));
         } else if (anObjectID.equals(BroadcastAddress.kOid)) {
            theGetResult.setValue(theProfileStore.getBroadcastAddress());
         } else if (anObjectID.equals(BroadcastType.kOid)) {
            theGetResult.setValue(new Integer(theProfileStore.getBroadcastType()));
         } else if (anObjectID.equals(ShutdownGuideline.kOid)) {
            theGetResult.setValue(new Integer(theProfileStore.getShutdownGuideline()));
         } else if (anObjectID.equals(ProfileExists.kOid)) {
            // ProfileExists and EncodedProfile are read-only through this interface: set has no
            // branch for them and throws InvalidObjectIdException. ProfileExists is raised as a
            // side effect of writing ShutdownGuideline.
            theGetResult.setValue(new Boolean(theProfileStore.getProfileExists()));
         } else if (anObjectID.equals(EncodedProfile.kOid)) {
            theGetResult.setValue(theProfileStore.getEncodedProfile());
         } else if (anObjectID.equals(PagingEnabled.kOid)) {
            theGetResult.setValue(new Boolean(theProfileStore.getPagingEnabled()));
         } else {
            throw new InvalidObjectIdException();
         }
      } else {
         theGetResult.setError();
      }
      if (M11Debug.Invocations) M11Debug.exit(this);
      return theGetResult;
   }

   /**
    * aParam is never used; the call is the plain single-argument read.
    */
   public GetResult get(ObjectId anObjectID, Object aParam) throws
      InvalidObjectIdException, CommunicationException {
      if (M11Debug.Invocations) M11Debug.enter(this);
      GetResult result = get(anObjectID);
      if (M11Debug.Invocations) M11Debug.exit(this);
      return result;
   }

   public GetResult get(ObjectId anObjectID, int anActionID) throws InvalidObjectIdException, CommunicationException {
      if (M11Debug.Invocations) M11Debug.enter(this);
      GetResult theGetResult = new GetResult();

      // Logged with the empty result created above; in cases 0, 2 and 3 that object is replaced,
      // so the one returned is not the one logged.
      if (M11Debug.M11) M11Debug.logGet(this, anObjectID, anActionID, theGetResult);

      // Action codes: 0 performs a normal read, 1 reports Availability(true) for any ID without
      // checking the ID or the started flag, 2 and 3 always return an error result, and any other
      // code throws InvalidObjectIdException even when the ID is valid. For example,
      // get(EmailServer.kOid, 1) yields Availability(true) even while stopped.
      switch (anActionID) {
         case 0:
            theGetResult = get(anObjectID);
            break;
         case 1:
            theGetResult.setValue(new Availability(true));
            break;
         case 2:
            theGetResult = new GetResult();
            theGetResult.setError();
            break;
         case 3:
            theGetResult = new GetResult();
            theGetResult.setError();
            break;
         default:
            throw new InvalidObjectIdException();
      }
      if (M11Debug.Invocations) M11Debug.exit(this);
      return theGetResult;
   }

   public SetResult set(ObjectId anObjectID, Object aValue) throws
            InvalidValueException, InvalidObjectIdException, CommunicationException {

      if (M11Debug.Invocations) M11Debug.enter(this);
      SetResult theSetResult = new SetResult();

      if (M11Debug.M11) M11Debug.logSet(this, anObjectID, aValue, theSetResult);

      // Set is checked against the same started flag as get, so writes are refused after stop even
      // though the store still exists.
      if (theStartedFlag) {
         if (anObjectID == null) {
            throw new InvalidObjectIdException();

         } else if (anObjectID.equals(EmailEnabled.kOid)) {
            // An exact class check: null or a value of another class, such as an Integer for this
            // flag, throws InvalidValueException instead of returning a failed result.
            if((aValue == null) || ((aValue.getClass()) != (java.lang.Boolean.class))) {
               throw new InvalidValueException();
            } else {
               Boolean value = (Boolean)aValue;
               theSetResult.setSuccessful(theProfileStore.setEmailEnabled( value.booleanValue() ));
            }
         } else if (anObjectID.equals(EmailTarget.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.String.class))) {
               throw new InvalidValueException();
            } else {
               String value = (String)aValue;
               theSetResult.setSuccessful(theProfileStore.setEmailTarget(value));
            }
         } else if (anObjectID.equals(EmailServer.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.String.class))) {
               throw new InvalidValueException();
            } else {
               String value = (String)aValue;
               theSetResult.setSuccessful(theProfileStore.setEmailServer(value));
            }
         } else if (anObjectID.equals(EmailUsername.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.String.class))) {
               throw new InvalidValueException();
            } else {
               String value = (String)aValue;
               theSetResult.setSuccessful(theProfileStore.setEmailUsername(value));
            }
         } else if (anObjectID.equals(BroadcastEnabled.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.Boolean.class))) {
               throw new InvalidValueException();
            } else {
               Boolean value = (Boolean)aValue;
               // Each setter's boolean return becomes the success flag of the result, so a store
               // that rejects the write is reported as an unsuccessful set rather than as an
               // exception.
               theSetResult.setSuccessful(theProfileStore.setBroadcastEnabled(value.booleanValue()));
            }
         } else if (anObjectID.equals(BroadcastAddress.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.String.class))) {
               throw new InvalidValueException();
            } else {
               String value = (String)aValue;
               theSetResult.setSuccessful(theProfileStore.setBroadcastAddress(value));
            }
         } else if (anObjectID.equals(BroadcastType.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.Integer.class))) {
               throw new InvalidValueException();
            } else {
               Integer value = (Integer)aValue;
               theSetResult.setSuccessful(theProfileStore.setBroadcastType(value.intValue()));
            }
         } else if (anObjectID.equals(ShutdownGuideline.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.Integer.class))) {
               throw new InvalidValueException();
            } else {
               Integer value = (Integer)aValue;
               // Because && short-circuits, setProfileExists(true) runs only when the guideline
               // write returns true; a false from setShutdownGuideline leaves ProfileExists
               // untouched and reports failure.
               theSetResult.setSuccessful(    theProfileStore.setShutdownGuideline(value.intValue())
                                              && theProfileStore.setProfileExists(true));
            }
         } else if (anObjectID.equals(ApplyProfile.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.String.class))) {
               throw new InvalidValueException();
            } else {
               String value = (String)aValue;
               // Unlike the other branches, setSuccessful is not called here; theSetResult is
               // passed to the configurator along with the profile string and false, and whatever
               // the configurator does with it is returned.
               thePicardConfigurator.startApplyProfileThread(value, false, theSetResult);
            }
         } else if (anObjectID.equals(ApplyProfileQuietly.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.String.class))) {
               throw new InvalidValueException();
            } else {
               String value = (String)aValue;
               // The only difference from ApplyProfile is the true argument passed to the
               // configurator.
               thePicardConfigurator.startApplyProfileThread(value, true, theSetResult);
            }
         } else if (anObjectID.equals(PagingEnabled.kOid)) {
            if((aValue == null) || ((aValue.getClass()) != (java.lang.Boolean.class))) {
               throw new InvalidValueException();
            } else {
               Boolean value = (Boolean)aValue;
               theSetResult.setSuccessful(theProfileStore.setPagingEnabled(value.booleanValue()));
            }
         } else {
            // An ID this component does not handle, including the read-only ProfileExists and
            // EncodedProfile, throws only while started.
            throw new InvalidObjectIdException();
         }
      } else {
         // While stopped, a write reports failure without checking the ID or value, so null or
         // unknown IDs do not throw.
         theSetResult.setSuccessful(false);
      }
      if (M11Debug.Invocations) M11Debug.exit(this);
      return theSetResult;
   }

   public Enumeration getSupportedOids() {
      if (M11Debug.Invocations) M11Debug.enter(this);

      // Lists only the two group IDs, one from the Config package and one from Control, rather
      // than each object ID that get and set handle; the Control group is written fully qualified
      // because Group is already imported from Config.
      Vector v = new Vector();

      v.addElement(Group.kOid);
      v.addElement(com.meldevo.m11.ds.Consolidator.PowerProfile.Control.Group.kOid);

      if (M11Debug.Invocations) M11Debug.exit(this);
      return v.elements();
   }
}
