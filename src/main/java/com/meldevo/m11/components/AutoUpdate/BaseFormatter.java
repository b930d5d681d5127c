package com.meldevo.m11.components.AutoUpdate;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Fills "##" placeholders in a template, looked up in a resource bundle under "<root>.template" or
 * given as a default.
 */
public class BaseFormatter
{
    /**
     * The default template is a single placeholder, so it yields just the first value.
     */
    private static final String kDefaultTemplate = "##";
    private static final String kTranslationTag  = "##";

    private String theResourceBundle = null; // full name of resource bundle (e.g., "com.meldevo.m11.apps.somename.res");
    private String theResourceRoot   = null; // root of the key we are looking for

    public BaseFormatter()
    {
    }
    
    /**
     * Sets the resource bundle to use for translations.
     * The Resource Bundle is the full name of the resource files containing the 
     * property names.  The property name is the resource root followed by a dot
     * and the entry name.
     *
     * @param resourceBundle the name of the bundle to translate
     * @see getFormattedString
     */
    public void setResourceBundle(String resourceBundle)
    {
        theResourceBundle = resourceBundle;
    }

    /**
     * Sets the resource root to use for translations.
     *
     * @param resourceRoot the root of the key
     */
    public void setResourceRoot(String resourceRoot)
    {
        theResourceRoot = resourceRoot;
    }
    
    public String getFormattedString(String defaultTemplate, Vector values, Locale locale)
    {
        String template = getTemplate(defaultTemplate, locale);
        return templateReplace(template, values);
    }

    public String getFormattedString(Vector values, Locale locale)
    {
        String template = getTemplate(locale);
        return templateReplace(template, values);
    }

    /**
     * Looks up the template that will be used when formatting the string
     *
     * @param locale locale of the current process (from getLocale())
     * @return the string that will be used as the template to format the values
     */
    public String getTemplate(Locale locale)
    {
        return getTemplate(kDefaultTemplate, locale);
    }

    public String getTemplate(String defaultTemplate, Locale locale)
    {
        // lookupValue() returns "" for a missing resource entry, so an empty
        // result means the default template has to be used.
        String template = lookupValue("template", locale);

        // A null check is kept even though lookupValue never returns null.
        if (template == null || template.equals("")) {
            // didn't find a template, so use the default.
            template = defaultTemplate;
        }

        return template;
    }

//Replaces the ## with the value in the formatted text.
    public String templateReplace(String in, Vector values)
    {
        String outStr = in;
        int index = 0;
        
        // values are assumed to be already sorted into the correct order
        for (Enumeration value = values.elements(); value.hasMoreElements();) {
            // Every element must be a String, or this cast throws ClassCastException.
            String currVal = (String) value.nextElement(); 
            // Search restarts from the beginning each time, so a value that itself contains "##"
            // is replaced by the next value.
            index = outStr.indexOf(kTranslationTag);
            // Extra values beyond the placeholders are ignored; extra placeholders stay as "##".
            if (index == -1)
                break;
            // Example: "## of ##" with values "3","5" gives "3 of 5".
            outStr = new StringBuffer().append(outStr.substring(0, index))
                .append(currVal)
                .append(outStr.substring(index + kTranslationTag.length()))
                .toString();
        }
        return outStr;
    }

    public String lookupValue(String key, Locale locale)
    {
        String value = "";

        try {
            // With no bundle or root set, the lookup fails and falls to the catch, giving "" and
            // thus the default template.
            ResourceBundle resources = ResourceBundle.getBundle(theResourceBundle, locale);
            value = resources.getString(new String(theResourceRoot + "." + key));
        }
        catch (Exception e) {
            // missing bundle or entry: return the empty string
            value = "";
        }

        return value;
    }
}
