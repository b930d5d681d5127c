package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for managing EventLog delete button
 */
public class EventLogDelete extends AJAXServlet
{
	/**
	 * Requests the event log erase through the EraseLogFile object; the actual deletion happens
	 * wherever that object is handled.
	 */
	private static final long serialVersionUID = -1421549412983496668L;
	
    public EventLogDelete(ServiceManager sm)
    {
        super(sm);
    }
    
    /**
     * Requests erasing of the event log file if the form token is valid, otherwise
     * answers with 401.
     * 
     * @param pageContext - The PageContext object for the current user
     * @throws ServletException - Any thrown exception
     * @throws IOException  - If any I/O Exception is thrown
     */
    @Override
	protected void doPost (PageContext pageContext) throws ServletException, IOException
    {
		// The second argument is false here; a failed check answers 401 and never touches the log.
		if (verifyFormToken(pageContext,false)) {
    	
            // Writing "1" to EraseLogFile is the erase request itself; no file is deleted in this
            // servlet.
            pageContext.set(EventLoggingGroup.EraseLogFile.getObjectId(), "1");
		}
		else {
			pageContext.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
    }
}
