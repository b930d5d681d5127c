/*
 * Holds a tag's name and its list of attribute pairs; getAvPair scans that list in order, and
 * toString rebuilds the opening tag text from it.
 */
package com.valbeza.net;

import java.util.Iterator;
import java.util.List;

/**
 * An html tag with its attributes; names compare without regard to case, as html and HTTP do.
 */
public class HtmlTag
{
    private String name;
    /**
     * A raw list whose items getAvPair casts to HtmlAvPair; null means the tag has no attributes.
     */
    private List avPairs;

    public HtmlTag(String name, List avPairs)
    {
        this.name = name;
        this.avPairs = avPairs;
    }

    public String getName()
    {
        return name;
    }

    public boolean nameIs(String tagName)
    {
        // A null name matches nothing rather than throwing.
        return name != null && name.equalsIgnoreCase(tagName);
    }

    public HtmlAvPair getAvPair(String avName)
    {
        if (avPairs != null) {
            Iterator i = avPairs.iterator();
            while (i.hasNext()) {
                HtmlAvPair av = (HtmlAvPair)i.next();
                // With duplicate names, the first pair in list order wins.
                if (av.getName().equalsIgnoreCase(avName)) {
                    return av;
                }
            }
        }
        return null;
    }

    public String toString()
    {
        StringBuffer s = new StringBuffer("<").append(name);
        if (avPairs != null) {
            Iterator i = avPairs.iterator();
            while (i.hasNext()) {
                // Each pair's own toString follows a space, so name "a" with pairs p1, p2 gives
                // "<a p1 p2>".
                s.append(' ').append(i.next());
            }
        }
        return s.append('>').toString();
    }
}
