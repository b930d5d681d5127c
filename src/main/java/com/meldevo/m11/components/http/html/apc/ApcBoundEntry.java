/*
 * Renders a named text input. When the page context holds a value under the configured
 * error-context key, the input is shown inside a table with a warning icon and a message naming
 * that value. Both wrapper tables are built once in the constructor around the same TextInput, and
 * toHTML picks one per call: the enabled table on an error, otherwise the table that holds only
 * the entry. With no error context set, only the entry is rendered.
 */
package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.form.TextInput;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Image;

import java.text.MessageFormat;

/**
 * This class displays a error message and the text entry.
 */

public class ApcBoundEntry implements HTML
{
    /**
     * Key that is looked up in the page context; null means no error check is made.
     */
    private String       theErrorCtx = null;
    /**
     * Recomputed at the start of each toHTML call, so it only carries the result of that call's
     * check to the table selection.
     */
    private boolean      theEnabledFlag = false;
    private Table        theEnabledWrapperTable = new Table();
    private Table        theDisabledWrapperTable = new Table();
    /**
     * One instance is shared by both wrapper tables, so settings made through getEntry show in
     * either layout.
     */
    private TextInput    theEntry = new TextInput();
    private Image        theIcon = new Image("images/exclamation.gif");

    /** Text element that will hold error text. */
    private Text         theMessage = new Text();

    public ApcBoundEntry(String inName)
    {
        theEntry.setName(inName);
        setupUI();
    }

    /**
     * Error context is a construct which is looked up in the PageContext when
     * the render method is called.
     *
     */
    public ApcBoundEntry(String inName, String inErrorContext)
    {
        this.setErrorContext(inErrorContext);
        theEntry.setName(inName);
        setupUI();
    }

    /**
     * Specify the Error context to be checked when the render method is called.
     */
    public void setErrorContext(String inName)
    {
        theErrorCtx = inName;
    }

    public TextInput getEntry()
    {
        return theEntry;
    }

    // HTML implementation
    private static String Format = "[{0}] is an invalid value";
    public StringBuilder toHTML(PageContext inContext)
    {

        // Check the Context for an error, if found, change the message to include
        // the context value.
        if (theErrorCtx != null && inContext.hasValue(theErrorCtx) == true)
        {
            Object[] theArgs = new Object[1];
            String   theCtxValue = inContext.stringValue(theErrorCtx);

            // If the value is missing, set it to {empty}
            if (theCtxValue == null)
            {
                theCtxValue = "{empty}";
            }

            // For a context value x<y the message becomes [x&lt;y] is an invalid value; escaping
            // before formatting keeps the value from adding markup.
            theArgs[0] = escapeHtml(theCtxValue);
            String theMsg = MessageFormat.format(Format, theArgs);

            // The message text is only rendered by the enabled table, so a message from an earlier
            // call is always reset here before it is shown.
            theMessage.setText(theMsg);

            theEnabledFlag = true;
        }
        else
        {
            theEnabledFlag = false;
        }

        StringBuilder theHTML = new StringBuilder();
        HTMLDebug.htmlComment(theHTML, "Begin ApcBoundEntry: " + theEntry.toString());
        if (theEnabledFlag)
        {
            theHTML.append(this.theEnabledWrapperTable.toHTML(inContext));
        }
        else
        {
            theHTML.append(this.theDisabledWrapperTable.toHTML(inContext));
        }
        HTMLDebug.htmlComment(theHTML, "End ApcBoundEntry: " + theEntry.toString());
        return theHTML;
    }


    private void setupUI()
    {
        setupEnabledUI();
        setupDisabledUI();
    }

    private static String escapeHtml(String inText)
    {
        // Same single-pass escaping as the banner's: each of < > & " ' becomes an entity, and all
        // other characters are copied.
        StringBuffer theResult = new StringBuffer(inText.length());
        for (int i = 0; i < inText.length(); i++)
        {
            char c = inText.charAt(i);
            switch (c)
            {
                case '<':  theResult.append("&lt;");   break;
                case '>':  theResult.append("&gt;");   break;
                case '&':  theResult.append("&amp;");  break;
                case '"':  theResult.append("&quot;"); break;
                case '\'': theResult.append("&#39;");  break;
                default:   theResult.append(c);
            }
        }
        return theResult.toString();
    }

    private void setupEnabledUI()
    {
        theEnabledWrapperTable.setBorder("0");

		TableRow row1 = new TableRow();
		TableData cell1_1 = new TableData();
        TableData cell1_2 = new TableData();
        TableData cell2_1 = new TableData();

		// A row span of 2 lets the icon cell sit beside both the message row and the entry row
		// that addRow adds below it.
		cell2_1.setRowSpan("2");
		cell2_1.add(theIcon);
		cell1_2.add(theMessage);
        cell1_1.add(theEntry);


		row1.add(cell2_1);
		row1.add(cell1_2);

		theEnabledWrapperTable.add(row1);
		theEnabledWrapperTable.addRow(cell1_1);

    }
    private void setupDisabledUI()
    {
        theDisabledWrapperTable.setBorder("0");
        // Just add the entry
        theDisabledWrapperTable.add(theEntry);
    }
}
