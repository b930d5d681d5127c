/*
 * Reports an OID as available when the UPS feature mask is nonzero and shares no set bit with
 * kBackUpsPStack. The mask comes from a static data source set through setDataSource; a zero mask,
 * an unset source or a failed read all give false.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

public class NoBuPsValidator implements IValidationMethod {
	private boolean testMask(int Mask, int maskValue) {
		boolean match = false;
		if ((Mask & maskValue) != 0) {
			match = true;
		}
		return match;
	}

	/**
	 * Compared bitwise, so overlap in any one bit excludes the device, not just an exact match of
	 * this value.
	 */
	private static final int kBackUpsPStack = 16393;

	private boolean validateSupportedUps() {
		boolean result = false;
		try {
			final int mask = ((UPSFeatureData) (theDataSource.get(
					UPSFeatureMask.kOid).getValue())).getFeatureMask();
			result = (!testMask(kBackUpsPStack, mask)) && (0 != mask);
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

	public static NoBuPsValidator validator = new NoBuPsValidator();
	private static IDataSource theDataSource;
}
