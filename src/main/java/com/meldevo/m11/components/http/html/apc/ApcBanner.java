/*
 * Renders a page banner as a borderless full-width table: a first row of logo link, background
 * image cell and server-name cell, then a thin colored row, then a spacer row. The table is built
 * once in the constructor. Each toHTML call only refreshes the shared server-name Text from the
 * page context, escapes it, and wraps the table output in begin and end debug comments. Because
 * that Text is kept between calls, a render whose context lacks the name shows the last name set,
 * or empty text before any name is set.
 */
package com.meldevo.m11.components.http.html.apc;

import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.font.Font;
import com.meldevo.m11.components.webserver.html.style.Bold;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.webserver.html.util.Image;

/**  Page banner shown on the web gui html pages. */
public class ApcBanner implements HTML
{
	/**
	 * Key that toHTML looks up in the page context to find the server name to show.
	 */
	public static final String kServerNameId = "ServerName";

    private Table theTable = new Table();
    /**
     * The same instance is placed inside the font cell by createServerName, so calling setText on
     * it changes what the already built table renders.
     */
    private Text  theServerName = new Text();

    public ApcBanner()
    {
    	TableRow[] theRows = new TableRow[2];
    	theRows[0] = new TableRow();
    	theRows[1] = new TableRow();

		theRows[0].add(createApcLogo());
		theRows[0].add(createBlueWave());
		// The three first-row cell widths, 28%, 7% and 65%, add up to the table's 100% width.
		theRows[0].add(createServerName(theServerName));

		theRows[1].setBackgroundColor("#666699");
		// The cells of the later rows span three columns so that they reach across the three cells
		// of the first row.
		theRows[1].add(createInvisible());

        setupTable();

        theTable.add(theRows[0]);
        theTable.add(theRows[1]);
        theTable.addRow(createEmptyCell());
    }

    // HTML implementation
    public StringBuilder toHTML(PageContext inContext)
    {
    	if (inContext.hasValue(kServerNameId) )
    	{
			// Escaping keeps a name such as a<b from being read as markup when it is placed inside
			// the font element.
			theServerName.setText(escapeHtml(inContext.stringValue(kServerNameId)));
    	}

        StringBuilder theHTML = new StringBuilder();
        HTMLDebug.htmlComment(theHTML, "Begin ApcBanner");
        theHTML.append(theTable.toHTML(inContext));
        HTMLDebug.htmlComment(theHTML, "End ApcBanner");
        return theHTML;
    }

    private static String escapeHtml(String inText)
    {
        // Each of the five HTML-special characters becomes an entity; for example, a<b becomes
        // a&lt;b. Other characters pass through unchanged.
        StringBuffer theResult = new StringBuffer(inText.length());
        // The input is read in a single pass, so an ampersand that is already in the input is
        // escaped again: &lt; becomes &amp;lt;.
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

    private void setupTable()
    {
        // Zero border, padding and spacing let the cell images touch without gaps.
        theTable.setBorder("0");
        theTable.setWidth("100%");
        theTable.setCellPadding("0");
        theTable.setCellSpacing("0");
    }

    /** Empty spacer cell for the last row */
    private TableData createEmptyCell()
    {
        TableData cell = new TableData(new NonBlankSpace());

        // A height of 7 and a span of 3 give a thin strip below the colored row, across all three
        // columns.
        cell.setHeight("7");
        cell.setColumnSpan("3");
        return cell;
    }

    /** Vendor logo, linked to the vendor home page. */
    private TableData createApcLogo()
    {
        TableData   theCell = new TableData();
        Anchor      theAnchor = new Anchor();
        Image       theImage = new Image("images/apclogo.gif", "45", "111");

        theImage.setBorder("0");
        theCell.setHeight("51");
        theCell.setWidth("28%");
        theAnchor.setStyle("visited: white;");
        // The _blank target opens the link in a new browser window.
        theAnchor.setTarget("_blank");
		theAnchor.setHypertextReference("http://www.vendor.example");
        theAnchor.add(theImage);
        theCell.add(theAnchor);
        return theCell;
    }

    private TableData createBlueWave()
    {
        TableData theCell = new TableData();
        Image theImage = new Image("images/bluetab.gif","53","55");

        theImage.setAlignment("bottom");
        theCell.setHeight("51");
        theCell.setWidth("7%");
        theCell.setBackgroundColor("#666699");
        theCell.add(theImage);
        return theCell;
    }

    private TableData createInvisible()
    {
        TableData theCell = new TableData();

        theCell.setHeight("8");
        theCell.setColumnSpan("3");
        theCell.add(new Image("images/invis.gif", "2", "1"));

        return theCell;
    }

    private TableData createServerName(Text inServerName)
    {
        TableData theCell = new TableData();
        Font theFont = new Font();
        Division theDiv = new Division();
        // Bold wraps the font, so the server name text renders inside both elements.
        Bold theBold = new Bold(theFont);

        theFont.setFace("Verdana, Arial, Helvetica, sans-serif");
        theFont.setSize("5");
        theFont.setColor("#FFFFFF");
        theFont.add(inServerName);
        theFont.add(new NonBlankSpace());
        theDiv.setAlignment("right");
        theDiv.add(theBold);

        theCell.setHeight("51");
        theCell.setWidth("65%");
        theCell.setBackgroundColor("#666699");
        theCell.add(theDiv);
        return theCell;
    }
}
