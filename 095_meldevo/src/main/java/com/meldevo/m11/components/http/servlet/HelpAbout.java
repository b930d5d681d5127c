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
 * HelpAbout is a Servlet that will display the product version and copyright.
 **/
public class HelpAbout extends M11Servlet
{
    /**
     * Bundle name returned by getResourceFilename, alongside the key list returned by
     * getResourceKeys.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.HelpAbout";

    // resource key names
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kHelpAboutHeader = "HelpAboutHeader";
    private static final String kProductVersionSubHeader = "ProductVersionSubHeader";
    private static final String kProductVersion = "ProductVersion";
    private static final String kCopyrightSubHeader = "CopyrightSubHeader";
    private static final String kCopyright = "Copyright";
    private static final String kCharSet = "CharacterSet";

    /**
     * Lists every key that doGet reads from resources, so a new row on the page needs its key
     * added here as well.
     */
    private static final String[] theResourceKeys = { kTitleOfPage,
                                                      kHelpAboutHeader,
                                                      kProductVersionSubHeader,
                                                      kProductVersion,
                                                      kCopyrightSubHeader,
                                                      kCopyright,
                                                      kCharSet };

    public HelpAbout() {
        super();
        this.setServletSecurityType(0);
    }


    protected void doGet(HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse, Hashtable postparams, LocaleData resources)
        throws ServletException, IOException
    {
        // A null CharacterSet value makes the OutputStreamWriter constructor throw
        // NullPointerException, and an unknown charset name throws UnsupportedEncodingException,
        // both before any HTML is written.
        String s = null;
        // This writer uses the charset declared in the page. Closing it at the end also closes
        // the response stream.
        PrintWriter pw = new PrintWriter(new OutputStreamWriter(((ServletResponse) httpservletresponse).getOutputStream(), resources.getProperty(kCharSet)));

        /* Write output */
        pw.print("<html lang=\"");
        // The locale on resources must have been set, or toString throws NullPointerException
        // after the opening tag is already buffered.
        pw.print(resources.getLocale().toString());
        pw.println("\">");
        s = resources.getProperty(kCharSet);
        WebSpec.Generator(resources.getProperty(kTitleOfPage),pw, s);
        WebSpec.HeaderBar(resources.getProperty( kHelpAboutHeader ), null, pw);

        WebSpec.SubHeaderBar(resources.getProperty(kProductVersionSubHeader), pw);
        WebSpec.BlankRow(pw);
        // Only the label text is passed, with null for the three value arguments, so each line
        // shows resource text and nothing taken from the request.
        WebSpec.MakeLabelAndValue(resources.getProperty(kProductVersion), null, null, null, false, pw);
        WebSpec.BlankRow(pw);
        WebSpec.BlankRow(pw);

        WebSpec.SubHeaderBar(resources.getProperty(kCopyrightSubHeader), pw);
        WebSpec.BlankRow(pw);
        WebSpec.MakeLabelAndValue(resources.getProperty(kCopyright), null, null, null, false, pw);
        WebSpec.BlankRow(pw);
        WebSpec.BlankRow(pw);

        /* Close output */
        pw.println("</table>");
        pw.println("</body>");
        pw.println("</html>");
        // Closing flushes the buffered text into the response; returning without it could leave
        // the page cut short.
        pw.close();
    }


    /**
     *  Do either a post or a get for this Servlet.  Just redirect to doGet
     **/
    protected void doPost( HttpServletRequest req, HttpServletResponse res, Hashtable postparams, LocaleData resources)
        throws ServletException, IOException 
    {
      // postparams and the request are forwarded, but doGet reads neither, so a POST body never
      // changes the page.
      this.doGet(req, res, postparams, resources);
    
    }

    protected String[] getResourceKeys() {
        return theResourceKeys;
    }


    
    protected String getResourceFilename() {
        return theResourceFile;
    }

}
