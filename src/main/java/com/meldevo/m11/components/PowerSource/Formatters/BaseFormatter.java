package com.meldevo.m11.components.PowerSource.Formatters;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Shared base that looks up keys as root plus "." plus item, then fills each "##" tag in a
 * template in order.
 */
public class BaseFormatter {

/**
 * The String theTranslationTag holds on to a String that is convenient for look-up purposes.  It specifies which
 * sub-string within a tempate string is to be replaced.
 */

        private static final String theTranslationTag = "##";

/**
 * This is a default template into which one or more replacement values will be inserted.
 */

        private static final String kDefaultTemplate = theTranslationTag;

/**
 * The String theResourceBundle is a convenience string used for look-up purposes.
 */
        
        private String theResourceBundle = null;
                
/**
 * The String theResourceRoot is a convenience string used for look-up purposes.
 */
        
        private String theResourceRoot = null;


/**
 * BaseFormatter is a constructor for this base class.  The subclass of this class is expected to
 * issue a set method on the ResourceBundle string, to set this to the name that is expected to be
 * constant among all the classes that inherit this base class.
 */

        public  BaseFormatter()
                {                
                }

/**
 * setResourceBundle sets the bundle name.  The bundle will not be checked.  If the bundle does
 * not match an actual bundle then it will cause subsequent methods to fail.
 */
        
        public void setResourceBundle(String bundleName)
                {
                // The name is not checked here, so a bad name only shows when lookupValue quietly
                // returns an empty string.
                theResourceBundle = bundleName;                
                }                

/**
 * setResourceRoot sets the root name.  It is intended to be an arbitrary structure
 * (possibly hierarchical) into which strings can be placed in a resource file,
 * that will then be the focal point for retrieval methods used against this name,
 * in this class.
 */               

        public void setResourceRoot(String rootName)
                {
                // Formatters that are shared, such as CompoundFormatter and EventFormatter, change
                // this on every format call, so calls from several threads can pick up each
                // other's root.
                theResourceRoot = rootName;
                }

/**
 * getFormattedString is used for the insertion of one or more replacement values
 * into a template string for output.  This code assumes the input template contains
 * one more tags of the format "##"
 */

        public String getFormattedString(String aTemplate, Vector templateReplacements, Locale aLocale)
                {
                // The "template" resource wins over aTemplate; aTemplate is used only when that
                // key is missing or empty.
                String outString = getTemplate(aTemplate, aLocale);
                outString = templateReplace (outString, templateReplacements);
                return (outString);
                }

/**
 * getFormattedString is used for the insertion of one or more replacement values
 * into a template string for output.  This code assumes the input template contains
 * one more tags of the format "##"
 */

        public String getFormattedString(Vector templateReplacements, Locale aLocale)
                {
                // With no "template" resource the default is a bare "##", so the output is just
                // the first replacement value.
                String outString = getTemplate(aLocale);
                outString = templateReplace (outString, templateReplacements);
                return (outString);
                }

/**
 * getTemplate returns the "template" resource, or the default template when none is defined.
 */

        public String getTemplate(Locale aLocale)
                {
                return (getTemplate(kDefaultTemplate, aLocale));
                }
                
/**
 * getTemplate returns the "template" resource, or the given template when none is defined.
 */

        public String getTemplate(String aTemplate, Locale aLocale)
                {
                // The key is root plus ".template", so every root can carry its own layout.
                String outString = lookupValue("template", aLocale);
                if ((outString == null) || (outString.equals("")))
                        {
                        outString = aTemplate;
                        }
                return (outString);
                }

/**
 * templateReplace is the method to use by subclasses, for the insertion of event
 * information into defined output strings.
 */
                
        public String templateReplace(String tagString, Vector templateReplacements)
                {
                // Values fill tags left to right, one each; for "## of ##" with "3", "5" the
                // result is "3 of 5".
                for (Enumeration e = templateReplacements.elements() ; e.hasMoreElements() ;)
                        {
                        // Every element must be a String, or a ClassCastException is thrown.
                        String theValue = (String) e.nextElement();
                        int index = tagString.indexOf(theTranslationTag);
                        // Extra values beyond the tag count are dropped; extra tags are left as
                        // "##".
                        if (index == -1)
                                {
                                break;
                                }
                        String tempString = tagString.substring(0,index);
                        tempString += theValue;
                        // The search restarts from the start of the result, so a value that itself
                        // contains "##" gets filled by the next value.
                        tagString=tempString.concat(tagString.substring(index+theTranslationTag.length()));
                        }
                return(tagString);
                }

/**
 * lookupValue is a method for looking values up in a resource file.
 * Returns an empty string when the value cannot be found.
 */

        public String lookupValue(String lookupItem, Locale which)
                {
                // Stays empty when the bundle, key or locale fails, so callers see "" rather than
                // an exception.
                String theInternationalizedValue = "";
                try
                        {
                        ResourceBundle rBundle = ResourceBundle.getBundle(theResourceBundle, which);
                        // A null root gives the key "null.item", not an error.
                        theInternationalizedValue = rBundle.getString(new String(theResourceRoot+"."+lookupItem));
                        }
                catch(Exception e)
                        {
                        }
                return(theInternationalizedValue);
                }
 }
