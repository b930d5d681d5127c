/*
 * Renders an empty div whose only attribute is the id given at construction.
 */
package com.meldevo.m11.components.webserver.html;

/**
 * Class that represents an empty HTML div with an id.
 */
public class HTMLdiv implements HTML {
    private String id;

    public HTMLdiv(String anId) {
        this.id = anId;
    }

    @Override
    public StringBuilder toHTML(PageContext aPageContext) {
        StringBuilder theBuffer;

        theBuffer = new StringBuilder();

        // A null id prints as "null", and double quotes become &quot; so the id cannot end the
        // attribute early.
        theBuffer.append("<div id=" + "\"" + String.valueOf(this.id).replace("\"", "&quot;") + "\">");
        theBuffer.append("</div>");

        theBuffer.trimToSize();

        return theBuffer;
    }

    @Override
    public String toString(){
        return toHTML(null).toString();
    }
}
