/*
 * Models the section element; the constructor only sets the tag name used by the base class.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

public class Section extends HTMLTagWithAlignClassStyle
{
    private static final String kTag = "section";

    public Section()
    {
        setTag(kTag);
    }
  }
