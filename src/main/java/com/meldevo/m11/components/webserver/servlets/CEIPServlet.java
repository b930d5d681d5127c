/*
 * Serves the CEIP consent page: a GET sets a form token and renders the consent page, and a POST
 * whose token verifyFormToken accepts records the consent choice with the analytics service and
 * redirects back to /ceip.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaCEIPPage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * CEIPServlet is servlet for servicing "/ceip" GET/POST request.
 * </p>
 */

public class CEIPServlet extends M11Servlet
{
    private static final long serialVersionUID    = -4102301677156597682L;
    private static final Logger logger = LogManager.getLogger(CEIPServlet.class);

    /**
     * <p>
     * Initializes the servlet.
     * </p>
     *
     * @param services access to the services
     */
    public CEIPServlet(ServiceManager services)
    {
        super(services);
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doGet(PageContext context) throws ServletException, IOException
    {
        logger.debug("doGet()");
        // The token is set on the request before the page is written, because doPost acts only
        // when verifyFormToken accepts the posted form.
        setFormToken(context.getRequest());

        context.writeHTML(new OmahaCEIPPage(services));
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     *
     * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doPost(PageContext context) throws ServletException, IOException
    {
        logger.debug("doPost()");
        // If the token check fails, nothing is recorded and this method writes no response.
        if (verifyFormToken(context))
        {
            // An absent CEIPEnabled value, as from an unticked checkbox, records consent as false;
            // only "on", in any letter case, records true.
            String ceipEnabled = context.getPostQueryValue("CEIPEnabled");
            if (ceipEnabled != null)
                services.getAnalyticsService().doCEIPConsent("on".equalsIgnoreCase(ceipEnabled));
            else
                services.getAnalyticsService().doCEIPConsent(false);
            // After the consent is recorded, the browser is redirected to /ceip so it shows the
            // page again with a fresh GET.
            context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/ceip"));
        }
    }
}
