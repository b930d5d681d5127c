package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaEventLogPage;
import com.meldevo.m11.components.webserver.util.DataTablesHelper;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Serves the event log page; the form token set here is what EventLogDelete and ExportLog later
 * verify on POST.
 */
public class EventLog extends M11Servlet
{
    private static final long serialVersionUID = -3842608543381733131L;

    public EventLog(ServiceManager sm)
    {
        super(sm);
    }

    /**
     * Writes the content back to the browser after processing the doGet() method.
     * 
     * @param pageContext The PageContext object for the current user
     * @throws ServletException    Any thrown exception
     * @throws IOException        If any I/O Exception is thrown
     */
    @Override
    protected void doGet(PageContext pageContext) throws ServletException, IOException
    {
    	// The token must be set before the page is written so the rendered form can carry it back.
    	setFormToken(pageContext.getRequest());

    	// Stores the DataTables request parameters before rendering, so the page can use them.
    	DataTablesHelper.storeDatatablesParameters(pageContext);

        // Create a new HTML Page and return to the requesting user
        pageContext.writeHTML(new OmahaEventLogPage(services));
    }
}
