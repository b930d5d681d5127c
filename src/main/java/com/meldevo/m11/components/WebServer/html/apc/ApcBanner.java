package com.meldevo.m11.components.WebServer.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.WebServer.html.document.Division;
import com.meldevo.m11.components.WebServer.html.font.Font;
import com.meldevo.m11.components.WebServer.html.style.Bold;
import com.meldevo.m11.components.WebServer.html.table.Table;
import com.meldevo.m11.components.WebServer.html.table.TableData;
import com.meldevo.m11.components.WebServer.html.table.TableRow;
import com.meldevo.m11.components.WebServer.html.util.Anchor;
import com.meldevo.m11.components.WebServer.html.util.Image;

/**
 * Page banner with the logo, the blue wave and the server name.
 */
public class ApcBanner implements HTML {

    /**
     * The id for server name.
     * '<HTML>
     * <BODY>
     * <%= new ApcBanner().toHTML(PageContext) %>
     * </BODY>
     * </HTML>
     * '
     */
    public static final String kServerNameId = "ServerName";

    //  M E M B E R S
    private Table theTable = new Table();
    /**
     * The single Text node is shared with the server-name cell, so setting its text in toHTML
     * changes what the table renders without rebuilding the table.
     */
    private Text theServerName = new Text();

    //  M E T H O D S

    // Constructors -----------------------------------------------------------
    public ApcBanner() {
        TableRow first = new TableRow();
        TableRow second = new TableRow();

        // The cell widths 28%, 7% and 65% add up to the full 100% table width set in setupTable.
        first.add(createApcLogo());
        first.add(createBlueWave());
        first.add(createServerName(theServerName));

        // The second row uses the same colour as the wave and server-name cells, so the strip
        // under them reads as one band.
        second.setBackgroundColor("#666699");
        second.add(createInvisible());

        // The table attributes are set before the rows are added; the order of the two add calls
        // fixes the visual order of the rows.
        setupTable();
        theTable.add(first);
        theTable.add(second);

        // The spacer row spans 3 columns to match the three cells of the first row: logo, wave and
        // server name.
        theTable.addRow(createEmptyCell());
    }

    /**
     * Shows the "ServerName" value of the page context as the server name.
     *
     * @param pc  The page context
     * @return    The rendered HTML
     */
    public StringBuilder toHTML(PageContext pc) {
        // Without a "ServerName" value the text left from an earlier call is rendered again,
        // because the banner keeps its state between calls.
        if (pc.hasValue(kServerNameId)) {
            String val = pc.stringValue(kServerNameId);
            theServerName.setText(val);
        }

        StringBuilder html = new StringBuilder();
        HTMLDebug.htmlComment(html, "Begin ApcBanner");
        html.append(theTable.toHTML(pc));
        HTMLDebug.htmlComment(html, "End ApcBanner");
        return html;
    }

    /**
     * Sets up the global table tags.
     */
    private void setupTable() {
        theTable.setBorder("0");
        theTable.setWidth("100%");
        theTable.setCellPadding("0");
        theTable.setCellSpacing("0");
    }

    /**
     * Creates an empty cell.
     *
     * @return   The TableData object
     */
    private TableData createEmptyCell() {
        TableData td;

        td = new TableData(new NonBlankSpace());
        td.setHeight("7");
        td.setColumnSpan("3");
        return td;
    }

    /**
     * Creates the logo part of the banner.
     *
     * @return   The TableData object
     */
    private TableData createApcLogo() {
        TableData td;
        Anchor apc;
        Image img;

        td = new TableData();
        apc = new Anchor();
        img = new Image("images/apclogo.gif",
                "45", "111");
        img.setBorder("0");
        td.setHeight("51");
        td.setWidth("28%");
        apc.setStyle("visited: white;");
        apc.setTarget("_blank");
        apc.setHypertextReference("http://www.vendor.example");
        apc.add(img);
        td.add(apc);
        return td;
    }

    /**
     * The blue-wave banner part.
     *
     * @return   The TableData object
     */
    private TableData createBlueWave() {
        TableData td;
        Image img;

        td = new TableData();
        img = new Image("images/bluetab.gif", "53", "55");
        img.setAlignment("bottom");
        td.setHeight("51");
        td.setWidth("7%");
        td.setBackgroundColor("#666699");
        td.add(img);
        return td;
    }

    /**
     * The filler to span the banner.
     *
     * @return   The TableData object
     */
    private TableData createInvisible() {
        TableData td;
        Image img;
        td = new TableData();

        td.setHeight("8");
        td.setColumnSpan("3");
        // A 2 by 1 transparent image keeps the 8 pixel strip from collapsing when the cell has no
        // other content.
        img = new Image("images/invis.gif",
                "2", "1");
        td.add(img);
        return td;
    }

    /**
     * The TableData object for the server name.
     *
     * @param name  The name of the server
     * @return      The TableData object
     */
    private TableData createServerName(Text name) {
        TableData td;
        Font txt;
        Division div;

        td = new TableData();
        txt = new Font();
        div = new Division();
        txt.setFace("Verdana, Arial, Helvetica, sans-serif");
        txt.setSize("5");
        txt.setColor("#FFFFFF");

        txt.add(name);
        // The trailing space keeps the name off the right edge of the right-aligned cell.
        txt.add(new NonBlankSpace());
        div.setAlignment("right");
        div.add(new Bold(txt));

        td.setHeight("51");
        td.setWidth("65%");
        td.setBackgroundColor("#666699");
        td.add(div);
        return td;
    }
}
