/*
 * Serves the Nutanix settings form. A GET issues a form token and copies the heartbeat poll
 * interval and event receiver port into the page context. When the host is Nutanix ESXi, it also
 * adds the Nutanix connection credentials through a fresh Configure servlet, then renders the
 * page. A POST that passes the form token check hands the posted credentials to Configure and
 * redirects back to /NutanixSettings, so a reload repeats the GET rather than the save.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaNutanixSettingsPage;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

public class NutanixSettings extends M11Servlet
{
    private static final long serialVersionUID = 3950748404476399658L;

    public NutanixSettings(ServiceManager sm)
    {
        super(sm);
    }

    @Override
    protected void doGet(PageContext dwc) throws ServletException, IOException
    {
        OmahaNutanixSettingsPage page = new OmahaNutanixSettingsPage(services);
        setFormToken(dwc.getRequest());
        // Must run before writeHTML so the page finds these values in the context when it renders.
        this.update(dwc);
        dwc.writeHTML(page);
    }

    @Override
    protected void doPost(PageContext dwc) throws ServletException, IOException
    {
        if(verifyFormToken(dwc))
        {
            setPostData(dwc);
            dwc.getResponse().sendRedirect(dwc.getResponse().encodeRedirectURL("/NutanixSettings"));
        }
    }

    private void update(PageContext dwc)
    {
        String hbPollInterval = dwc.format(TCPIPCommunication.PollInterval.getObjectId());
        if (hbPollInterval != null)
        {
            dwc.setValue("HeartbeatPollingInvterval", hbPollInterval);
        }
        else
        {
            // A null formatted value sets the matching error key instead, with an empty value, and
            // leaves the value key unset.
            dwc.setValue("HeartbeatPollingIntervalError", "");
        }
        String eventReceiverPort = dwc.format(TCPIPCommunication.EventReceiverPort.getObjectId());
        if (eventReceiverPort != null) 
        {
            dwc.setValue("ReceiverPort", eventReceiverPort);
        }
        else
        {
            dwc.setValue("ReceiverPortError", "");
        }

        if (services.getVirtualConfigurationManager().isNutanixESXi())
        {
            Configure configureServlet = new Configure(services);
            configureServlet.getNutanixConnectionCredentials(dwc);
        }
    }

    private void setPostData(PageContext dwc)
    {
        Configure configureServlet = new Configure(services);
        configureServlet.setNutanixConnectionCredentials(dwc);
    }
}
