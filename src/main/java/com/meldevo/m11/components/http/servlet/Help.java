/*
 * Renders a localized help contents page made of six sections, each a link to a /contexthelp page
 * followed by a bulleted list of topic lines. All visible text comes from the LocaleData handed to
 * doGet under the keys in theResourceKeys, and the CharacterSet value picks the output encoding.
 * doGet uses WebSpec for the page head, header bar and sub-header, and this class's own
 * MakeListHeader, MakeListItem and BlankRow for the section rows. doPost forwards to doGet, so GET
 * and POST give the same page.
 */
package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Help is a Servlet that will display help options.
 **/
public class Help extends M11Servlet
{
    /**
     * Bundle name returned by getResourceFilename; getResourceKeys returns the matching key list
     * below.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.Help";

    // resource key names
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kHelpHeader = "HelpHeader";
    private static final String kContentsSubHeader = "ContentsSubHeader";
    private static final String kDeviceModelHref = "DeviceModelHref";
    private static final String kSystemStatusSummary = "SystemStatusSummary";
    private static final String kSystemStatus = "SystemStatus";
    private static final String kConfigure = "Configure";
    private static final String kDiagnostics = "Diagnostics";
    private static final String kAboutUPS = "AboutUPS";
    private static final String kEnvironmentHref = "EnvironmentHref";
    private static final String kEStatus = "EStatus";
    private static final String kEProbeSettings = "EProbeSettings";
    private static final String kEContactSettings = "EContactSettings";
    private static final String kEventsHref = "EventsHref";
    private static final String kEventsLog = "EventsLog";
    private static final String kEventsActions = "EventsActions";
    private static final String kEventsRecipients = "EventsRecipients";
    private static final String kDataLogHref = "DataLogHref";
    private static final String kDataLog = "DataLog";
    private static final String kConfigureLog = "ConfigureLog";
    private static final String kProtectedSystemHref = "ProtectedSystemHref";
    private static final String kPSShutdownSeq = "PSShutdownSeq";
    private static final String kPSSystemSettings = "PSSystemSettings";
    private static final String kPSShutdownNow = "PSShutdownNow";
    private static final String kPSAbout = "PSAbout";
    private static final String kSimpleSignalingHref = "SimpleSignalingHref";
    private static final String kSignalingStatus = "SignalingStatus";
    private static final String kSignalingEvents = "SignalingEvents";
    private static final String kSignalingPS = "SignalingPS";

    private static final String kCharSet = "CharacterSet";

    /**
     * Holds all thirty keys declared above, and doGet reads each of them, so a new topic line
     * needs its key added both here and in doGet.
     */
    private static final String[] theResourceKeys = { kTitleOfPage,
                                                      kHelpHeader,
                                                      kContentsSubHeader,
                                                      kDeviceModelHref,
                                                      kSystemStatusSummary,
                                                      kSystemStatus,
                                                      kConfigure,
                                                      kDiagnostics,
                                                      kAboutUPS,
                                                      kEnvironmentHref,
                                                      kEStatus,
                                                      kEProbeSettings,
                                                      kEContactSettings,
                                                      kEventsHref,
                                                      kEventsLog,
                                                      kEventsActions,
                                                      kEventsRecipients,
                                                      kDataLogHref,
                                                      kDataLog,
                                                      kConfigureLog,
                                                      kProtectedSystemHref,
                                                      kPSShutdownSeq,
                                                      kPSSystemSettings,
                                                      kPSShutdownNow,
                                                      kPSAbout,
                                                      kSimpleSignalingHref,
                                                      kSignalingStatus,
                                                      kSignalingEvents,
                                                      kSignalingPS,
                                                      kCharSet };

    public Help() {
        super();
        this.setServletSecurityType(0);
    }

    /**
     * Writes the start of a section row: a blank first cell, then a five-column cell holding a
     * list opener and a link whose href is s and whose text is string. The row and the cell are
     * not closed here, so the nested list that doGet prints next lands inside that cell. A null
     * string is concatenated as the text null.
     */
    public static void MakeListHeader(String string, String s, PrintWriter pw) {
        pw.println("<TR BGCOLOR=\"#F7F3F7\">");
        pw.println("  <TD BGCOLOR=\"#FFFFFF\" img src=\"/images/invis.gif\"></TD>");
        pw.print("  <TD colspan=\"5\" align =\"left\" class=\"apccontentlabel\">");
        pw.print(" <ul>");
        pw.print("<a href=\"");
        pw.println(s);
        pw.println("  \">" + string + "</a><br>");
    }

    /**
     * Prints one topic line followed by a line break, and doGet wraps a run of these in its own ul
     * tags. A missing resource gives null, which PrintWriter prints as the word null.
     */
    public static void MakeListItem(String string, PrintWriter pw) {
        pw.print(string);
        pw.println("<br>");
    }

    /**
     * Writes two spacer rows of height 6, the second with the section background colour on its
     * wide cell. Unqualified BlankRow calls in doGet bind to this method rather than
     * WebSpec.BlankRow, so each call adds two rows and a pair of calls adds four.
     */
    public static void BlankRow(PrintWriter pw) {
        pw.println("<TR BGCOLOR=\"#F7F3F7\" height=\"6\">");
        pw.println("  <TD BGCOLOR=\"#FFFFFF\" img src=\"/images/invis.gif\"></TD>");
        pw.print("  <TD colspan=\"5\" img src=\"/images/invis.gif\"></TD>");
        pw.println("</TR>");
        pw.println("<TR BGCOLOR=\"#F7F3F7\" height=\"6\">");
        pw.println("  <TD BGCOLOR=\"#FFFFFF\" img src=\"/images/invis.gif\"></TD>");
        pw.print("  <TD BGCOLOR=\"#F7F3F7\" colspan=\"5\" img src=\"/images/invis.gif\"></TD>");
        pw.println("</TR>");
    }


