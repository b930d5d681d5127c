package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaSingleSelectEventPage;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * The CfgEvent servlet allows the user to choose their power or system event(s)
 */
public class CfgEvent extends M11Servlet {
	private static final long serialVersionUID = 8063373693118979858L;

	/* (non-Javadoc)
     * @see com.meldevo.m11.components.webserver.servlets.M11Servlet#init(PageContext)
     */
    protected void init(PageContext iPageContext) throws ServletException {
    }

    /**
     * 
     * @param iPageContext Wrapper to access servlet environment.
     * 
     * @throws ServletException thrown when html servlet exception occurs.
     * @throws IOException thrown when an i/o error occurred.
     */
    protected void doGet(PageContext iPageContext) throws ServletException, IOException {
        // GET and POST render the same event selection page.
        OmahaSingleSelectEventPage tEventPage = new OmahaSingleSelectEventPage(services);

        iPageContext.writeHTML(tEventPage);
    }

    /**
     * 
     * This method displays the event selection page.
     * 
     * @param iPageContext Wrapper to access servlet environment.
     * 
     * @throws ServletException thrown when html servlet exception occurs.
     * @throws IOException thrown when an i/o error occurred.
     */
    protected void doPost(PageContext iPageContext) throws ServletException, IOException {
        // Posted values are not read here; the page is built exactly as for GET.
        OmahaSingleSelectEventPage tEventPage = new OmahaSingleSelectEventPage(services);

        iPageContext.writeHTML(tEventPage);
    }

}
