/*
 * Raises a load-changed event when the output line load drifts at least theNormalValueRange from
 * the load last reported; the first update only records that load, and later updates inside the
 * range neither report nor move it.
 */
package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.ds.events.internalEvents.guiUpdates.powerSource.OutputLoadChanged;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;

import java.util.Vector;

/**
 * Data object that status for a change in output load of a meritage battery power source
 * line.
 *
 */

public class OutputLoadChange extends BaseStateDataObject implements IDataObject, IStateDataObject
{
	// Oid to track...
	private static final ObjectId kObjectId = OutputLineLoad.kOid;
	private static final ObjectId kChangeEventId = OutputLoadChanged.kOid;
	private static final String kDataObjectName = "OutputLoadChange";

	/**
	 * Boundaries count as change: from 10.0, both 12.0 and 8.0 report, while 11.99 and 8.01 do
	 * not.
	 */
	private int theNormalValueRange = 2;
	private Float theCachedValue = null;

	public OutputLoadChange() {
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
				// The Float update is stored as given; a null first update keeps the object
				// waiting for a reference load.
				theCachedValue = (Float)theUpdate;
			} else {
				if (isOutsideRange(theUpdate)) {
					adminEvent = makeEvent(kChangeEventId);
					v.addElement(adminEvent);

					// In the result the change event comes first, followed by whatever
					// undoLastEvent adds for a new event of the same id.
					undoLastEvent(v, makeEvent(kChangeEventId));
					theCachedValue = (Float)theUpdate;
				}
			}
		}

		return v;
	}

	/**
	 * Returns false for anything not a Float, so the reference load stays put.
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
