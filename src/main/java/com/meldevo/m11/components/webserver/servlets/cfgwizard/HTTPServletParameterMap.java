package com.meldevo.m11.components.webserver.servlets.cfgwizard;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A request parameter map whose values are NFKC-normalised when it is built from the request.
 * Entries added later through put are stored exactly as given.
 */
public class HTTPServletParameterMap extends HashMap<String, String[]> {

    private static final long serialVersionUID = 4433554802806740299L;

    /**
     * @param arg0
     */
    public HTTPServletParameterMap(final Map<? extends String, ? extends String[]> arg0) {
        super(arg0);
        // Normalisation runs once in the constructor. The no-argument constructor skips it.
        this.normalizeQueryParameters();
    }

    public HTTPServletParameterMap() {
        super();
    }

    /**
     * Returns the first value stored for the key, or null when there is none.
     *
     * @param key
     * @return
     */
    public String getString(final Object key) {
        final String[] params = this.get(key);
        // Parameters that are missing, or present with no values, both yield null.
        if ((params == null) || (params.length < 1)) {
            return null;
        }
        return params[0];
    }

    /**
     * Stores a single value for the key.
     *
     * @param key
     * @param value
     * @return
     */
    public String[] put(final String key, final String value) {

        // Always wraps the value in a one-element array, replacing any earlier values for the key.
        // A null value becomes a one-element array holding null.
        return super.put(key, new String[] { value });
    }

    /**
     *
     * Get the posted values, attempt to normalise them and save them back into the map again.
     *
     */
    private void normalizeQueryParameters() {

        final Set<Entry<String, String[]>> entrySet = this.entrySet();

        for (final Entry<String, String[]> entry : entrySet) {

            final String[] valArray = entry.getValue();
            final String[] normalizedValArray = this.normalizeQueryParameter(valArray);
            // Values are replaced through the entry, so the keys are never changed while
            // iterating.
            entry.setValue(normalizedValArray);

        }

    }

    /**
     *
     * NFKC-normalises each non-blank value of the array.
     *
     * @param valArray
     * @return
     */
    private String[] normalizeQueryParameter(final String[] valArray) {
        // Null and empty arrays are returned unchanged, as the same instance.
        if ((valArray == null) || ArrayUtils.isEmpty(valArray)) {
            return valArray;
        }

        // A new array is built so the caller's array is never modified in place.
        final String[] normalizedValArray = new String[valArray.length];

        for (int i = 0; i < valArray.length; i++) {
            // Blank entries, including null, are copied through unchanged. Each other entry is
            // normalised; for example, a full-width "１" becomes "1".
            if (StringUtils.isNotBlank(valArray[i])) {
                normalizedValArray[i] =
                        Normalizer.normalize(valArray[i], Normalizer.Form.NFKC);
            } else {
                normalizedValArray[i] = valArray[i];
            }
        }

        return normalizedValArray;
    }
}
