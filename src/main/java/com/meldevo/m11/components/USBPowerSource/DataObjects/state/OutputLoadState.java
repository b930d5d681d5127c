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
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadThresholdExceeded;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLoadThreshold;

import java.util.Vector;

/**
 * Data object that status for a change in output load of a meritage battery power source
 * line.
 *
 * This data object expects to report an event when the measured load exceeds or
 * returns to a value equal to or less than that indicated by the theLoadThreshold metric.
 *
 *
 */

public class OutputLoadState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
	private IPowerSourceDataSource thePowerSource;
	private Float theCachedLoad = null;
	private Integer theCachedThreshold = null;
	private Boolean theCachedValue = null;

	private static final ObjectId kFaultEventId = OutputLoadThresholdExceeded.kOid;
	private static final ObjectId kNormalEventId = OutputLoadInRange.kOid;

	private static final ObjectId kOutputLoadId = OutputLineLoad.kOid;
	private static final ObjectId kLoadThresholdId = OutputLoadThreshold.kOid;
	private static final String kDataObjectName = "OutputLoadState";

	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.output.OutputLoadState.kOid;


	public OutputLoadState(IPowerSourceDataSource aPowerSourceDataSource) {
		super();

		thePowerSource = aPowerSourceDataSource;

		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * Attribute 0 fails until a load has first been compared. Attribute 3 returns a formatter
	 * bound to this object.
	 */
	public GetResult getData(ObjectId oid, int attribute) throws InvalidObjectIdException, NotInitializedException {
		if (false == supportsOid(oid)) {
			DEBUG.Trace(kDataObjectName + " invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch(attribute) {
		case 0:
			if (null != theCachedValue) {
				result.setValue(theCachedValue);
			} else {
				throw new NotInitializedException();
			}
			break;
		case 1:
			result.setValue((null == theCachedValue) ? BaseDataObject.kNotAvailable : BaseDataObject.kAvailable);
			break;
		case 3:
			result.setValue(new TranslatingFormatter(this));
			break;
		default:
			result.setError();
		}

		return result;
	}

	/**
	 * Called from IDataSource notify method to process a change to the output
	 * load or to the load threshold.
	 *
	 * Caches value and values from other objects need to calculate status.
	 *
	 * @param oid id of the changed object
	 * @param theUpdate the new value
	 * @return vector containing any generated event or null
	 */
	public Vector dataChangeNotify(ObjectId oid, Object theUpdate)
	{
		// Returns null, not an empty vector, when nothing changes or when the id or type does not
		// match. Load must be a Float and the threshold an Integer.
		Vector v = null;

		if (kOutputLoadId.equals(oid) && theUpdate instanceof Float) {
			v = processLoadChange((Float)theUpdate);
		} else {
			if (kLoadThresholdId.equals(oid) && theUpdate instanceof Integer) {
				v = processThresholdChange((Integer)theUpdate);
			}
		}

		return v;
	}

	private Vector processLoadChange(Float newLoad) {
		// A threshold not yet known is read once from the device. On a failed read the threshold
		// stays null and load is treated as not in violation.
		if (null == theCachedThreshold) {
			try {
				GetResult theGetResult = thePowerSource.getNonCached(kLoadThresholdId);

				if (theGetResult.hasError()) {
				} else {
					theCachedThreshold = (Integer)theGetResult.getValue();
				}
			}
			catch (Exception ex) {
			}
		}

		this.theCachedLoad = newLoad;

		return this.processAllChanges();
	}

	private Vector processThresholdChange(Integer newThreshold) {
		theCachedThreshold = newThreshold;

		return this.processAllChanges();
	}

	private Vector processAllChanges() {
		Vector v = null;
		Event adminEvent = null;

		Boolean violation = isLoadViolation();

		// The first evaluation caches the state but sends a normal event only if a previous state
		// existed, so startup below the threshold stays silent. Startup above the threshold still
		// sends a fault event.
		if (!violation.equals(theCachedValue)) {
			if (violation.equals(Boolean.TRUE)) {
				adminEvent = this.makeEvent(kFaultEventId);

			} else {
				if (null != theCachedValue) {
					adminEvent = this.makeEvent(kNormalEventId);
				}
			}

			if (null != adminEvent) {
				v = new Vector();
				// Any previous event is retracted before the new one is added.
				undoLastEvent(v, theLastEvent);
				v.addElement(adminEvent);
				theLastEvent = adminEvent;
			}

			theCachedValue = violation;
		}

		return v;
	}

	private Boolean isLoadViolation() {
		Boolean value = Boolean.FALSE;

		// A load strictly above the threshold is a violation; a load equal to the threshold counts
		// as in range.
		if (null != theCachedLoad && null != theCachedThreshold &&
				theCachedLoad.floatValue() > theCachedThreshold.floatValue()) {
			value = Boolean.TRUE;
		}

		return value;
	}
}
