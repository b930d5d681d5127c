/*
 * Reuses PSAggregator as it is, except that getDefaultMode always reports "redundant" as the
 * default mode.
 */
package com.meldevo.m11.components.powersourceaggregator;

import com.meldevo.m11.components.psaggregator.PSAggregator;

/**
 * @see PSAggregator
 */
public class PowerSourceAggregator extends PSAggregator {
    @Override
    protected String getDefaultMode() {
        return "redundant";
    }
}
