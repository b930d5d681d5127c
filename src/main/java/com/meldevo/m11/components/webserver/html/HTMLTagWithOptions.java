package com.meldevo.m11.components.webserver.html;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HTML tag with options.
 *
 */
public class HTMLTagWithOptions extends HTMLTag {
    /**
     * A Hashtable rejects null keys and values, so setting an option to null throws
     * NullPointerException.
     */
    private Hashtable<String, String> theOptions;
    private boolean closeTag;

    /**
     * Constructor. Option list is empty.
     *
     */
    public HTMLTagWithOptions() {

        theOptions = new Hashtable<>();
        closeTag = true;
    }

    /**
     * Get the value associated with an option <code>aKeyName</code>.
     *
     * @param aKeyName Name of an option.
     * @return The value associated with this option.
     */
    public String getOption(String aKeyName) {
        return theOptions.get(aKeyName);
    }

    /**
     * Set closing or not of the HTML tag. Some HTML tags do not have a
     * closing tag.
     *
     * @param aValue <code>true</code>, the tag will be closed. <code>false</code>,
     *               the tag will not be closed.
     */
    public void setCloseTag(boolean aValue) {
        closeTag = aValue;
    }

    /**
     * Convert this tag to an equivalent HTML format.
     *
     * @param aPageContext PageContext of the current page.
     * @return HTML representation of this tag.
     */
    @Override
    public StringBuilder toHTML(PageContext aPageContext) {
        StringBuilder theBuffer;
        Enumeration<String> keys;
        String key;
        String value;

        theBuffer = new StringBuilder();

        // Hashtable enumeration order is unspecified, so attribute order in the output may vary.
        keys = theOptions.keys();
        theBuffer.append("<" + getTag());
        while (keys.hasMoreElements()) {
            key = keys.nextElement();
            value = theOptions.get(key);
            // the data-jstree value carries its own quotes
            if (key.equalsIgnoreCase("data-jstree")) {
                // Written raw, because setDataJstree already supplies the enclosing single quotes.
                theBuffer.append(" " + key + "=" + value);
            } else {
                // Only double quotes are escaped in the value; the attribute name is written as
                // given.
                theBuffer.append(" " + key + "=\"" + value.replace("\"", "&quot;") + "\"");
            }
        }
        theBuffer.append(">");
        theBuffer.append(contentsToHTML(aPageContext));
        // Turning closeTag off serves void elements, but any children are still rendered after the
        // opening tag.
        if (closeTag) {
            theBuffer.append("</" + getTag() + ">");
        }

        theBuffer.trimToSize();

        return theBuffer;
    }

    /**
     * Set a new option with its associated value.
     *
     * @param aKeyName  Name of a option.
     * @param aKeyValue The value for this option.
     */
    public void setOption(String aKeyName, String aKeyValue) {
        theOptions.put(aKeyName, aKeyValue);
    }

    /**
     * Clear an option.
     *
     * @param aKeyName Name of an option.
     */
    protected void clearOption(String aKeyName) {
        theOptions.remove(aKeyName);
    }

}
