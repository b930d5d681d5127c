package com.meldevo.m11.components.webserver.html;

/**
 * HTML non blank space character.
 *
 */
public class NonBlankSpace implements HTML {

    /**
     * Convert this character to the HTML format.
     *
     * @param aPageContext PageContext of this new page.
     * @return The HTML representation of this character.
     */
    @Override
    public StringBuilder toHTML(PageContext aPageContext) {
        StringBuilder theBuffer;

        // The non-breaking space entity; the class name says "blank", but the output is a single
        // &nbsp;.
        theBuffer = new StringBuilder("&nbsp;");

        theBuffer.trimToSize();

        return theBuffer;
    }

}
