package com.valbeza.net;

/**
 * One element of a page in the order read: a tag, a comment or text.
 */
public class HtmlElement
{
    private Object element;

    public HtmlElement(HtmlTag tag)
    {
        element = tag;
    }

    public HtmlElement(HtmlComment comment)
    {
        element = comment;
    }

    public HtmlElement(HtmlText text)
    {
        element = text;
    }

    /**
     * The HtmlTag, HtmlComment or HtmlText passed in; use instanceof to tell which.
     */
    public Object getElement()
    {
        return element;
    }

    public String toString()
    {
        return String.valueOf(element);
    }
}
