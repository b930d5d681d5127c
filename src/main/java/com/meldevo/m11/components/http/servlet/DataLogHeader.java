/*
 * Renders the top frame of the data log page: a header bar with a help link, then one row of
 * column headings. That row always has ten cells. Date and Time come first, then exactly
 * kMaxDisplayableOids slots filled from the display list read through get(kColumnDisplayListOid).
 * Each list entry is a key string whose title and units come from the bundle, found by appending
 * ".title" or ".units". A "NoSelection" entry, a short list or a missing list all give blank
 * headings, so the column count never changes. POST renders the same page as GET.
 */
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
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class provides the header for the data log table
 */
public class DataLogHeader extends M11Servlet
{

    /**
     * DataLogFooter uses the same bundle name, so these keys share that file with the footer's
     * strings.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.DataLogView";

    //===================  I18N resource keys  ======================================
    private static final int    kNumberOfStaticColumns       = 2;
    /**
     * Together with the ten 10% columns set in doGet, this makes the columns fill the table
     * exactly: 10 × 10 = 100.
     */
    private static final int    kMaxTableWidthPct            = 100;
    private static final String kTitleOfPage                 = "TitleOfPage";
    private static final String kDataLogHeader               = "DataLogHeader";
    private static final String kTimeColumnTitle             = "TimeColumnTitle";
    private static final String kDateColumnTitle             = "DateColumnTitle";
    private static final String kCharSet                     = "CharacterSet";
    //
    // All the possible oids
    //
    private static final ObjectId  kMinVoltageOid            = MinimumLineVoltage.kOid;
    private static final ObjectId  kMaxVoltageOid            = MaximumLineVoltage.kOid;
    private static final ObjectId  kInputVoltageOid          = InputLineVoltage.kOid;
    private static final ObjectId  kOutputVoltageOid         = OutputLineVoltage.kOid;
    private static final ObjectId  kBattVoltageOid           = BatteryVoltage.kOid;
    private static final ObjectId  kOutputFreqOid            = OutputFrequency.kOid;
    private static final ObjectId  kUPSLoadOid               = OutputLineLoad.kOid;
    private static final ObjectId  kInternalTempOid          = InternalBatteryTemp.kOid;
    private static final ObjectId  kTempProbe1Oid            = TempProbe1.kOid;
    private static final ObjectId  kTempProbe2Oid            = TempProbe2.kOid;
    private static final ObjectId  kHumidityProbe1Oid        = HumidityProbe1.kOid;
    private static final ObjectId  kHumidityProbe2Oid        = HumidityProbe2.kOid;
    /**
     * Bundle keys are built as an oid's toString() followed by this suffix. Display list entries
     * must use that same string form for the lookup in doGet to find them.
     */
    private static final String    kTitleSuffix              = ".title";
    private static final String    kUnitsSuffix              = ".units";
    private static final ObjectId  kColumnDisplayListOid     = DataLogDisplayList.kOid;
    /**
     * A list entry equal to this marker keeps its column but leaves the heading blank.
     */
    private static final String    kNoSelection              = "NoSelection";

    /**
     * A fixed eight slots follow the two static columns. List entries past index 7 are never
     * shown, and missing entries are padded with blank headings.
     */
    private static final int       kMaxDisplayableOids       = 8;


