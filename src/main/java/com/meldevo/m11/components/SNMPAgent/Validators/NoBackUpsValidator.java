/*
 * Reports an OID as available when the UPS feature mask is nonzero and has bit value 1 clear: mask
 * 6 gives true, masks 7 and 0 give false. The mask comes from a static data source set through
 * setDataSource; an unset source or a failed read also gives false.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

public class NoBackUpsValidator implements IValidationMethod {
	private boolean testMask(int Mask, int maskValue) {
		boolean match = false;
		if ((Mask & maskValue) != 0) {
			match = true;
		}
		return match;
	}

	private boolean validateSupportedUps() {
		boolean result = false;
		try {
			final int mask = ((UPSFeatureData) (theDataSource.get(
					UPSFeatureMask.kOid).getValue())).getFeatureMask();
			result = (!testMask(1, mask)) && (0 != mask);
		} catch (Exception e) {
			// Nothing to do
		}

		return result;
	}

	@Override
	public boolean oidAvailable() {
		return validateSupportedUps();
	}

	public static void setDataSource(IDataSource dataSource) {
		theDataSource = dataSource;
	}

	public static NoBackUpsValidator validator = new NoBackUpsValidator();
	private static IDataSource theDataSource;
}
