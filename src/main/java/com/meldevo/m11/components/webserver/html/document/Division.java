/*
 * Models a div element; the second constructor sets the tag and then adds the given HTML element
 * as its content.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

public class Division extends HTMLTagWithAlignClassStyle
{
    private static final String kTag = "div";

    public Division()
    {
        setTag(kTag);
    }
    
    public Division(HTML contained)
    {
        this();
        add(contained);
    }
}
