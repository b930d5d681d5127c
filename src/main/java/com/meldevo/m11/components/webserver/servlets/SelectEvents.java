/*
 * Renders the event selection wizard page for GET requests, with no form token issued and no
 * values placed in the context beforehand.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaEventWizardPage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

public class SelectEvents extends M11Servlet 
{
	private static final long serialVersionUID = -655972415040433239L;

	public SelectEvents(ServiceManager sm) 
	{
		super(sm);
	}

	@Override
    protected void doGet(PageContext dwc) throws ServletException, IOException 
	{
		dwc.writeHTML(new OmahaEventWizardPage(services));
	}
}
