package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.powersource.battery.BatteryVoltage;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.input.MaximumLineVoltage;
import com.meldevo.m11.ds.powersource.input.MinimumLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputFrequency;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.m11.ds.services.picard.DataLogDisplayList;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class produces the header frame of the data log view: the page title,
 * the header bar with the help link, and a row of column headers (date, time
 * and the selected data items with their units, if any).
 *
 */

public class DataLogHeader extends M11Servlet {
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.DataLogView";

    // How many columns of static information are in the table (e.g. 2 for
    // month/day and time).
    private static final int kNumberOfStaticColumns = 2;
    // What's the maximum width we should display.
    private static final int kMaxTableWidthPct = 100;

    // Page title
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kDataLogHeader = "DataLogHeader";
    // Column titles and units
    private static final String kTimeColumnTitle = "TimeColumnTitle";
    private static final String kDateColumnTitle = "DateColumnTitle";

    // Object ids whose titles and units make up the column resource keys.
    private static final ObjectId kMinVoltageOid   = MinimumLineVoltage.kOid;
    private static final ObjectId kMaxVoltageOid   = MaximumLineVoltage.kOid;
    private static final ObjectId kInputVoltageOid = InputLineVoltage.kOid;
    private static final ObjectId kOutputVoltageOid= OutputLineVoltage.kOid;
    private static final ObjectId kBattVoltageOid  = BatteryVoltage.kOid;
    private static final ObjectId kOutputFreqOid   = OutputFrequency.kOid;
    private static final ObjectId kUPSLoadOid = OutputLineLoad.kOid;
    private static final ObjectId kInternalTempOid = InternalBatteryTemp.kOid;
    private static final ObjectId kTempProbe1Oid   = TempProbe1.kOid;
    private static final ObjectId kTempProbe2Oid   = TempProbe2.kOid;
    private static final ObjectId kHumidityProbe1Oid = HumidityProbe1.kOid;
    private static final ObjectId kHumidityProbe2Oid = HumidityProbe2.kOid;

    // Suffixes to keys, for retrieving the title and units of data in a column.
    private static final String kTitleSuffix = ".title";
    private static final String kUnitsSuffix = ".units";

    // Character set resource.
    private static final String kCharSet = "CharacterSet";

    private static final ObjectId kColumnDisplayListOid =
                                         DataLogDisplayList.kOid;

    private static final String kNoSelection = "NoSelection";

    /**
     * Eight data columns plus the two static date and time columns make the ten columns that
     * columnWidth is sized for.
     */
    private static final int kMaxDisplayableOids = 8;

