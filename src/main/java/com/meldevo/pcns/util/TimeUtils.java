package com.meldevo.pcns.util;

import java.util.concurrent.TimeUnit;

import lombok.NonNull;

public class TimeUtils {

    /**
     * Rounds value up to a whole number of roundToUnit, returned in inputUnit. TimeUnit ordinals
     * rise from nanoseconds to days, so a coarser or equal input is returned unchanged.
     */
    public long roundUp(long value, @NonNull TimeUnit inputUnit, @NonNull TimeUnit roundToUnit) {

        /*
         * If the input unit is coarser than or equal to the round-to unit, just return the value.
         * e.g. If you have 5 minutes and want to round it to second resolution, return the value as is.
         */
        if(inputUnit.ordinal() >= roundToUnit.ordinal())
        {
            return value;
        }

        // Convert value to nanos, the finest resolution in TimeUnit
        final long inputInNanos = TimeUnit.NANOSECONDS.convert(value, inputUnit);

        // Example: 1500 ms to seconds gives 1 s plus a remainder, so 2 s, returned as 2000 ms.
        // Very large values saturate in the nanosecond conversion.
        final long roundToInNanos = TimeUnit.NANOSECONDS.convert(1, roundToUnit);

        // Calculate its roundUp value with precision equal to roundTo param value
        long roundedUp = roundToUnit.convert(value, inputUnit);
        if (inputInNanos % roundToInNanos > 0) {
            ++roundedUp;
        }

        return inputUnit.convert(roundedUp, roundToUnit);
    }

}
