package com.meldevo.m11.components.http.html;

import com.meldevo.m11.components.webserver.html.PageContext;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * General HTML tag including options that should be specified within the
 * HTML tag's begin statement.<br>
 */
public class HTMLTagWithOptions extends HTMLTag
{
    /**
     * Table containing all options specified to this tag.
     */
    private Hashtable theOptions = new Hashtable();

    /**
     * Method used to retrieve the value of a specific option which has
     * been set via a setOption call.
     */
    public String getOption(String inOptionName)
    {
        return (String)theOptions.get(inOptionName);
    }

    // Overriding HTMLTag's version
    public StringBuilder toHTML(PageContext inContext)
    {
        StringBuilder theHTML = new StringBuilder();
        Enumeration  theElementNames = theOptions.keys();


        // Option names and values are written as given, with no escaping, so a value holding a
        // double quote ends the attribute early.
        theHTML.append("<" + this.getTag());

        // Hashtable key order is unspecified, so the order of attributes in the output may differ
        // from the order of setOption calls.
        while (theElementNames.hasMoreElements())
        {
            String theOptionName  = (String)theElementNames.nextElement();
            String theOptionValue = (String)theOptions.get(theOptionName);

            theHTML.append(" " + theOptionName + "=\"" + theOptionValue + "\"");
        }

        theHTML.append(">");

        theHTML.append(this.contentsToHTML(inContext));

        theHTML.append("</" + this.getTag() + ">");


        return theHTML;
    }

    /**
     * Method used to add HTML options to this tag.
     */
    protected void setOption(String inOptionName, String inOptionValue)
    {
        // Hashtable rejects null, so a null name or value throws NullPointerException; setting the
        // same name again replaces the earlier value.
        theOptions.put(inOptionName, inOptionValue);
    }
}
