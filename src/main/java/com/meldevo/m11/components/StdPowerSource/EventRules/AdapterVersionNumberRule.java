/*
 * Derives the adapter version as a float from the "MV" entry of the configuration set, falling
 * back to 0.5 when the entry is missing or cannot be parsed.
 */
package com.meldevo.m11.components.StdPowerSource.EventRules;

import com.meldevo.m11.components.StdPowerSource.FlexEventGenerator;
import com.meldevo.m11.components.StdPowerSource.IEventRule;

import java.util.Hashtable;

public class AdapterVersionNumberRule implements IEventRule
{
	protected Hashtable theConfigSet;

	protected FlexEventGenerator theFlexEventGenerator;

	private static final String kInvalidAdapterVersionMsg = "InvalidAdapterVersion";

	private static final String kVersionNumberSeparator = ".";

	private static final float kMinimumAdapterVersion = 1.5f;

	public AdapterVersionNumberRule(Hashtable theConfigSet,
			FlexEventGenerator theFlexEventGenerator)
	{
		this.theConfigSet = theConfigSet;
		this.theFlexEventGenerator = theFlexEventGenerator;
	}

	/**
	 * Reads the adapter version number from the configuration set.
	 */
	public void execute()
	{
		try
		{
			// getting the device version number
			String theDeviceVersionNumber = ((String) this.theConfigSet
					.get("MV"));

			// considers a single dot separated version number
			float actual_version = 0.5f;
			try
			{
				// Takes the text from index 1 up to the second dot: "V1.5.2" has dots at 2 and 4,
				// giving "1.5" and so 1.5f. A value with only one dot makes indexOf return -1,
				// substring throws, and the fallback applies.
				String theVersionNumber = theDeviceVersionNumber
						.substring(1, theDeviceVersionNumber.indexOf(
								kVersionNumberSeparator,
								theDeviceVersionNumber
										.indexOf(kVersionNumberSeparator) + 1));
				actual_version = new Float(theVersionNumber).floatValue();
			} catch (Exception e)
			{
				actual_version = 0.5f;
			}

		} catch (Exception e)
		{
		}
	}
}
