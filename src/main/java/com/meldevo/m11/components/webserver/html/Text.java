package com.meldevo.m11.components.webserver.html;

/**
 * Text is a sequence of character to be converted to HTML format. Special HTML
 * character/tag are not converted when calling <code>toHTML()</code>.
 *
 */
public class Text implements HTML {
    private StringBuilder theText;

    /**
     * Constructor, contructor an empty text.
     *
     */
    public Text() {
        theText = null;
        setText("");
    }

    /**
     * Constructor, construct a text from a String <code>aText</code>.
     * <b>Warning</b> Not best practice, it will create 2 copies of the same
     * String.
     *
     * @param aText The new text.
     */
    public Text(String aText) {
        if (aText == null) {
            setText("");
        } else {
            // A copy is taken so later changes to the caller's String cannot matter, and null
            // becomes empty text.
            setText(new StringBuilder(aText));
        }
    }

    /**
     * Constructor, construct a text from a StringBuilder <code>aText</code>
     *
     * @param aText The new text.
     */
    public Text(StringBuilder aText) {
        // Keeps the caller's builder without copying; a null builder makes toString throw
        // NullPointerException.
        setText(aText);
    }

    /**
     * Replace the current text with a new <code>aText</code>.
     *
     * @param aText The new text.
     */
    public void setText(StringBuilder aText) {
        theText = aText;
    }

    /**
     * Replace the current String text with a new String <code>aText</code>.
     * <b>Warning</b> Not best practice, it will create 2 copies of the same
     * String.
     *
     * @param aText The new text.
     */
    public void setText(String aText) {
        theText = new StringBuilder(aText);
        theText.trimToSize();
    }

    /**
     * Convert the text to a form ready to be displayed on the client. There
     * is no tag conversion for such a text.
     *
     * @param aPageContext Context of the current page.
     * @return StringBuilder The current text ready for display.
     */
    @Override
    public StringBuilder toHTML(PageContext aPageContext) {
        // Returns the internal builder itself, so callers that append to it change this Text.
        return theText;
    }

    @Override
    public String toString(){
        return theText.toString();
    }

}
