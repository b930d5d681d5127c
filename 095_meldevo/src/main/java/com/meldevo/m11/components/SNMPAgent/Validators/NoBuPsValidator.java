/*
 * Reports an OID as available when the UPS feature mask from the shared static data source has no
 * bit in common with kBackUpsPStack; setDataSource must supply that source first.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

public class NoBuPsValidator implements IValidationMethod
{
	private final static int kBackUpsPStack = 16393;
	/**
	 * Static, shared by every instance, including the shared validator.
	 */
	private static IDataSource theDataSource;

	public NoBuPsValidator()
	{
	}

	private boolean testMask(int testFor, int featureMask)
	{
		boolean result = false;
		if ((testFor & featureMask) != 0)
		{
			result = true;
		}
		return result;
	}

	private boolean validateSupportedUps()
	{
		boolean result = false;

		try
		{
			Object upsFeatureData = theDataSource.get(UPSFeatureMask.kOid).getValue();
			UPSFeatureData featureData = (UPSFeatureData) upsFeatureData;
			// Any overlap blocks: a mask of 0 gives true and a mask equal to the constant gives
			// false. Because the negation sits inside the try, a missing source or entry, or a
			// value that is not UPSFeatureData, answers false.
			result = !testMask(kBackUpsPStack, featureData.getFeatureMask());
		}
		catch (Exception e)
		{
		}

		return result;
	}

	public boolean oidAvailable()
	{
		return validateSupportedUps();
	}

	public static NoBuPsValidator validator = new NoBuPsValidator();

	public static void setDataSource(IDataSource dataSource)
	{
		theDataSource = dataSource;
	}
}
