package com.meldevo.m11.components.webserver.html;

/**
 * Renders a single shortcut-icon link element with no closing tag; the location is
 * attribute-escaped.
 */
public class HTMLPageIcon 
implements HTML {
   
    private String icon;
    
    /**
     * This method constructs an HTMLPageIcon with
     * a location for the icon that is different to the default.
     * @param anIcon The location of the icon.
     */
    public HTMLPageIcon(String anIcon) {
        icon = anIcon;
    }
   
    /**
     * This method constructs an HTMLPageIcon with
     * the default location for the icon.
     */
    public HTMLPageIcon() {
        icon = "favicon.ico";       
    }
    
    @Override
    public StringBuilder toHTML(PageContext aPageContext) {
        StringBuilder aBuffer = new StringBuilder();
        
        aBuffer.append("<link rel=\"SHORTCUT ICON\" href=\"");
        aBuffer.append(escapeAttribute(icon));
        aBuffer.append("\">");
        aBuffer.trimToSize();
        return aBuffer;
    } //toHTML()

    private static String escapeAttribute(String aValue) {
        // String.valueOf turns a null location into the text "null" instead of throwing.
        String aText = String.valueOf(aValue);
        StringBuilder anEscaped = new StringBuilder(aText.length());
        for (int i = 0; i < aText.length(); i++) {
            char c = aText.charAt(i);
            switch (c) {
                case '&': anEscaped.append("&amp;"); break;
                case '<': anEscaped.append("&lt;"); break;
                case '>': anEscaped.append("&gt;"); break;
                case '"': anEscaped.append("&quot;"); break;
                case '\'': anEscaped.append("&#39;"); break;
                default: anEscaped.append(c);
            }
        }
        return anEscaped.toString();
    } // escapeAttribute()

}
