/*
 * Reports a change event when the internal battery temperature moves at least theNormalValueRange
 * away from a baseline; the first update only sets the baseline, and the baseline moves only when
 * an event fires.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.ds.events.internalEvents.guiUpdates.powerSource.InternalTempChanged;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;

import java.util.Vector;

/**
 * Data object that status for a change in internal temperature of a meritage battery power source.
 *
 */

public class InternalTempChange extends BaseStateDataObject implements IDataObject, IStateDataObject
{
	// Oid to track...
	private static final ObjectId kObjectId = InternalBatteryTemp.kOid;
	private static final ObjectId kChangeEventId = InternalTempChanged.kOid;
	private static final String kDataObjectName = "InternalTempChange";

	/**
	 * Example: baseline 30.0, updates 31.0 then 31.9 raise nothing since each is compared to 30.0;
	 * 32.0 raises the event and becomes the new baseline.
	 */
	private int theNormalValueRange = 2;
	private Float theCachedValue = null;

	public InternalTempChange() {
		setDataObjectName(kDataObjectName);
	}

	public Vector dataChangeNotify(ObjectId oid, Object theUpdate)
	{
		Vector v = new Vector();
		Event adminEvent = null;

		if (null == oid) {
			return v;
		}

		if (oid.equals(kObjectId)) {
			if (null == theCachedValue) {
				// A null first update leaves the baseline null, so the next update becomes the
				// baseline instead.
				theCachedValue = (Float)theUpdate;
			} else {
				if (isOutsideRange(theUpdate)) {
					adminEvent = makeEvent(kChangeEventId);
					v.addElement(adminEvent);

					// The new event is appended before undoLastEvent receives a freshly made event
					// with the same id.
					undoLastEvent(v, makeEvent(kChangeEventId));
					theCachedValue = (Float)theUpdate;
				}
			}
		}

		return v;
	}

	/**
	 * Any value that is not a Float returns false, leaving the baseline unchanged.
	 */
	private boolean isOutsideRange(Object newValue) {
		boolean isChanged = false;

		/* Type check it first */
		if (newValue instanceof Float) {
			float nv = (Float)newValue;
			float ov = theCachedValue.floatValue();

			/* If outside range, we have made a change */
			if ((nv >= (ov + theNormalValueRange)) || (nv <= (ov - theNormalValueRange))) {
				isChanged = true;
			}
		}

		return isChanged;
	}
}
