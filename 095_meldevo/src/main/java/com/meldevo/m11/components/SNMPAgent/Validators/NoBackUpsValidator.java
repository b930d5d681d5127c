/*
 * Reports an OID as available when the UPS feature mask from the shared static data source does
 * not have the bit with value 1 set, once setDataSource has supplied that source.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

public class NoBackUpsValidator implements IValidationMethod
{
	/**
	 * Static, so one source serves every instance, including the shared validator.
	 */
	private static IDataSource theDataSource;

	public NoBackUpsValidator()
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
			// The test is negated, so mask 2 gives true and mask 3 gives false; a failed lookup
			// skips this assignment and still answers false, not true.
			result = !testMask(1, featureData.getFeatureMask());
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

	public static NoBackUpsValidator validator = new NoBackUpsValidator();

	public static void setDataSource(IDataSource dataSource)
	{
		theDataSource = dataSource;
	}
}
