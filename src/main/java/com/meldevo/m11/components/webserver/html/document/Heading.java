/*
 * Models heading elements by building the tag name from a number, with a static factory for each
 * level from h1 to h6.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

// This file implements a heading, heading 1 through 6
public class Heading extends HTMLTagWithAlignClassStyle
{
    private String fgTag = null;

    public Heading(int importance)
    {
        // The tag is "h" followed by the number as given, so 3 gives h3; values outside 1 to 6
        // pass through unchanged.
        fgTag = "h" + importance;
        setTag(fgTag);
    }
    
    static public Heading h1()
    {
        return new Heading(1);
    }
     
    static public Heading h2()
    {
        return new Heading(2);
    }
    
    static public Heading h3()
    {
        return new Heading(3);
    }
    
    static public Heading h4()
    {
        return new Heading(4);
    }
    
    static public Heading h5()
    {
        return new Heading(5);
    }
    
    static public Heading h6()
    {
        return new Heading(6);
    }
}
