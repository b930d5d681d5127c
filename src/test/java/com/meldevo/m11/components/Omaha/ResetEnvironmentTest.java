package com.meldevo.m11.components.Omaha;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.omaha.OmahaBusProbe;

import org.junit.jupiter.api.Test;

/**
 * Resetting the environmental event defaults.
 */
class ResetEnvironmentTest
{
    @Test
    void aResetWhoseSetsFailIsReportedAsFailed() throws Exception
    {
        OmahaBusProbe lost = new OmahaBusProbe()
        {
            @Override
            public SetResult set(ObjectId anOid, Object aValue)
            {
                throw new IllegalStateException("device lost");
            }
        };
        SetResult result = new SetResult();
        new ResetEnvironmentToDefaults(() -> lost).setValue(null, result);
        assertFalse(result.wasSuccessful());
    }
}