    protected void doGet(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse, Hashtable postparams, LocaleData resources)
        throws ServletException, IOException
    {
        // A null CharacterSet value makes the OutputStreamWriter constructor throw
        // NullPointerException, and an unknown charset name makes it throw
        // UnsupportedEncodingException, both before any HTML is written.
        String s = null;
        // The writer wraps the raw output stream in the charset that the page declares.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(((ServletResponse) httpservletresponse).getOutputStream(), resources.getProperty(kCharSet)));

        /* Write output */
        pw.print("<html lang=\"");
        // getLocale must have been set on resources, or a NullPointerException is thrown here
        // after the first bytes are already buffered.
        pw.print(resources.getLocale().toString());
        pw.println("\">");
        // s carries the same charset used for the writer, so the encoding handed to
        // WebSpec.Generator matches the bytes actually written.
        s = resources.getProperty(kCharSet);
        WebSpec.Generator(resources.getProperty(kTitleOfPage),pw, s);
        WebSpec.HeaderBar(resources.getProperty( kHelpHeader ), null, pw);
        WebSpec.SubHeaderBar(resources.getProperty(kContentsSubHeader), pw);
        BlankRow(pw);
        // Each section follows one pattern: a header link to /contexthelp with a page name, an
        // opened list of topic lines, a closed list, then two BlankRow calls. For example, this
        // first section links to /contexthelp?page=DeviceModel.htm and lists five lines,
        // kSystemStatusSummary through kAboutUPS.
        MakeListHeader(resources.getProperty(kDeviceModelHref), "/contexthelp?page=DeviceModel.htm", pw);
        pw.print("<ul>");
        MakeListItem(resources.getProperty(kSystemStatusSummary), pw);
        MakeListItem(resources.getProperty(kSystemStatus), pw);
        MakeListItem(resources.getProperty(kConfigure), pw);
        MakeListItem(resources.getProperty(kDiagnostics), pw);
        MakeListItem(resources.getProperty(kAboutUPS), pw);
        pw.print("</ul>");
        BlankRow(pw);
        BlankRow(pw);
        MakeListHeader(resources.getProperty(kEnvironmentHref), "/contexthelp?page=Environment.htm", pw);
        pw.print("<ul>");
        MakeListItem(resources.getProperty(kEStatus), pw);
        MakeListItem(resources.getProperty(kEProbeSettings), pw);
        MakeListItem(resources.getProperty(kEContactSettings), pw);
        pw.print("</ul>");
        BlankRow(pw);
        BlankRow(pw);
        MakeListHeader(resources.getProperty(kEventsHref), "/contexthelp?page=Events.htm", pw);
        pw.print("<ul>");
        MakeListItem(resources.getProperty(kEventsLog), pw);
        MakeListItem(resources.getProperty(kEventsActions), pw);
        MakeListItem(resources.getProperty(kEventsRecipients), pw);
        pw.print("</ul>");
        BlankRow(pw);
        BlankRow(pw);
        MakeListHeader(resources.getProperty(kDataLogHref), "/contexthelp?page=DataLog.htm", pw);
        pw.print("<ul>");
        MakeListItem(resources.getProperty(kDataLog), pw);
        MakeListItem(resources.getProperty(kConfigureLog), pw);
        pw.print("</ul>");
        BlankRow(pw);
        BlankRow(pw);
        MakeListHeader(resources.getProperty(kProtectedSystemHref), "/contexthelp?page=ProtectedSystem.htm", pw);
        pw.print("<ul>");
        MakeListItem(resources.getProperty(kPSShutdownSeq), pw);
        MakeListItem(resources.getProperty(kPSSystemSettings), pw);
        MakeListItem(resources.getProperty(kPSShutdownNow), pw);
        MakeListItem(resources.getProperty(kPSAbout), pw);
        pw.print("</ul>");
        BlankRow(pw);
        BlankRow(pw);
        MakeListHeader(resources.getProperty(kSimpleSignalingHref), "/contexthelp?page=SimpleSignaling.htm", pw);
        pw.print("<ul>");
        MakeListItem(resources.getProperty(kSignalingStatus), pw);
        MakeListItem(resources.getProperty(kSignalingEvents), pw);
        MakeListItem(resources.getProperty(kSignalingPS), pw);
        pw.print("</ul>");
        // The last section is followed by four BlankRow calls rather than two, giving eight spacer
        // rows before the closing tags.
        BlankRow(pw);
        BlankRow(pw);
        BlankRow(pw);
        BlankRow(pw);

        /* Close output */
        pw.println("</table>");
        pw.println("</body>");
        pw.println("</html>");
        // Closing flushes everything buffered into the response; returning without it could leave
        // the page incomplete.
        pw.close();
    }


    /**
     *  Do either a post or a get for this Servlet.  Just redirect to doGet
     **/
    protected void doPost( HttpServletRequest req, HttpServletResponse res, Hashtable postparams, LocaleData resources)
        throws ServletException, IOException 
    {
      // postparams and the request are forwarded, but doGet reads neither, so a POST body never
      // changes the output.
      this.doGet(req, res, postparams, resources);
    
    }

    /**
     * Returns the shared static array itself, the same instance on every call.
     */
    protected String[] getResourceKeys() {
        return theResourceKeys;
    }


    
    protected String getResourceFilename() {
        return theResourceFile;
    }

    
}
