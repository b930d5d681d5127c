/*
 * Builds a script element on the options base class, whose setOption stores each attribute string
 * as given. Both constructors set the tag first and then the type, so a type option is written
 * before any source or language.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithOptions;

public class Script extends HTMLTagWithOptions
{
    private static final String kTag = "script";
    /**
     * Unused by the shown methods.
     */
    private static final String kJavaScript = "JavaScript";
    private static final String kTypeJavaScript = "text/javascript";
    private static final String kTypeOption = "type";
    private static final String kSourceOption = "src";
    private static final String kLanguageOption = "language";
    
    public Script()
    {
        setTag(kTag);
        // Defaults to the JavaScript MIME type; the other constructor lets the caller pick another
        // type.
        setType(kTypeJavaScript);
    }

    public Script(String type)
    {
        setTag(kTag);
        // The caller's type is stored unchecked, with no test against known MIME types.
        setType(type);
    }

    public void setType(String type)
    {
        setOption(kTypeOption, type);
    }
    
    public void setSource(String source)
    {
        setOption(kSourceOption, source);
    }

    /**
     * Language is a separate option from type, so setting one leaves the other in place.
     */
    public void setLanguage(String language)
    {
        setOption(kLanguageOption, language);
    }
}
