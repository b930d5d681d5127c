package com.meldevo.m11.components.SmartEventHandler;

import com.meldevo.m11.debug.M11Debug;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Base class for implementation of object formatters.
 *
 */
public class BaseFormatter {

    /**
     * Three tags, so with no template in the bundle the output is the three message parts
     * separated by single spaces.
     */
    private static final String kDefaultTemplate = "## ## ##";
    private static final String theTranslationTag = "##";
    private String theResourceBundle = null; // name of the resource bundle
    /**
     * Stays null until setResourceRoot is called, in which case lookup keys start with "null.".
     */
    private String theResourceRoot = null; // root name for lookup values

    /**
     * Sets the resource bundle name.
     *
     * @param a_resourceName
     *            resource bundle name
     */
    public void setResourceBundle(String a_resourceName) {
        theResourceBundle = a_resourceName;
    }

    /**
     * Sets the root of the key names used for lookup values.
     *
     * @param a_value
     *            prefix placed before each lookup key
     */
    public void setResourceRoot(String a_value) {
        theResourceRoot = a_value;
    }

    /**
     * Get a formatted string based on provided template using specified locale.
     *
     * @param a_template
     *            message template for formatting
     * @param a_messagePartsVector
     *            vector of message parts
     * @param a_locale
     *                locale for formatting
     * @return string formatted based on the specified template
     */
    public String getFormattedString(String a_template, Vector a_messagePartsVector, Locale a_locale) {

        String _formattedValue;
        // Put message parts into template.
        _formattedValue = templateReplace(getTemplate(a_template, a_locale), a_messagePartsVector);

        return _formattedValue;
    }

    /**
     * Get a formatted string based on template retrieved from the resource
     * bundle corresponding to provided locale.
     *
     * @param a_messagePartsVector
     *            vector of message parts
     * @param a_locale
     *                locale for formatting
     * @return string formatted based on the template retrieved from the
     *         resource bundle
     */
    public String getFormattedString(Vector a_messagePartsVector, Locale a_locale) {

        String _formattedValue;
        // Put message parts into template.
        _formattedValue = templateReplace(getTemplate(a_locale), a_messagePartsVector);

        return _formattedValue;
    }

    /**
     * Get template retrieved from the resource bundle corresponding to provided
     * locale.
     *
     * @param a_locale
     *            locale for formatting
     * @return template retrieved from resource bundle
     */
    public String getTemplate(Locale a_locale) {

        // Uses the three-tag default, matching the three parts that EventFormatter always
        // supplies.
        return getTemplate(kDefaultTemplate, a_locale);
    }

    /**
     * Get template from the resource bundle for the specified locale, falling
     * back to the provided default template.
     *
     * @param a_dflTemplate
     *            default template for formatting. Specified explicitly by
     *            caller
     * @param a_locale
     *            locale for formatting
     * @return template from the resource bundle, or the default template if
     *         none was found
     */
    public String getTemplate(String a_dflTemplate, Locale a_locale) {

        String _template;
        // Obtain template from resource bundle.
        _template = lookupValue("template", a_locale);
        // lookupValue returns "" rather than null on failure, so the empty check is what triggers
        // the fallback.
        if (_template == null || _template.equals("")) {
            _template = a_dflTemplate;
        }

        return _template;
    }

    /**
     * Takes template string and vector of string values as input and returns the
     * template string where each tag has been replaced with values from the
     * vector.
     *
     * @param a_template template to substitute "##" entries in
     * @param a_values values to put into the template
     * @return template modified with vector values
     */
    public String templateReplace(String a_template, Vector a_values) {

        String template = a_template;
        String value;
        int i;

        // Parts are taken in vector order and fill tags left to right; each must be a String or
        // the cast fails.
        Enumeration enum1 = a_values.elements();

        while (enum1.hasMoreElements()) {
            value = (String) enum1.nextElement();
            // Each search starts from the start of the text already filled in, so a value that
            // itself contains "##" gets the next value put inside it. Example: "## ## ##" with
            // ["a##", "b", "c"] gives "ab c ##".
            if ((i = template.indexOf(theTranslationTag)) != -1) {
                template = template.substring(0, i) + value + template.substring(i + theTranslationTag.length());
            } else {
                // Extra values beyond the number of tags are dropped; with fewer values than tags
                // the leftover tags stay in the output.
                break;
            }
        }
        return template;
    }

    /**
     * Retrieve String value corresponding to provided value name from resource
     * bundle for locale.
     *
     * @param a_value
     *            name of data value to retrieve
     * @param a_locale
     *                locale in which to obtain value
     * @return value corresponding to provided value name in provided locale; ""
     *         if not found
     */
    public String lookupValue(String a_value, Locale a_locale) {

        String _displayValue = "";
        // Any failure, including a missing bundle or key or a null root, is logged and yields "",
        // never an exception.
        try {
            // Attempt to lookup object value in resource bundle.
            _displayValue = ResourceBundle.getBundle(theResourceBundle, a_locale).getString(
                    new String(theResourceRoot + "." + a_value));
        } catch (Exception _e) {
            // Lookup failure.
            M11Debug.log("Failed to lookup theResourceBundle: " + theResourceBundle + ", value: " + theResourceRoot
                    + "." + a_value + ", Exception e:" + _e);
        }

        return _displayValue;
    }
}// end class
