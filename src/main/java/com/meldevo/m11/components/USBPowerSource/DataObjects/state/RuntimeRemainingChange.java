/*
 * Emits a runtime-remaining-changed event when the remaining runtime, as an Integer, moves by
 * theNormalValueRange or more from the last reported value; the first update only sets that value.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.ds.events.internalEvents.guiUpdates.powerSource.RuntimeRemainingChanged;
import com.meldevo.m11.ds.powersource.battery.RuntimeRemaining;

import java.util.Vector;

/**
 * Data object that status for a change in runtime remaining of a meritage battery power
 * source.
 *
 */

public class RuntimeRemainingChange extends BaseStateDataObject implements IDataObject, IStateDataObject
{
	// Oid to track...
	private static final ObjectId kObjectId = RuntimeRemaining.kOid;
	private static final ObjectId kChangeEventId = RuntimeRemainingChanged.kOid;
	private static final String kDataObjectName = "RuntimeRemainingChange";

	/**
	 * Integer arithmetic: from 100, the values 101 and 99 are silent, while 102 and 98 report and
	 * become the new reference.
	 */
	private int theNormalValueRange = 2;
	private Integer theCachedValue = null;

	public RuntimeRemainingChange() {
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
				// A non-Integer first update throws ClassCastException from this cast; a null one
				// leaves the reference unset until the next update.
				theCachedValue = (Integer)theUpdate;
			} else {
				if (isOutsideRange(theUpdate)) {
					adminEvent = makeEvent(kChangeEventId);
					v.addElement(adminEvent);

					// undoLastEvent is given a new event with the change id after the reported
					// event has been added.
					undoLastEvent(v, makeEvent(kChangeEventId));
					theCachedValue = (Integer)theUpdate;
				}
			}
		}

		return v;
	}

	/**
	 * Any value that is not an Integer reports no change, so the reference value is kept.
	 */
	private boolean isOutsideRange(Object newValue) {
		boolean isChanged = false;

		/* Type check it first */
		if (newValue instanceof Integer) {
			int nv = (Integer)newValue;
			int ov = theCachedValue.intValue();

			/* If outside range, we have made a change */
			if ((nv >= (ov + theNormalValueRange)) || (nv <= (ov - theNormalValueRange))) {
				isChanged = true;
			}
		}

		return isChanged;
	}
}
