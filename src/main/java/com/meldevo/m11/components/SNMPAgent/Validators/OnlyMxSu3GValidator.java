/*
 * Reports an OID as available when the UPS feature mask is nonzero and shares no set bit with
 * kNonSupportedUps. The mask is read from a static data source set through setDataSource; a zero
 * mask, an unset source or a failed read all give false.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

public class OnlyMxSu3GValidator implements IValidationMethod {
	private boolean testMask(int Mask, int maskValue) {
		boolean match = false;
		if ((Mask & maskValue) != 0) {
			match = true;
		}
		return match;
	}

	/**
	 * Tested with a bitwise AND, so a feature mask sharing even one set bit with this value is
	 * rejected.
	 */
	private static final int kNonSupportedUps = 16393;

	private boolean validateSupportedUps() {
		boolean result = false;
		try {
			final int mask = ((UPSFeatureData) (theDataSource.get(
					UPSFeatureMask.kOid).getValue())).getFeatureMask();
			result = (!testMask(kNonSupportedUps, mask)) && (0 != mask);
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

	public static OnlyMxSu3GValidator validator = new OnlyMxSu3GValidator();
	private static IDataSource theDataSource;
}
