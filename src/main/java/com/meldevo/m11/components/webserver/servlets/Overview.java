/*
 * Renders the overview page on GET after issuing a form token and storing the request's DataTables
 * parameters in the context.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaOverviewPage;
import com.meldevo.m11.components.webserver.util.DataTablesHelper;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Overview extends M11Servlet 
{
    private static final Logger logger = LogManager.getLogger(Overview.class);
    
	private static final long serialVersionUID = -2704693015191681784L;
	
    public Overview(@NonNull ServiceManager sm)
    {
        super(sm);
    }
    
    @Override
    protected void doGet(PageContext dwc) throws ServletException, IOException 
    {
        try 
        {
            setFormToken(dwc.getRequest());
            DataTablesHelper.storeDatatablesParameters(dwc);
            dwc.writeHTML(new OmahaOverviewPage(services));
        } 
        catch(Exception e) 
        {
            // Any exception from these steps, including an IOException while writing, is only
            // logged at debug level and not passed on, so the caller gets whatever was written
            // before the failure.
            logger.debug(e);
        }
    }
}
