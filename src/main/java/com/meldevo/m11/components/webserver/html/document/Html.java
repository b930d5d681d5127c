/*
 * Models the root html element; setLanguage stores the language, for example "en", under the lang
 * option of the tag.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithOptions;

// This class implements the html tag
public class Html extends HTMLTagWithOptions
{
    private static final String kTag             = "html";
    private static final String kLang            = "lang";

    public Html()
    {
        setTag(kTag);
    }
    
    public void setLanguage(String language)
    {
        setOption(kLang, language);
    }
}
