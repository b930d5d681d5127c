/*
 * Renders the header frame of the data log: a title bar with a help link, then one table row of
 * column headings. The row always has a date and a time column, followed by exactly eight slots
 * filled from the display list held in the data store under DataLogDisplayList. Each slot's
 * heading and units are looked up in the locale resources by the slot's oid string plus a suffix,
 * and unused or unselected slots are drawn blank. POST requests produce the same page as GET.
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
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  Presentation frame for the multi-variable data log feature
 *
 */
public class DataLogHeader extends M11Servlet {
    /**
     * The Servlet features its own resource file
     */
    private final String theResourceFile =
          "com.meldevo.m11.components.http.servlet.I18N.DataLogView";

    private static final int kNumberOfStaticColumns = 2;
    private static final int kMaxTableWidthPct = 100;
    private static final String kTitleOfPage="TitleOfPage";
    private static final String kDataLogHeader="DataLogHeader";
    private static final String kTimeColumnTitle="TimeColumnTitle";
    private static final String kDateColumnTitle="DateColumnTitle";
    private static final String kCharSet="CharacterSet";


    private static final ObjectId kMinVoltageOid =
    MinimumLineVoltage.kOid;

    private static final ObjectId kMaxVoltageOid =
    MaximumLineVoltage.kOid;

    private static final ObjectId kInputVoltageOid =
        InputLineVoltage.kOid;

    private static final ObjectId kOutputVoltageOid =
    OutputLineVoltage.kOid;

    private static final ObjectId kBattVoltageOid =
    BatteryVoltage.kOid;

    private static final ObjectId kOutputFreqOid =
    OutputFrequency.kOid;

    private static final ObjectId kUPSLoadOid =
        OutputLineLoad.kOid;

    private static final ObjectId kInternalTempOid =
        InternalBatteryTemp.kOid;

    private static final ObjectId kTempProbe1Oid =
        TempProbe1.kOid;

    private static final ObjectId kTempProbe2Oid =
        TempProbe2.kOid;

    private static final ObjectId kHumidityProbe1Oid =
        HumidityProbe1.kOid;

    private static final ObjectId kHumidityProbe2Oid =
        HumidityProbe2.kOid;

    /**
     * Appended to an oid string to form its resource key, so the key for a heading is the oid's
     * text followed by ".title".
     */
    private static final String kTitleSuffix = ".title";
    private static final String kUnitsSuffix = ".units";

    //Retrieve the selectedOids from the datalog
    private Vector getSelectedOids() {
        // The stored value is cast to Vector and may be null. doGet handles a null result by
        // drawing every oid slot blank.
        Vector selectedOids = (Vector) get(kColumnDisplayListOid);
        return selectedOids;
    }

    private static final ObjectId kColumnDisplayListOid = DataLogDisplayList.kOid;

    /**
     * Entries in the display list that equal this string mark a slot left empty on purpose. They
     * are drawn like unused slots.
     */
    private static final String kNoSelection = "NoSelection";

    /**
     * Fixes the number of oid columns. With the two date and time columns at 10% each, the row is
     * 10 × 10% = 100%, which matches kMaxTableWidthPct.
     */
    private static final int kMaxDisplayableOids = 8;

