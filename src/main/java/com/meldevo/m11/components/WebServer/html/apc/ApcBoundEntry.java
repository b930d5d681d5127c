package com.meldevo.m11.components.WebServer.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.WebServer.html.form.TextInput;
import com.meldevo.m11.components.WebServer.html.table.Table;
import com.meldevo.m11.components.WebServer.html.table.TableData;
import com.meldevo.m11.components.WebServer.html.table.TableRow;
import com.meldevo.m11.components.WebServer.html.util.Image;

import java.text.MessageFormat;

/**
 * Text entry that shows an error message above itself when its error
 * context is set.
 */
public class ApcBoundEntry implements HTML {
    //  M E M B E R S

    private String theErrorCtx = null;
    private boolean theEnabledFlag = false;
    private Table theEnabledWrapperTable = new Table();
    private Table theDisabledWrapperTable = new Table();

    /**
     * The same TextInput instance is placed in both wrapper tables, so changes made through
     * getEntry show up in either layout.
     */
    private TextInput theEntry = new TextInput();
    private Image theIcon = new Image("images/exclamation.gif");
    private Text theMessage = new Text();
    private String Format = "[{0}] is an invalid value";

    //  M E T H O D S

    // Constructors -----------------------------------------------------------


    /**
     * Entry parameter is accessed through the enclosing form.  The name of
     * the value that this field will bind to is this passed name.
     * '<FORM>
     * <%= new ApcBoundEntry("foo").toHTML(PageContext) %>
     * </FORM>
     * '
     *
     * @param name  The name used for this entry.
     */
    public ApcBoundEntry(String name) {
        theEntry.setName(name);
        setupUI();
    }


    /**
     * Entry parameter is accessed through the enclosing form.  The name of
     * the value that this field will bind to is this passed name.  The
     * name of the error context variable that this will bind to is the given
     * error context.
     * '<FORM>
     * <%= new ApcBoundEntry("foo","error.foo").toHTML(PageContext) %>
     * </FORM>
     *
     * @param name          The name of the bound variable.
     * @param errorContext  The name used for the error context
     */
    public ApcBoundEntry(String name, String errorContext) {
        setErrorContext(errorContext);
        theEntry.setName(name);
        setupUI();
    }


    /**
     * Sets the name of the error context variable that will be checked to see
     * if this entry should display the error message.
     *
     * @param ctx  The new ErrorContext value
     */
    public void setErrorContext(String ctx) {
        theErrorCtx = ctx;
    }


    /**
     * Allows modification of the ApcBoundEntry properties.
     *
     * @return   The Entry value
     */
    public TextInput getEntry() {
        return theEntry;
    }


    /**
     * Sets alternate error message format.  The default is to show the
     * value that is not formated correctly within square brackets
     * followed by an explanation.
     *
     * @param ctx  The new ErrorFormat value
     * @see        java.text.MessageFormat
     */
    public void setErrorFormat(String ctx) {
        Format = ctx;
    }


    /**
     * The "Error Context" variable is used to determine if the UI screen has to
     * warn the user of entry problems.
     *
     * @param pc  The page context
     * @return    The rendered HTML
     * @see       #setErrorContext(String)
     */
    public StringBuilder toHTML(PageContext pc) {
        // The error layout is shown only when the error context name is present in the page
        // context, so a single-argument instance with a null context depends on how hasValue
        // treats null.
        if (pc.hasValue(theErrorCtx)) {
            Object[] args = new Object[1];
            String msg = pc.stringValue(theErrorCtx);
            // A present but null value still shows the error, with "{empty}" as the placeholder
            // text.
            if (msg == null) {
                msg = "{empty}";
            }
            // The value is escaped before formatting so that user input cannot inject markup into
            // the message. MessageFormat treats quotes and braces in Format itself as syntax, so a
            // custom format must escape them.
            args[0] = escapeHtml(msg);
            msg = MessageFormat.format(Format, args);
            theMessage.setText(msg);
            // The flag is recomputed on every render, so an entry that rendered with an error
            // shows normally once the context value is gone.
            theEnabledFlag = true;
        } else {
            theEnabledFlag = false;
        }
        StringBuilder html = new StringBuilder();
        
        HTMLDebug.htmlComment(html, "Begin ApcBoundEntry: " + theEntry.toString());
        if (theEnabledFlag) {
            html.append(theEnabledWrapperTable.toHTML(pc));
        } else {
            html.append(theDisabledWrapperTable.toHTML(pc));
        }
        HTMLDebug.htmlComment(html, "End ApcBoundEntry: " + theEntry.toString());
        
        return html;
    }


    /**
     * Encodes the HTML special characters of a value shown as plain text.
     *
     * @param value  The plain text value
     * @return       The encoded value
     */
    private static String escapeHtml(String value) {
        // The initial capacity is only a hint; entities make the output longer, for example "a<b"
        // becomes "a&lt;b" (6 chars).
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }


    /**
     * Builds both the error and the normal layout.
     */
    private void setupUI() {
        setupEnabledUI();
        setupDisabledUI();
    }


    /**
     * Sets up the entry as a bound error entry.  The display is
     * of the error message with the entry below the message.
     */
    private void setupEnabledUI() {
        theEnabledWrapperTable.setBorder("0");

        TableRow top = new TableRow();
        TableData messageColumn = new TableData();
        TableData entryColumn = new TableData();
        TableData iconColumn = new TableData();

        // The icon spans both rows so it sits beside the message and the entry below it.
        iconColumn.setRowSpan("2");
        iconColumn.add(theIcon);
        messageColumn.add(theMessage);
        entryColumn.add(theEntry);

        top.add(iconColumn);
        top.add(messageColumn);

        theEnabledWrapperTable.add(top);
        // addRow puts the entry on its own row under the message.
        theEnabledWrapperTable.addRow(entryColumn);
    }


    /**
     * Sets up the entry as normal <code>TextInput</code> field.
     */
    private void setupDisabledUI() {
        theDisabledWrapperTable.setBorder("0");
        theDisabledWrapperTable.add(theEntry);
    }
}
