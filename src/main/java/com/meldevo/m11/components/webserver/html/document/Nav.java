/*
 * Models the nav element; the constructor only sets the tag name used by the base class.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;

public class Nav extends HTMLTagWithAlignClassStyle
{
    private static final String kTag = "nav";

    public Nav()
    {
        setTag(kTag);
    }
  }
