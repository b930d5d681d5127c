package com.valbeza.net;

/**
 * An image a page names.
 */
public class HtmlImage
{
    private String src;

    public void setSrc(String src)
    {
        this.src = src;
    }

    public String getSrc()
    {
        return src;
    }

    /**
     * Returns the source itself, or null when setSrc was never called.
     */
    public String toString()
    {
        return src;
    }
}
