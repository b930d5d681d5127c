/*
 * Renders a section label as text in the standard font, made bold, framed by debug HTML comments
 * that repeat the label. The constructor builds the nested element tree once and keeps the Text
 * node, so setText changes what later renders without rebuilding the tree.
 */
package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.http.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.font.Font;
import com.meldevo.m11.components.webserver.html.style.Bold;

public class ApcSectionLabel implements HTML {

    private Text theText;
    private Container theContents;

    /**
     * Nests Text inside Font inside Bold inside Container, so the bold element is outermost around
     * the font.
     */
    public ApcSectionLabel() {
        theText = new Text();
        theContents = new Container();
        Bold bold = new Bold();
        Font font = new ApcStandardFont();
        font.add(theText);
        bold.add(font);
        theContents.add(bold);
    }

    public ApcSectionLabel(String text) {
        // Must run first so theText exists before setText uses it.
        this();
        setText(text);
    }

    public void setText(String text) {
        theText.setText(text);
    }

    /**
     * Builds a fresh buffer on each call, placing the contents between the begin and end debug
     * comments.
     */
    public StringBuilder toHTML(PageContext context) {
        StringBuilder buffer = new StringBuilder();
        HTMLDebug.htmlComment(buffer,
                (new StringBuffer()).append("Begin ApcSectionLabel: ").append(theText.toString()).toString());
        buffer.append(theContents.toHTML(context));
        HTMLDebug.htmlComment(buffer,
                (new StringBuffer()).append("End ApcSectionLabel: ").append(theText.toString()).toString());
        return buffer;
    }
}
