/*
 * Models the head element by giving the inherited HTMLTag the tag name head.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTag;

// This class implements the head
public class Head extends HTMLTag
{
    private static final String kTag = "head";

    public Head()
    {
        setTag(kTag);
    }
}
