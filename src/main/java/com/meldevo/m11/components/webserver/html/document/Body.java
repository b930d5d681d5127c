/*
 * Models the body tag, storing the link, visited-link, active-link and text colors and an onLoad
 * script as tag options through setOption.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithBackgroundColorClassStyle;

public class Body extends HTMLTagWithBackgroundColorClassStyle
{
    private static final String kTag                          = "body";
    private static final String kActiveLinkColorOption         = "alink";
    private static final String kUnvisitedLinkColorOption     = "link";
    private static final String kTextColorOption              = "text";
    private static final String kVisitedLinkColorOption       = "vlink";
    private static final String kOnLoadOption                 = "onLoad";
    
    public Body()
    {
        setTag(kTag);
    }
    
    public void setActiveLinkColor(String activeLinkColor)
    {
        setOption(kActiveLinkColorOption, activeLinkColor);
    }
    
    public void setUnvisitedLinkColor(String unVisitedLinkColor)
    {
        setOption(kUnvisitedLinkColorOption, unVisitedLinkColor);
    }
    
    public void setVisitedLinkColor(String visitedLinkColor)
    {
        setOption(kVisitedLinkColorOption, visitedLinkColor);
    }
    
    public void setTextColor(String textColor)
    {
        setOption(kTextColorOption, textColor);
    }

    public void addOnLoad(String onLoad)
    {
        String option = getOption(kOnLoadOption);
        
        // With no prior option, the value is stored exactly as given, with no semicolon added.
        if (option != null)
        {
            // Appends to an existing onLoad so that handlers build up. Existing "init()" plus
            // "start()" gives "init(); start();". Existing "init();" first yields "init();;
            // start();", which the replace collapses to "init(); start();".
            onLoad = option.trim() + "; " + onLoad + ";";
            onLoad = onLoad.replace(";;", ";");
        }
        setOption(kOnLoadOption, onLoad);
    }
    
    public void clearOnLoad()
    {
        clearOption(kOnLoadOption);
    }
}