    /**
     * Perform the task of handling an HTTP GET, writing the column headers of
     * the data log table.
     */
    protected void doGet(HttpServletRequest inReq, HttpServletResponse inResp,
          Hashtable inArgs, LocaleData inLocaleData)
          throws ServletException, IOException {

        // Every column, static or oid, uses this same width.
        int columnWidthPct = 10;
        /**
         * Get a PrintWriter for the response on which we write the HTML text of
         * the response to the HTTP GET.
         */

        PrintWriter pw = new PrintWriter(new OutputStreamWriter(inResp.getOutputStream(), inLocaleData.getProperty(kCharSet)));

        pw.print("<html lang=\"");
        pw.print(inLocaleData.getLocale().toString());
        pw.println("\">");


        /* following line writes the Title of the page */
        String charSet = inLocaleData.getProperty(kCharSet);
        // The character set named by the locale's CharacterSet property is passed here and also
        // used to encode the writer, so the page's declared and actual encodings come from one
        // value.
        WebSpec.Generator(inLocaleData.getProperty(kTitleOfPage), pw, charSet);
        WebSpec.HeaderBarLinkToParentFrame(inLocaleData.getProperty(kDataLogHeader), "/contexthelp?page=DataLog.htm", pw);




        pw.println("</table>");
        pw.println("");

        pw.println("<table width=\""
        + Integer.toString(kMaxTableWidthPct)
            +"%\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" >");
        pw.println(" <tr>");

        //output the date column header
        outputColumnHeader(inLocaleData.getProperty(kDateColumnTitle), "", columnWidthPct, pw);

        //output the time column header
        outputColumnHeader(inLocaleData.getProperty(kTimeColumnTitle), "", columnWidthPct, pw);

        //get selected oids to display
        Vector selectedOids = getSelectedOids();
        String oid = null;
        for (int i = 0; i < kMaxDisplayableOids; i++) {
            // A null or short list still yields eight columns. For example, a list of 3 entries
            // fills slots 0 to 2 and draws slots 3 to 7 blank, so the header always lines up with
            // a fixed eight-column layout.
            if (selectedOids != null && i < selectedOids.size()) {
                // Each list element must be a String, or this cast throws ClassCastException.
                oid = (String)selectedOids.elementAt(i);
                if (oid.equals(kNoSelection)) {
                    outputColumnHeader(" ", " ", columnWidthPct, pw);
                }
                else {
                    // The lookup keys are built the same way as the entries of theResourceKeys,
                    // from ObjectId.toString() plus a suffix. A selected oid therefore only gets
                    // localized text if its stored string equals that toString() form.
                    outputColumnHeader(inLocaleData.getProperty(oid + kTitleSuffix),
                                       inLocaleData.getProperty(oid + kUnitsSuffix),
                                       columnWidthPct, pw);
                }
            }
            else {
                outputColumnHeader(" ", " ", columnWidthPct, pw);
            }
        }
        pw.println(" </tr>");
        pw.println("</table>");
        pw.println("");
        pw.println("<table>");
        pw.println(" <TR>");
        // Adds a 6-pixel-high spacer row below the headings, using a 1×1 image.
        pw.println("  <TD height=\"6\"><IMG SRC=\"invisible.gif\" WIDTH=\"1\" HEIGHT=\"1\"></td>");
        pw.println(" </TR>");
        pw.println("</table>");
        pw.println("</body>");
        pw.println("</html>");
        // Closing the writer flushes the encoded HTML to the response stream. Without it, buffered
        // output could be lost.
        pw.close();
    }

    private void outputColumnHeader (String title, String units,
                                     int widthPct, PrintWriter pw) {
        pw.print("<td bgcolor=\"#CCCCCC\" width=\"");
        pw.print(Integer.toString(widthPct));
        pw.print("%\" class=\"apcdatalogheadercell\">");
        pw.print(title);
        // Only a null units value skips the line break. The date and time columns pass an empty
        // string, so they still get a break and an empty second line. Blank slots pass a single
        // space.
        if (null != units) {
            pw.print("<br>");
            pw.print(units);
        }
        pw.println("</td>");
    }

    /**
     * Perform the task of handling an HTTP POST.
     */
    protected void doPost(HttpServletRequest inReq, HttpServletResponse inResp,
          Hashtable inArgs, LocaleData inLocaleData)
          throws ServletException, IOException {
        // A POST carries no action here and simply re-renders the headings.
        doGet(inReq, inResp, inArgs, inLocaleData);
    }

    /**
     * Returns the static array of resource properties keys local to this class.
     *
     * @return array of keys to property names for the resource file local to
     *         this class.
     */
    @Override
    protected String[] getResourceKeys() {
       return theResourceKeys;
    }

    protected String getResourceFilename() {
        return theResourceFile;
    }
    /**
     * Holds the page-level keys, the title and units keys for each of the twelve oid constants
     * above, and the character set key. These are built from the same suffixes that doGet uses to
     * form its lookups.
     */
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
}
