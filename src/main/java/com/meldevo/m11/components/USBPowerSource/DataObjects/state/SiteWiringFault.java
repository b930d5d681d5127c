/*
 * Keeps a site-wiring fault flag, decoded from abnormal condition register updates, and emits a
 * fault event when the flag goes on and a normal event when it goes off. dataChangeNotify wraps
 * each Integer register value in AbnormalConditionRegisterData and picks transitionFromFault or
 * transitionFromNoFault by the current flag; each acts only when the register disagrees with the
 * flag. The flag starts FALSE, so getData answers from construction onward, and a register that is
 * already clear at start raises nothing.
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringNormal;
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegister;
import com.meldevo.m11.ds.powersource.device.AbnormalConditionRegisterData;

import java.util.Vector;

/**
 * State data object that represents a generic (aggregate device ready) object tracking
 * site wiring fault conditions for a battery power source.
 *
 * <B>Important Note:</B> Although part of an aggregate object, this data enforces a strict
 * requirement of the base IDataObject interface, that the data exposed by this data object
 * must be valid (default is FALSE) at instantiation to avoid triggering an event
 * at construction.
 *
 */
public class SiteWiringFault extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
	/**
	 * The class name is fully qualified because the event class shares this class's simple name.
	 */
	private static final ObjectId kFaultEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringFault.kOid;

	private static final ObjectId kNormalEventId = SiteWiringNormal.kOid;
	private static final ObjectId kAbnormalCondId = AbnormalConditionRegister.kOid;
	private static final String kDataObjectName = "SiteWiringFault";

	/**
	 * Id of the flag exposed through getData, qualified for the same name clash.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.SiteWiringFault.kOid;

	/**
	 * Only ever assigned TRUE or FALSE, so the null checks in getData never see null.
	 */
	private Boolean theCachedValue = Boolean.FALSE;
	/**
	 * Last event emitted, passed to undoLastEvent before the next one is added.
	 */
	private Event theLastEvent = null;

	private IPowerSourceDataSource thePowerSourceDataSource;

	public SiteWiringFault(IPowerSourceDataSource aPowerSourceDataSource)
	{
		super();

		thePowerSourceDataSource = aPowerSourceDataSource;

		setDataObjectName(kDataObjectName);

		addSupportedOid(kObjectId);
	}

	/**
	 * Attribute 0 returns the flag, attribute 1 always reports available because the flag is never
	 * null, other attributes set an error, and unsupported ids throw.
	 */
	public GetResult getData(ObjectId oid, int attribute) throws InvalidObjectIdException, NotInitializedException {
		if (false == supportsOid(oid)) {
			DEBUG.Trace(kDataObjectName + " invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch (attribute) {
		case 0:
			if (null != theCachedValue) {
				result.setValue(theCachedValue);
			} else {
				throw new NotInitializedException();
			}
			break;
		case 1:
			result.setValue((theCachedValue == null) ? BaseDataObject.kNotAvailable : BaseDataObject.kAvailable);
			break;
		default:
			result.setError();
			break;
		}

		return result;
	}

	public Vector dataChangeNotify(ObjectId oid, Object theUpdate)
	{
		Vector v = null;

		// A null value, another oid or a non-Integer value returns null rather than an empty
		// vector, as does an update that changes nothing.
		if (null != theUpdate && kAbnormalCondId.equals(oid) && theUpdate instanceof Integer) {
			AbnormalConditionRegisterData updateRegister = new AbnormalConditionRegisterData(((Integer) theUpdate));

			if (theCachedValue.booleanValue() == true) {  // current state is Fault condition present
				v = transitionFromFault(updateRegister);

			} else {
				v = transitionFromNoFault(updateRegister);
			}
		}

		return v;
	}

	/**
	 * Example: register updates reporting fault, fault, then clear give a fault event, null, then
	 * a normal event; only the first and last change the flag.
	 */
	private Vector transitionFromNoFault(AbnormalConditionRegisterData updateRegister) {
		Vector v = null;
		Event aEvent = null;

		if (updateRegister.isSiteWiringFault()) {
			v = new Vector();

			aEvent = makeEvent(kFaultEventId);

			// undoLastEvent runs on the new vector before the fault event is appended.
			undoLastEvent(v, theLastEvent);
			v.addElement(aEvent);
			theLastEvent = aEvent;

			theCachedValue = Boolean.TRUE;
		}

		return v;
	}

	private Vector transitionFromFault(AbnormalConditionRegisterData updateRegister) {
		Vector v = null;
		Event aEvent = null;

		// While the register keeps reporting the fault this returns null; the first report without
		// it emits the normal event and clears the flag.
		if (!updateRegister.isSiteWiringFault()) {
			v = new Vector();

			aEvent = makeEvent(kNormalEventId);

			undoLastEvent(v, theLastEvent);
			v.addElement(aEvent);
			theLastEvent = aEvent;

			theCachedValue = Boolean.FALSE;
		}

		return v;
	}
}
