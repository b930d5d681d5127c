package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.EnergyUsageException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.mortbay.util.StringUtil;

/**
    Displays an error page
*/
public class ErrorServlet extends M11Servlet
{
    protected static final String[] theResourceKeys =
        { "TitleOfPage",                "header",
          "HeaderErrorMsg",             "DeviceCommunicationsLostMsg",
          "UnsupportedURL",             "AuthenticationFailedMsg1",
		  "AuthenticationFailedMsg2",
          "ErrorDetailsHeader",         "ProblemAccessingURI",
          "EndDateStartDateExceptionText1",	"EndDateStartDateExceptionText2" };

    private final String theResourceFile =
        "com.meldevo.m11.components.http.servlet.I18N.Error";

    /**
        Generates the error page, given the exception trace, if any.
        @param request  The Request object that
                        contains all relevant parameters.
        @param response The Response object that
                        contains all relevant parameters.
        @param data     The Hashtable to fill with values pulled from the UPS.
        @param localeData The LocaleData instance for the localized labels.
        @exception ServletException If error occurs in the UPS.
        @exception IOException If error occurs in the UPS.
     */
    protected void doGet( HttpServletRequest request,
                          HttpServletResponse response,
                          Hashtable          data,
                          LocaleData         localeData )
                        throws ServletException, IOException
    {
        // The stack trace is shown only to logged in users or console clients
        request.getSession().setAttribute( "nohelp", true );
        // getRemoteUser is non-null only for an authenticated request, so anonymous browsers see
        // no stack trace.
        boolean doISeeTheStack = (null!=request.getRemoteUser());
        boolean consoleClient = isConsoleRequest( request );

        request.setAttribute("localeData", localeData);
        request.setAttribute("silentAuth", consoleClient);

        Vector exceptionData = new Vector( );

        Throwable throwable = (Throwable)
                request.getAttribute( "javax.servlet.error.exception" );

        // Do not use the stack trace error page for our own EnergyUsageException -- if we create such a beast,
        // it means there is an unexpected problem with the end-start date, not something unexpected in this code
        if (throwable instanceof EnergyUsageException) {
            String messageUsed = throwable.getMessage();
            // The match is exact on the message text. If the thrown message changes, error.jsp no
            // longer receives the endDateStartDateException attribute. This branch never sets the
            // stacktrace attribute.
            if (messageUsed.equals("End Date can not be before Start Date.")) {
                request.setAttribute("endDateStartDateException", "errorOccurred");
            }
            RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/error.jsp");
            dispatcher.forward(request, response);
        } else {

            if ( doISeeTheStack || consoleClient )
                {
                // Walks the cause chain outermost first, adding one escaped trace per throwable.
                while ( null!=throwable )
                    {
                    StringWriter stringdata = new StringWriter( );
                    PrintWriter writer = new PrintWriter( stringdata );
                    throwable.printStackTrace( writer );
                    writer.flush();
                    exceptionData.add( deScript(stringdata.getBuffer( ).toString()) );
                    throwable = throwable.getCause( );
                    }
                }

            // Set even when empty, so the page always gets the attribute; anonymous requests get
            // an empty list.
            request.setAttribute( "stacktrace",  exceptionData );
            RequestDispatcher dispatcher = request.getRequestDispatcher("/jsp/error.jsp");
            dispatcher.forward( request, response );
            }

    }

    // Escapes HTML special characters.
    protected String deScript( String dangerous )
    {
        String safe = null;
        if (null != dangerous)
            {
            // & must be replaced first. Replacing it later would turn the &lt; and &gt; just added
            // into &amp;lt; and &amp;gt;. A null input returns null.
            safe = StringUtil.replace( dangerous, "&", "&amp;" );
            safe = StringUtil.replace( safe, "<", "&lt;" );
            safe = StringUtil.replace( safe, ">", "&gt;" );
            }

        return safe;
    }

    protected void doPost( HttpServletRequest request,
                           HttpServletResponse response,
                           Hashtable          data,
                           LocaleData         localeData )
                        throws ServletException, IOException
    {
        // Just like a Get
        doGet( request, response, data, localeData );
    }
    protected String getResourceFilename( )
    {
        return theResourceFile;
    }

    protected String[] getResourceKeys( )
    {
        return theResourceKeys;
    }

}
