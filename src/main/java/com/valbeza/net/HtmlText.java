package com.valbeza.net;

/**
 * Text of a page, as it stands.
 */
public class HtmlText
{
    private String text;

    /**
     * Kept as read, whitespace included. WebFile also stores whitespace-only runs outside the
     * body.
     */
    public HtmlText(String text)
    {
        this.text = text;
    }

    public String toString()
    {
        return text;
    }
}
