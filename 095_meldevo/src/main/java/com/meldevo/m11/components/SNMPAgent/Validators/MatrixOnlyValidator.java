/*
 * Reports an OID as available only when the UPS feature mask read from the shared data source has
 * the bit with value 2 set. setDataSource must run before oidAvailable, since until then the
 * lookup fails and the answer is false.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

public class MatrixOnlyValidator implements IValidationMethod
{
	/**
	 * Static, so one data source serves every instance, including the shared validator.
	 */
	private static IDataSource theDataSource;

	public MatrixOnlyValidator()
	{
	}

	private boolean testMask( int testFor, int featureMask )
	{
		boolean result = false;
		if( ( testFor & featureMask ) != 0 )
			result = true;
		return result;
	}

	private boolean validateSupportedUps()
	{
		boolean result = false;

		try {
			// A missing data source, a missing entry or a value of another type throws and leaves
			// the result false.
			Object upsFeatureData = theDataSource.get(UPSFeatureMask.kOid).getValue();
			UPSFeatureData featureData = (UPSFeatureData)upsFeatureData;
			// A mask of 6 gives 2 & 6 = 2 and answers true; a mask of 5 gives 0 and answers false.
			result = testMask( 2, featureData.getFeatureMask() );
		} catch( Exception e ) {}

		return result;
	}

	public boolean oidAvailable()
	{
		return validateSupportedUps();
	}

	public static MatrixOnlyValidator validator = new MatrixOnlyValidator();

	public static void setDataSource(IDataSource dataSource)
	{
		theDataSource = dataSource;
	}
}
