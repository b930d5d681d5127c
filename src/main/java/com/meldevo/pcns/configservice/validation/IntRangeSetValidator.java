package com.meldevo.pcns.configservice.validation;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.Range;

/**
 * This class wraps the validation logic for a integer range.
 */
public class IntRangeSetValidator extends AbstractConfigurationEntryValidator<Integer> {

    /**
     * A set, so adding an equal range twice keeps one copy.
     */
    private Set<Range<Integer>> validValues = new HashSet<>();

    /** whether a missing (null) value is valid; it is not unless setNullsAllowed says so */
    private boolean nullsAllowed = false;

    public IntRangeSetValidator() {
        super(null);
    }

    public IntRangeSetValidator(Integer defaultValue) {
        super(defaultValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isValid(Integer input) {
        // A null input passes only when nulls are allowed; the ranges are never checked for it.
        boolean valid = input == null && nullsAllowed;
        if (input != null) {
            // The input passes if any one range contains it; with no ranges added, every non-null
            // input fails.
            for (Range<Integer> range : validValues) {
                if (range.contains(input)) {
                    valid = true;
                    break;
                }
            }
        }
        return valid;
    }

    public void setNullsAllowed(boolean allowed) {
        nullsAllowed = allowed;
    }

    /**
     * Adds a valid value for this entry
     *
     * @param value The valid value to accept
     */
    public void add(int value) {
        validValues.add(Range.is(value));
    }

    /**
     * Adds a closed range of valid values for this entry.  If they are not in order, they will be swapped
     *
     * @param fromInclusive First value of the range
     * @param toInclusive   Last value of the range
     */
    public void add(int fromInclusive, int toInclusive) {
        validValues.add(Range.between(fromInclusive, toInclusive));
    }

    /**
     * Adds a Range of values to accept
     *
     * @param range The range to allow
     */
    public void add(Range<Integer> range) {
        validValues.add(range);
    }

}
