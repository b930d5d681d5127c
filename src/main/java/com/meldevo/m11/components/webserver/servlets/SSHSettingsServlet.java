/*
 * Renders the SSH settings page on GET. It lists the entries read by an SSHActionConfigurator,
 * which the constructor builds from the configuration manager, auth helper and advanced setup
 * helper.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.SSHSettingsPage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.SSHActionConfigurator;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

public class SSHSettingsServlet extends M11Servlet {

    private static final long serialVersionUID = -8778924928877993597L;

    private SSHActionConfigurator configHelper;

    public SSHSettingsServlet(IPermanentStorage storage, ServiceManager sm) {
        super(sm);
        // A null storage argument aborts construction with IllegalArgumentException; the check
        // runs after super(sm) has already completed.
        if (storage == null) {
            throw new IllegalArgumentException("Storage reference can't be null.");
        }
        this.configHelper = new SSHActionConfigurator(services.getConfigurationManager(), services.getAuthHelper(), sm.getAdvancedSetupHelper());
    }

    @Override
    protected void doGet(PageContext dwc) throws ServletException, IOException {
        setFormToken(dwc.getRequest());

        // Raw List: the element type is whatever readAll returns, handed unchanged to the page.
        List statesList = this.configHelper.readAll(true);

        dwc.writeHTML(new SSHSettingsPage(statesList, this.services));
    }

}
