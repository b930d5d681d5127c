package com.valbeza.net;

/**
 * Comment of a page, as it stands.
 */
public class HtmlComment
{
    private String text;

    /**
     * WebFile passes the text between "<!" and the next ">", without either mark.
     */
    public HtmlComment(String text)
    {
        this.text = text;
    }

    public String toString()
    {
        return text;
    }
}