    // Keys for fields in hashtables
    protected static final String[] theResourceKeys = {
        kTitleOfPage,
        kDataLogHeader,
        kTimeColumnTitle,
        kDateColumnTitle,
        kMinVoltageOid.toString() + kTitleSuffix,
        kMaxVoltageOid.toString() + kTitleSuffix,
        kInputVoltageOid.toString() + kTitleSuffix,
        kOutputVoltageOid.toString() + kTitleSuffix,
        kBattVoltageOid.toString() + kTitleSuffix,
        kOutputFreqOid.toString() + kTitleSuffix,
        kUPSLoadOid.toString() + kTitleSuffix,
        kInternalTempOid.toString() + kTitleSuffix,
        kTempProbe1Oid.toString() + kTitleSuffix,
        kTempProbe2Oid.toString() + kTitleSuffix,
        kHumidityProbe1Oid.toString() + kTitleSuffix,
        kHumidityProbe2Oid.toString() + kTitleSuffix,
        kMinVoltageOid.toString() + kUnitsSuffix,
        kMaxVoltageOid.toString() + kUnitsSuffix,
        kInputVoltageOid.toString() + kUnitsSuffix,
        kOutputVoltageOid.toString() + kUnitsSuffix,
        kBattVoltageOid.toString() + kUnitsSuffix,
        kOutputFreqOid.toString() + kUnitsSuffix,
        kUPSLoadOid.toString() + kUnitsSuffix,
        kInternalTempOid.toString() + kUnitsSuffix,
        kTempProbe1Oid.toString() + kUnitsSuffix,
        kTempProbe2Oid.toString() + kUnitsSuffix,
        kHumidityProbe1Oid.toString() + kUnitsSuffix,
        kHumidityProbe2Oid.toString() + kUnitsSuffix,
        kCharSet
    };

/**
 * Get the current list of items to display.
 * 
 * @return the columnDisplayList-OID translated into a Vector object.
 */
private Vector getSelectedOids() {
    // The cast assumes the display list id holds a Vector; a null result is handled by the loop in
    // doGet.
    return (Vector) get(kColumnDisplayListOid);
}

/******************************************************************************
 * doGet receives an HTTP GET command from the client, processes it, and
 * sends back the HTTP response.
 * @param req a request object containing the query and other information from
 * the client about the client computer.
 * @param resp a response object containing the client's output stream.
 * @param query a Hashtable, possibly null, based on a comprehensive parsing of all
 * WWW Form Encoding fields in the GET query string, both in the URL itself and in
 * any "searchPart" string sent in the request body.
 * @param userLoc a localeData object providing locale-specific resources
 * requested by servlet for this locale
 *
 * @exception Throws ServletException for Servlet-specific errors
 * @exception IOException if there's an error writing to the client
*****************************************************************************/
protected void doGet(HttpServletRequest req, HttpServletResponse resp,
                    Hashtable query, LocaleData userLoc)
    throws ServletException, IOException
{
    // Keep this the same unless both the header and body sections change.
    int columnWidth = 10;

	PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), userLoc.getProperty(kCharSet)));

	/* Generate HTML header information: title, charset encoding */
	out.print("<html lang=\"");
    out.print(userLoc.getLocale().toString());
	out.println("\">");

    // Which character set are we using?
    String charSetStr = userLoc.getProperty(kCharSet);

    // Generate the page title.

    WebSpec.Generator(userLoc.getProperty(kTitleOfPage), out, charSetStr);

    // Generate the relevant data group.
    WebSpec.HeaderBarLinkToParentFrame(userLoc.getProperty(kDataLogHeader),
                               "/contexthelp?page=DataLog.htm", out);

    /* Ends the title section of the HTML page and start of the dynamic table */
    out.println("</table>");
    out.println("");
    // The width is 100%. With columnWidth 10 this holds ten 10% cells, the two static columns plus
    // eight data columns.
    out.println("<table width=\"" + Integer.toString(kMaxTableWidthPct) + "%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" >");
    /* Tops of the header columns */

    // Generate the column header information.
	out.println(" <tr>");

	// Output the first column header (date).
	outputColumnHeader(userLoc.getProperty(kDateColumnTitle),
                      "",
                      columnWidth,
	                  out);

	// Output the second column header (time).
	outputColumnHeader(userLoc.getProperty(kTimeColumnTitle),
                      "",
                      columnWidth,
	                  out);

    // Retrieve the current set of items to show.
    Vector whatsDisplayedList = getSelectedOids();

    // Output one header per displayable column, blank where nothing is selected.

    String currOid = "";

    // Exactly eight data cells are always written. Missing list entries and a null list are padded
    // with blank cells so the header lines up with the body columns.
    for (int i = 0; i < kMaxDisplayableOids; i++) {
        if ((whatsDisplayedList != null) &&
            (i < whatsDisplayedList.size()))
        {
            // Entries must be Strings holding an object id as text; that text is the prefix of the
            // ".title" and ".units" resource keys.
            currOid = (String)whatsDisplayedList.elementAt(i);

            // kNoSelection marks an unused slot, which gets a blank cell rather than a resource
            // lookup.
            if (currOid.equals(kNoSelection)) {
                // A non-null " " for units still writes the line break, so blank cells have the
                // same two-line height as filled ones.
                outputColumnHeader(" ",
                                   " ",
                                   columnWidth,
                                   out);
            } else {
	            // Output the selected item's title and units.
	            outputColumnHeader(userLoc.getProperty(currOid + kTitleSuffix),
                                   userLoc.getProperty(currOid + kUnitsSuffix),
                                   columnWidth,
	                               out);
	        }
	    } else {
            outputColumnHeader(" ",
                               " ",
	                           columnWidth,
	                           out);
	    }
    }

    // Close the header row.
	out.println(" </tr>");

    /* Table end */
    out.println("</table>");
    out.println("");

    // Spacer at the end, just to make things flow a bit more.
    out.println("<table>");
    out.println(" <TR>");
    out.println("  <TD height=\"6\"><IMG SRC=\"invisible.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
    out.println(" </TR>");
    out.println("</table>");
	out.println("</body>");
	out.println("</html>");
	out.close();
}

/*
 * Writes one header cell with the given title and, if not null, the units
 * on a second line.
 */
private void outputColumnHeader(String title,
                                String units,
                                int widthPct,
	                            PrintWriter out)
{
	out.print("<td bgcolor=\"#CCCCCC\" width=\"");
	out.print(Integer.toString(widthPct));
	out.print("%\" class=\"apcdatalogheadercell\">");
	out.print(title);
    // A null units value writes the title alone on one line. The date and time headers pass ""
    // instead, so they still get the break.
    if (null != units) {
    	out.print("<br>");
	    out.print(units);
	}
	out.println("</td>");
}

/******************************************************************************
 * doPost receives an HTTP POST command from the client, processes it, and
 * sends back the HTTP response.
 * @param req a request object containing the query and other information from
 * the client about the client computer.
 * @param resp a response object containing the client's output stream.
 * @param query a Hashtable, possibly null, based on a comprehensive parsing of all
 * WWW Form Encoding fields in the POST query string, both in the URL itself and in
 * any "searchPart" string sent in the request body.
 * @param userLoc a localeData object providing locale-specific resources
 * requested by servlet for this locale
 *
 * @exception Throws ServletException for Servlet-specific errors
 * @exception IOException if there's an error writing to the client
*****************************************************************************/
protected void doPost(HttpServletRequest req, HttpServletResponse resp,
                    Hashtable query, LocaleData userLoc)
    throws ServletException, IOException
{
	// POST renders the same header as GET.
	doGet(req, resp, query, userLoc);
}

/**
 * Return an array of the keys used to retrieve a resource
 * 
 * @return an array of strings containing the keys used in this class.
 */
protected String[] getResourceKeys() {
    // Every key looked up through userLoc in this class appears in this array, including each id's
    // title and units.
    return theResourceKeys;
}

/**
 * Return the name of a property file.
 * 
 * @return the name of the class's property file in package notation.
 */
protected String getResourceFilename() {
    return theResourceFile;
}

}
