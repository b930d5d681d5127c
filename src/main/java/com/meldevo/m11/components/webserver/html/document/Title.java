package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTag;

// This file implements the title tag
public class Title extends HTMLTag
{
    private static final String kTag = "title";

    public Title()
    {
        // Renders the document title element.
        setTag(kTag);
    }
}
