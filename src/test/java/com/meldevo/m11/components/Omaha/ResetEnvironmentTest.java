package com.meldevo.m11.components.Omaha;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.meldevo.m11.arch.datasource.SetResult;

import org.junit.jupiter.api.Test;

/**
 * Resetting the environmental event defaults.
 */
class ResetEnvironmentTest
{
    @Test
    void aResetWhoseSetsCannotReachTheBusIsReportedAsFailed() throws Exception
    {
        SetResult result = new SetResult();
        // no bus data source yet: every set fails
        new ResetEnvironmentToDefaults(() -> null).setValue(null, result);
        assertFalse(result.wasSuccessful());
    }
}
