package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.Formatters.EventMessageFormatter;
import com.meldevo.m11.components.StdPowerSource.IEventRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.redundancy.MinimumRedundancyRegained;
import com.meldevo.m11.ds.powersource.faultTolerance.CurrentRedundancy;
import com.meldevo.m11.ds.powersource.faultTolerance.RedundancyStatus;
import com.meldevo.m11.ds.powersource.faultTolerance.RequiredRedundancy;

/**
 * This class is an implementation of an event rule
 * that generates an event when a redundancy change occurs.
 */
public class RedundancyRule implements IEventRule {

	/**
	 * String used to output a message when minimum redundancy is lost
	 */
	private static final String kMinRedundancyLostMsg = "MinRedundancyLostFlexEvent";


	/**
	 * String used to output a message when minimum redundancy is regained
	 */
	private static final String kMinRedundancyRegainedMsg = "MinRedundancyRegainedFlexEvent";
	
	
	/**
	 * The reference to the redundancy status data source
	 */
	protected IDataSource theDataSource;

	/**
	 * The reference to the FlexEventGenerator
	 */
	protected FlexEventGenerator theFlexEventGenerator;


	/**
	 * The last event posted
	 */
	ObjectId theLastEvent;

	/**
	 * Constructor
	 *
	 * @param pDataSource The reference to the data source
	 * @param pFlexEventGenerator The reference to the flexEventGenerator
	 */
	public RedundancyRule(IDataSource pDataSource, FlexEventGenerator pFlexEventGenerator)
	{

		theDataSource = pDataSource;
		theFlexEventGenerator = pFlexEventGenerator;
		// Starting from regained means a loss already present on the first run posts an inactive
		// regained event followed by an active lost event.
		theLastEvent = MinimumRedundancyRegained.kOid;
	}

	/**
	 * The event logic for the redundancy status
	 */
	public void execute()
	{
		try
		{
			GetResult aGetResult = theDataSource.get(RedundancyStatus.kOid);
			Object aValue = aGetResult.getValue();

			// A non-Integer redundancy status stays 0, which does not force the lost state.
			int aRedundancyStatus = 0;
			if (aValue instanceof Integer)
			{

				aRedundancyStatus = ((Integer)aValue).intValue();

			}

			aGetResult = theDataSource.get(RequiredRedundancy.kOid);
			GetResult aActualCountGetResult = theDataSource.get(CurrentRedundancy.kOid);

			aValue = aGetResult.getValue();
			Object aActualCountValue = aActualCountGetResult.getValue();

			// If either count is not an Integer, no decision is made and the previous event stays
			// active.
			if (aValue instanceof Integer
				&& aActualCountValue instanceof Integer)
			{ // verify counts are numbers
				int aRequiredCount = ((Integer)aValue).intValue();
				int aActualCount = ((Integer)aActualCountValue).intValue();

				ObjectId anEventOid = null;
				String anEventMessage = null;

				// Regained needs both enough redundancy and a status other than 2; example:
				// required 1, actual 1, status 2 reports lost.
				if ( (aActualCount >= aRequiredCount) && (aRedundancyStatus != 2))
				{
					anEventOid = MinimumRedundancyRegained.kOid;
					anEventMessage = kMinRedundancyRegainedMsg;
				}
				else
				{
					anEventOid = MinimumRedundancyLost.kOid;
					anEventMessage = kMinRedundancyLostMsg;
				}

				// anEventOid is always set by the branch above, so this test always passes.
				if (anEventOid != null)
				{
					if (!theLastEvent.equals(anEventOid))
					{

						// deactivate last event
						Event anInActiveEvent = new Event(theLastEvent, false);
						theFlexEventGenerator.postEvent(anInActiveEvent);
						// activate new event
						Event anActiveEvent = new Event(anEventOid, true,
							new EventMessageFormatter(anEventMessage));
						theFlexEventGenerator.postEvent(anActiveEvent);
						theLastEvent = anEventOid;

                        if (M11Debug.Development)
                            M11Debug.log(anEventMessage + " :" + aActualCount + ":" + aRequiredCount + ":" + aRedundancyStatus);
					}
				}
			}

		}
		catch (Exception e)
		{
            if (M11Debug.Verbose)
                M11Debug.log( e.toString() );
		}
	}
}
