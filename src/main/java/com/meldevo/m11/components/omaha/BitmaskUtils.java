package com.meldevo.m11.components.omaha;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds a validated hex event-selector bitmask of at most 16 digits and answers per-bit queries.
 */
public class BitmaskUtils {
    
    private static final Logger logger = LogManager.getLogger(BitmaskUtils.class);


    /** Lower boundary for bit positions in the UPS data string */
    private static final int MIN_EVENT_SELECTOR_BIT = 0;

    /** Upper boundary for bit positions with the UPS data string */
    private static final int MAX_EVENT_SELECTOR_BIT = 63;
    
    /** The maximum length of the unit's bitmask string */
    private static final int MAX_BITMASK_LENGTH = 16;
    
    /** Regular expression representing a hexadecimal string */
    private static final Pattern HEX_REGEX = Pattern.compile("[0-9a-fA-F]+");

    /** A 64-bit hex string representing the UPS's event status */    
    private String bitmask;

    /**
     * @param rawData the bitmask to validate and store
     * @throws IllegalArgumentException if the bitmask is invalid
     */
    public BitmaskUtils(final String rawData) {
        String validBitmask = validateBitmask(rawData);
        
        if (validBitmask == null)
            throw new IllegalArgumentException("Invalid bitmask.");
        else
            this.bitmask = validBitmask;
    }
    
    /**
     * For a valid hexadecimal bitmask, return the last 16 digits. (Any more are redundant.)
     * If the bitmask is invalid or otherwise unacceptable, return null.
     * 
     * @param rawData the value retrieved from the UPS's 'EM' field
     * @return a String representing the UPS's "event selector state"
     */
    public static String validateBitmask(final String rawData) {
        String result = null;
        
        // Drop any invalid input data
        if (rawData == null || rawData.isEmpty()) {
            return null;
        }
        
        /*
         * The UPS has been observed to freeze up temporarily and echo
         * junk data back to APCC.  When this happens, the 'EM' (Event Mask)
         * field can contain non-numeric characters which, if carelessly
         * accepted, can result in an erroneous read of the UPS event log.
         */
        Matcher m = HEX_REGEX.matcher(rawData);
        // matches() requires the whole string to be hex, so a single stray character rejects the
        // value.
        if (!m.matches()) {
            logger.warn("Junk data detected in UPS 'EM' field, value rejected.");
            return null;
        }

        
        // Ignore initial, redundant digits if present
        int length = rawData.length();
        if (length <= MAX_BITMASK_LENGTH) {
            result = rawData;
        }
        else {
            int startIdx = length - MAX_BITMASK_LENGTH;

            result = rawData.substring(startIdx);
        }


        return result;
    }
    

    
    /**
     * @param bitNumber the index of the bit to be queried
     * @return a boolean indicating whether the specified bit is on or off
     */
    public boolean isBitSet(final int bitNumber) {
        boolean result = false;
        
        // Bits outside 0..63 report false rather than throwing.
        if (bitNumber <= MAX_EVENT_SELECTOR_BIT && bitNumber >= MIN_EVENT_SELECTOR_BIT) {
            try {
                // Convert hexadecimal string to long; all 64 bits are significant
                long value = Long.parseUnsignedLong(bitmask, 16);
                
                // Perform bitwise AND
                long mask = 1L << bitNumber;
                result = (value & mask) != 0;
            }
            catch (NumberFormatException e) {
                // UPS data string cannot be parsed: 
                logger.debug("Failed to parse event selector bitmask.");

            }
        }
        
        return result;
    }
    
    /**
     * Merge the event selector bitmasks of several units into one: a bit is set when it is set in
     * any valid mask. Invalid masks are skipped.
     * 
     * @param bitmasks the hexadecimal bitmasks to merge
     * @return the merged bitmask, or null if none of the masks is valid
     */
    public static String combineEventMasks(final List<?> bitmasks) {
        String result = null;
        long value = 0;

        if (bitmasks != null) {
            for (Object candidate : bitmasks) {
                String valid = validateBitmask(candidate == null ? null : candidate.toString());
                if (valid != null) {
                    value |= Long.parseUnsignedLong(valid, 16);
                    result = Long.toHexString(value).toUpperCase();
                }
            }
        }

        return result;
    }

    /**
     * Verify that all bitmasks (after stripping off invalid bits) result in the same value.
     * Only the lower 23 bits are compared; null entries are skipped.
     * 
     * @param bitmasks the hexadecimal bitmasks to compare
     * @return true if all parsable bitmasks match in the compared bits, false otherwise
     */
    public static boolean hasCompatibleBitmasks(final List<String> bitmasks) {
        if (bitmasks == null || bitmasks.isEmpty()) {
            throw new IllegalArgumentException("Can't process an empty list.");
        }
        
        boolean result = true;
        final long mask = 0x007fffffL;
        // -1 means "no reference yet". Masked values never exceed 0x7fffff, so it cannot clash
        // with real data.
        long comparator = -1;
        
        for (int i = 0; i < bitmasks.size(); i++) {
            String candidate = bitmasks.get(i);

            if (candidate != null) {
                try {
                    // Unsigned parse accepts all 16-digit values; unparsable entries count as a
                    // mismatch.
                    long value = Long.parseUnsignedLong(candidate, 16);
            
                    if (comparator == -1)
                        comparator = value & mask;
                    else
                        result &= (value & mask) == comparator;
                }
                catch (NumberFormatException e) {
                    result = false;
                }
            }
        }

        return result;
    }

}
