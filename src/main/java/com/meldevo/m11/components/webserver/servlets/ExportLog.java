/*
 * Streams the event log to the browser as a downloadable tab-separated text file once the POST's
 * form token checks out, and answers 401 otherwise. Lines come from the log accessor stored under
 * the LoggedEvents object id. Each String line keeps its first two tab-separated fields plus the
 * third with HTML tags stripped, and any further fields are dropped.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.eventlogginggroup.ILogAccessor;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExportLog extends AJAXServlet
{
	private static final Logger logger = LogManager.getLogger(ExportLog.class);
	
    public ExportLog(ServiceManager sm)
    {
        super(sm);
    }

    @Override
	protected void doPost (PageContext pageContext) throws ServletException, IOException
    {
        if (verifyFormToken(pageContext,false)) {

            final String TAB_STR  = "\t";
            final int TAB_COL_NUM = 3;
            // Splitting with a limit of four keeps every tab after the third inside the last part,
            // e.g. "a\tb\tc\td\te" gives "a", "b", "c", "d\te".
            final int PART_NUM    = TAB_COL_NUM + 1;

            //---------------------------------------------------------
            HttpServletResponse response = pageContext.getResponse();
            response.setContentType("text/plain");
            response.setContentType("application/force-download");
            // The attachment disposition makes browsers save the response as EventLog.txt instead
            // of showing it.
            response.addHeader("Content-Disposition", "attachment; filename=EventLog.txt");

            PrintWriter out = response.getWriter();

            //---------------------------------------------------------

            List<?> logLines = null;

            ILogAccessor logAccessor = (ILogAccessor) pageContext.get(EventLoggingGroup.LoggedEvents.getObjectId());
            if (logAccessor != null) {
                logLines = logAccessor.getAll();
            }

            // Both a missing accessor and a null list end here, after the download headers were
            // already set.
            if (logLines == null) {
            	throw new ServletException("no events found");
            }

            for (Object lLine : logLines) {
            	// Entries that are not Strings are skipped without any output.
            	if (lLine instanceof String) {
                    // Split input to several parts
                    String[] inParts = ((String) lLine).split(TAB_STR, PART_NUM);

                    // Lines with fewer than three fields, e.g. "a\tb", are skipped, while
                    // "a\tb\tc" is written with its three fields.
                    if (inParts.length >= TAB_COL_NUM) {
                        // Check for html tags and strip out them
                        String evMsg = inParts[TAB_COL_NUM-1];
                        // Stripping only runs when both angle brackets appear, so a message
                        // holding just one of them is written unchanged.
                        if (evMsg.contains("<") && evMsg.contains(">")) {
 
                            evMsg = Utils.stripoutHTML(evMsg);
                        }

                        // Build the final output and write it to file
                        out.println(inParts[0] + TAB_STR +
                                          inParts[1] + TAB_STR +
                                          evMsg);
                    }
            	}
            }

            out.flush();
        }
        else {
        	
    		pageContext.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }
}