    //======================= NON-OID RESOURCE KEYS ===========================
    /**
     * Resource keys that do not correspond to object ids.
     */
    protected static final String[] theResourceKeys =
    {
        kTitleOfPage,
        kDataLogHeader,
        kTimeColumnTitle,
        kDateColumnTitle,

        // Oid Titles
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

        // Oid Units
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
 * Covers the static labels, plus a title key and a units key for each of the twelve oids declared
 * above.
 */
protected String[] getResourceKeys()
{
    return theResourceKeys;
}


protected String getResourceFilename()
{
    // The name is the constant set in the field initializer and does not vary per request.
    return theResourceFile;
}

/*****************************************************
*
*   FUNCTION NAME : getSelectedOids
*
*   DESCRIPTION :
*                 Get the columnDisplayList from the user context
*
*****************************************************/

private Vector getSelectedOids()
{
    // The stored value is cast to Vector without checking its type. A null result is allowed, and
    // doGet then shows all eight slots blank.
    Object tmpOids = get(kColumnDisplayListOid);
    return (Vector)tmpOids;
}

protected void doGet(HttpServletRequest request,
                     HttpServletResponse response,
                     Hashtable thePostData,
                     LocaleData theLocaleData)
                                throws ServletException, IOException
{
    PrintWriter anOut = response.getWriter();
    WebSpec.Doctype(anOut);
    anOut.print("<html lang=\"");
    anOut.print(theLocaleData.getResourcesLocale().toString());
    anOut.println("\">");
    WebSpec.Generator(theLocaleData.getProperty(kTitleOfPage),
                      anOut,
                      getCharacterEncoding(request));
    // The help page for the data log is passed as the link target of the header bar.
    WebSpec.HeaderBarLinkToParentFrame(theLocaleData.getProperty(kDataLogHeader),
                                       "/contexthelp?page=DataLog.htm",
                                       anOut);

    anOut.println("</table>");
    anOut.println("");
    anOut.println("<table width=\"" + Integer.toString(kMaxTableWidthPct) + "%\" " +
                  "border=\"0\" cellpadding=\"0\" cellspacing=\"1\" " + ">");

    anOut.println(" <tr>");

    // Every column, static or selected, gets the same width
    int selectedOidColumnWidthPct = 10;

    // An empty units string is not null, so these cells still print a line break after the title.
    outputColumnHeader(theLocaleData.getProperty(kDateColumnTitle),
                       "",
                       selectedOidColumnWidthPct,
                       anOut);
    outputColumnHeader(theLocaleData.getProperty(kTimeColumnTitle),
                       "",
                       selectedOidColumnWidthPct,
                       anOut);


   // Here I get the columnDisplayList from the context
   Vector selectedOids = getSelectedOids();

    String aTitle;
    String aUnits;

    // The loop always runs eight times whatever the list size. With a three-entry list, for
    // example, indices 0 to 2 are looked up and 3 to 7 take the blank branch.
    for ( int i = 0; i < kMaxDisplayableOids; i++){
        //
        // Set column heading and units using the OID's title and units...
        //
        if (selectedOids != null && i < selectedOids.size()){
           // Entries are cast to String, so the list must hold key strings and not ObjectId
           // values.
           String aTableKey = (String)selectedOids.elementAt(i);
           if (aTableKey.equals(kNoSelection)){
            aTitle = " ";
            aUnits = " ";
        }
        else
        {
            // For an entry equal to InputLineVoltage.kOid.toString(), this reads that string plus
            // ".title", and the next line reads the same string plus ".units".
            aTitle = theLocaleData.getProperty(aTableKey + kTitleSuffix);
            aUnits = theLocaleData.getProperty(aTableKey + kUnitsSuffix);
        }
}
else
{
// A single space rather than an empty title gives the cell some content.
aTitle = " ";
aUnits = " ";
}

// Blank slots pass " " as units, which is not null, so they also print a line break.
outputColumnHeader(aTitle,
aUnits,
selectedOidColumnWidthPct,
anOut);

}

anOut.println(" </tr>");
anOut.println("</table>");

anOut.println("");
// This separate table only adds a 6-pixel gap under the heading row, using a 1×1 image.
anOut.println("<table>");

anOut.println(" <TR>");
anOut.println("  <TD height=\"6\"><IMG SRC=\"invisible.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
anOut.println(" </TR>");
anOut.println("</table>");

anOut.println("</body>");
anOut.println("</html>");
anOut.close();
}

/**
 * Writes one grey heading cell. The title is printed as-is, and the line break plus units are
 * added only when units is non-null.
 */
private void outputColumnHeader(String title,
String units,
int    widthPct,
PrintWriter out)
{
out.print("<td bgcolor=\"#CCCCCC\" width=\"");
out.print(java.lang.Integer.toString(widthPct));
out.print("%\" class=\"apcdatalogheadercell\">");
out.print(title);
if (null != units){
out.print("<br>");
out.print(units);
}
out.println("</td>");
}

protected void doPost(HttpServletRequest request,
HttpServletResponse response,
Hashtable thePostData,
LocaleData theLocaleData)
throws ServletException, IOException
{
// POST takes the same path as GET, so a post returns the heading row unchanged.
doGet(request, response, thePostData, theLocaleData);
}

}
