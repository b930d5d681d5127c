/*
 * Holds a link's name, visible text and href as strings, each starting empty, and copies them into
 * or out of a PropertyList under the keys name, text and href. toString shows the text, or the
 * href when the text is empty.
 */
package com.valbeza.net;

import com.valbeza.util.PropertyList;

public class HtmlAnchor {

    public final String Name = "name";
    public final String Text = "text";
    public final String HRef = "href";

    String name;
    String text;
    String href;

    public void setName(String name) {
        this.name = new String(name);
    }

    public String getName() {
        return name;
    }

    public void setText(String text) {
        this.text = new String(text);
    }

    public String getText() {
        return text;
    }

    public void setHref(String href) {
        this.href = new String(href);
    }

    public String getHref() {
        return href;
    }

    public String toString() {
        String t;
        if (text.length() > 0)
            t = new String(text);
        else
            t = new String(href);
        return t;
    }

    public PropertyList toPropertyList() {
        PropertyList properties = new PropertyList();

        properties.setProperty(Name, name);
        properties.setProperty(Text, text);
        properties.setProperty(HRef, href);

        return properties;
    }

    /**
     * Replaces all three fields with whatever the list holds for these keys, with no defaults
     * applied.
     */
    public void fromPropertyList(PropertyList properties) {
        name = properties.getProperty(Name);
        text = properties.getProperty(Text);
        href = properties.getProperty(HRef);
    }

    public HtmlAnchor() {
        name = "";
        text = "";
        href = "";
    }
}
