/*
 * Reports an OID as available only when the UPS feature mask from a static data source shares a
 * set bit with 2. The source is shared by all instances and must be set through setDataSource
 * first; an unset source or a failed read gives false.
 */
package com.meldevo.m11.components.SNMPAgent.Validators;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.IValidationMethod;
import com.meldevo.m11.ds.services.picard.UPSFeatureData;
import com.meldevo.m11.ds.services.picard.UPSFeatureMask;

public class MatrixOnlyValidator implements IValidationMethod {

    /**
     * Any shared set bit counts: 2 & 6 = 2 gives true, while 2 & 5 = 0 gives false.
     */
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
            int mask = ((UPSFeatureData) (theDataSource.get(UPSFeatureMask.kOid).getValue())).getFeatureMask();
            result = testMask(2, mask);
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

    public static MatrixOnlyValidator validator = new MatrixOnlyValidator();
    private static IDataSource theDataSource;
}
