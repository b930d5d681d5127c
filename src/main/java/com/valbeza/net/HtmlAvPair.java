package com.valbeza.net;

/**
 * One attribute of an html tag, or one line of an HTTP header: a name and its value.
 */
public class HtmlAvPair
{
    private String name;
    private String value;
    private boolean quoted;

    public HtmlAvPair(String name, String value, boolean quoted)
    {
        this.name = name;
        this.value = value;
        this.quoted = quoted;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * A null value prints the bare name. A quoted pair prints name="value", an unquoted one
     * name=value.
     */
    public String toString()
    {
        if (value == null) {
            return name;
        }
        return quoted ? name + "=\"" + value + "\"" : name + "=" + value;
    }
}
