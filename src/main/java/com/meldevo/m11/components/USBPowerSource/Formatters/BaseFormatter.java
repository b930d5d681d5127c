/*
 * Resolves localized strings from a ResourceBundle whose name and key root are set through the two
 * setters. It also picks a text template from that bundle, falling back to a caller-supplied
 * default when the key yields nothing. getTemplate relies on lookupValue, which turns every lookup
 * failure into an empty string.
 */
package com.meldevo.m11.components.USBPowerSource.Formatters;

import java.util.Locale;
import java.util.ResourceBundle;

public class BaseFormatter {
    private String theResourceBundle = null;
    private String theResourceRoot   = null;

    public BaseFormatter() {
    }

    public void setResourceBundle(String aResourceBundle) {
        theResourceBundle = aResourceBundle;
    }
    
    public void setResourceRoot(String aResourceRoot) {
        theResourceRoot = aResourceRoot;
    }

    /**
     * A null or empty lookup result yields aDefaultTemplate, whether the key is absent or mapped
     * to an empty string.
     */
    public String getTemplate(String aDefaultTemplate, String aSubKey, Locale aLocale) {

        String templateKey = lookupValue(aSubKey, aLocale);
        
        if ((null == templateKey) || templateKey.equals("")) {
            templateKey = aDefaultTemplate;
        }
        return templateKey;
    }
    
    public String lookupValue(String keyName, Locale aLocale) {

        String lookupValue = "";

        // Any exception, such as a null bundle name or a missing bundle or key, is caught, so
        // callers get a string and never an exception.
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(theResourceBundle, aLocale);
            String lookup  = new String(theResourceRoot + "." + keyName);

            lookupValue = bundle.getString(lookup);
        } catch (Exception e) {
            lookupValue = "";
        }
        return lookupValue;
    }
}
