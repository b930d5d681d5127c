package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

// This class implements the HTML header element
public class Header extends HTMLTagWithAlignClassStyle
{
    private static final String kTag = "header";

    public Header()
    {
        // This is the HTML5 header element, not a heading.
        setTag(kTag);
    }
}
