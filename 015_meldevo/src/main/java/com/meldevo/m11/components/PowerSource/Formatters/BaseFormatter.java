/*
 * Builds display strings by reading a template from a ResourceBundle and putting values in place
 * of each "##" marker, in order. Callers set the bundle name and key root first. lookupValue forms
 * keys as root + "." + tag, getTemplate reads the "template" key or falls back to a default, and
 * templateReplace fills the markers.
 */
package com.meldevo.m11.components.PowerSource.Formatters;

import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

public class BaseFormatter
{
    /**
     * The marker and the default template are both "##", so with no template configured the output
     * is just the first item.
     */
    private static final String theTranslationTag = "##";
    private static final String kDefaultTemplate  = "##";
    
    private String theResourceBundle = null;
    private String theResourceRoot   = null;
    
    public void setResourceBundle(
        String bundle
    )
    {
        theResourceBundle = bundle;
    }
    
    public void setResourceRoot(
        String root
    )
    {
        theResourceRoot = root;
    }
    
    public String getFormattedString(
        String template,
        Vector numeric_values,
        Locale locale
    )
    {
        return(
            templateReplace(
                getTemplate(template,locale),
                numeric_values
            )
        );
    }
    
    public String getFormattedString(
        Vector numeric_values,
        Locale locale
    )
    {
        return(
            templateReplace(
                getTemplate(locale),
                numeric_values
            )
        );
    }
    
    public String getTemplate(Locale locale)
    {
        return(getTemplate(kDefaultTemplate,locale));

    }
    
    public String getTemplate(String dflt,Locale locale)
    {
        String template = lookupValue(
            "template",
            locale
        );

        // A missing key arrives here as "" because lookupValue swallows the failure, so both cases
        // fall back to dflt.
        if((template == null) || (template.equals("")))
        {
            
            template = dflt;
        }
        
        return(template);
    }
    
    //
    // Merge the items into the format template
    //
    public String templateReplace(
        String template,
        Vector items
    )
    {
        // Items must be Strings, since each one is cast. Each pass replaces the first remaining
        // marker, so "## of ##" with ["3","5"] becomes "3 of 5".
        Enumeration elements = items.elements();
        
        while(elements.hasMoreElements())
        {
            String value = (String) elements.nextElement();
            
            int token_spot = template.indexOf(theTranslationTag);

            // Once the markers run out, any remaining items are dropped; markers left without
            // items stay in the result.
            if(token_spot == -1)
            {
                break;
            }
            
            template = template.substring(0,token_spot) +
                value +
                template.substring(
                    token_spot + theTranslationTag.length()
                );
        }
        
        return(template);
    }
    
    public String lookupValue(
        String  tag,
        Locale  locale
    )
    {
        String message = "";
        
        try
        {
            // Any failure, such as an unset bundle name, a missing bundle or a missing key, is
            // caught below and leaves the empty string.
            message = (ResourceBundle.getBundle(theResourceBundle,locale)).getString(
                new String(
                    theResourceRoot + "." + tag
                )
            );
        }
        catch (Exception e) {}   // Report the unknown identifier?
        
        return(message);
    }
}
