/*
 * Reports an OID as available only when the UPS feature mask from the shared static data source
 * shares no bit with kNonSupportedUps, the same constant NoBuPsValidator uses; setDataSource must
 * be called before oidAvailable.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

public class OnlyMxSu3GValidator implements IValidationMethod
{
	private final static int kNonSupportedUps = 16393;
	private static IDataSource theDataSource;

	public OnlyMxSu3GValidator()
	{
	}

	private boolean testMask(int testFor, int featureMask)
	{
		boolean result = false;
		// Any single shared bit is enough to count as a match.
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
			// A mask of 0 answers true and a mask equal to the constant answers false; lookup or
			// cast failures leave the result false.
			result = !testMask(kNonSupportedUps, featureData.getFeatureMask());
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

	public static OnlyMxSu3GValidator validator = new OnlyMxSu3GValidator();

	public static void setDataSource(IDataSource dataSource)
	{
		theDataSource = dataSource;
	}
}
