/*
 * Models a span element whose text is added as a Text child, with one constructor that sets an id
 * before the text.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;
import com.meldevo.m11.components.webserver.html.Text;

// This file implements a span tag
public class Span extends HTMLTagWithAlignClassStyle
{
    private static final String kSpan = "span";
    

    public Span()
    {
        setTag(kSpan);
    }

    public Span(String text)
    {
        this();
        setText(text);
    }

    public Span(String id, String spanText)
    {
        this();
        setId(id);
        setText(spanText);
    }

    /**
     * Each call appends another Text rather than replacing the last one, so two calls give both
     * strings in order.
     */
    public void setText(String text)
    {
        add(new Text(text));
    }
}
