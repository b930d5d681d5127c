package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.powerModule.PowerModuleOk;
import com.meldevo.m11.ds.powersource.faultTolerance.NumberOfBadInverters;
import com.meldevo.m11.ds.powersource.faultTolerance.PowerModuleStatus;

/**
 * This class is an implementation of an event rule
 * that generates an event when power module status change occurs
 * for a power source
 */
public class PowerModuleStatusRule implements IEventRule {

	/**
	 * String used to output a message when minimum power modules is lost
	 */
	private static final String kPowerModuleFailedMsg = "PowerModuleFailedFlexEvent";

	/**
	 * String used to output a message when minimum power modules is regained
	 */
	private static final String kPowerModuleOkMsg = "PowerModuleOkFlexEvent";

	/**
	 * The reference to the power module status data source
	 */
	protected IDataSource theDataSource;

	/**
	 * The reference to the FlexEventGenerator
	 */
	protected FlexEventGenerator theFlexEventGenerator;

	/**
	 * number of failed power modules
	 */
	private int theNumberOfFailedPowerModules;

	/**
	 * The last event posted
	 */
	private ObjectId theLastEvent;

	/**
	 * The power module count status (1 ok, 2 bad)
	 */
	private int thePowerModuleCountStatus;

	/**
	 * Constructor
	 *
	 * @param pDataSource The reference to the power module status data source
	 * @param pFlexEventGenerator The reference to the flexEventGenerator
	 */
	public PowerModuleStatusRule (IDataSource pDataSource, FlexEventGenerator pFlexEventGenerator)  {

			theDataSource = pDataSource;
			theFlexEventGenerator = pFlexEventGenerator;
			// Zero failed modules and count status 1 make the first run report PowerModuleOk
			// unless a failure is already present.
			theNumberOfFailedPowerModules = 0;
			theLastEvent = PowerModuleOk.kOid;
			thePowerModuleCountStatus = 1;
	}

	/**
	 * The event logic for the power module status
	 */
	public void execute() {
		GetResult aResult;

		try {
			Object aCountObj = null;
			Object aNewValue = null;

			aResult = theDataSource.get(NumberOfBadInverters.kOid);
			aCountObj = aResult.getValue();

			if (aCountObj instanceof java.lang.Integer) {
				int aCount = ((Integer) aCountObj).intValue();

				// track whether the number of failed power modules rose or fell
				if (aCount >= 0 && aCount != theNumberOfFailedPowerModules) {

					// Example: a count going 0 to 1 sets status 2 (failed); going 1 to 0 sets 1
					// (ok); going 2 to 1 also sets 1 even though one module is still bad.
					if (aCount > theNumberOfFailedPowerModules) {
						thePowerModuleCountStatus = 2;
					} else {
						thePowerModuleCountStatus = 1;
					}
					theNumberOfFailedPowerModules = aCount;
				}
			}

			// A non-Integer module status stays 0, which does not signal failure.
			int aPowerModuleStatus = 0;
			aResult = theDataSource.get(PowerModuleStatus.kOid);
			aNewValue = aResult.getValue();

			if (aNewValue instanceof Integer) {
				aPowerModuleStatus = ((Integer) aNewValue).intValue();
			}

			ObjectId anEventOid = null;
			String aMessage = null;

			// Either a rise in bad inverters or a module status of 2 reports failure; both must be
			// clear to report ok.
			if ((thePowerModuleCountStatus == 2) ||
				(aPowerModuleStatus == 2)) {
				anEventOid = PowerModuleFailed.kOid;
				aMessage = kPowerModuleFailedMsg;
			} else {
				anEventOid = PowerModuleOk.kOid;
				aMessage = kPowerModuleOkMsg;
			}

			if (anEventOid != null) {
				if (!theLastEvent.equals(anEventOid)) {
					Event anInActiveEvent = new Event(theLastEvent, false);
					theFlexEventGenerator.postEvent(anInActiveEvent);
					Event anActiveEvent =
						new Event(
							anEventOid,
							true,
							new EventMessageFormatter(aMessage));
					theFlexEventGenerator.postEvent(anActiveEvent);
					theLastEvent = anEventOid;

					if (M11Debug.Development) {
						M11Debug.log(
							aMessage
								+ " :"
								+ thePowerModuleCountStatus
								+ ":"
								+ aPowerModuleStatus);
					}
				}
			}

		} catch (Exception e) {}
	}
}
