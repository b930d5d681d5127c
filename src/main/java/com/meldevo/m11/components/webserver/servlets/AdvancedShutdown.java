/*
 * Shows and saves the advanced shutdown page: the UPS setup groups plus the shutdown broadcast
 * notification. GET is allowed only in advanced shutdown mode; it issues a form token and fills
 * the page values. POST verifies the token, saves the groups and the notification, and redirects
 * back to GET. The activeAcc value travels from POST to the next GET through the session and is
 * removed once it has been read.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.pages.OmahaAdvancedShutdown;
import com.meldevo.m11.components.webserver.util.NotificationHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdvancedShutdown extends M11Servlet
{

	private static final Logger logger = LogManager.getLogger(AdvancedShutdown.class);

	public static final String VALUE_SETUP_GROUPS = "setupgroups";

	public AdvancedShutdown(final ServiceManager services) {
		super(services);
	}

	@Override
	protected void doGet(final PageContext context) throws ServletException, IOException
	{
		if(services.getAdvancedSetupHelper().isAdvancedShutdownMode())
		{
			setFormToken(context.getRequest());
			// The page reads the setup groups from this value rather than from the configuration
			// directly.
			context.setValue(VALUE_SETUP_GROUPS, services.getAdvancedSetupHelper().readUPSSetupsFromConfig());
			Object activeAcc = context.getSession().getAttribute("activeAcc");
			if(activeAcc != null)
			{
				context.setValue("activeAcc", activeAcc);
				// Removed after copying so the value applies to a single page load only.
				context.getSession().removeAttribute("activeAcc");
			}
			// Broadcast is offered only when Utils reports support and the host is neither ESXi
			// nor Hyper-V, and the recipient is looked up only in that case.
			Boolean broadcastSupported = Utils.isBroadcastSupported() && !services.getVirtualConfigurationManager().isESXi()
					&& !services.getVirtualConfigurationManager().isHyperV();
			context.setValue("is_broadcast_supported", broadcastSupported);
			if(broadcastSupported)
			{
				Recipient recipient = NotificationHelper.getShutdownNotificationRecipient(context);
				if(recipient != null)
				{
					context.setValue("recipient", recipient);
				}
			}
			context.writeHTML(new OmahaAdvancedShutdown(services));
		}
		else
		{
			context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	@Override
	protected void doPost(final PageContext context) throws ServletException, IOException
	{
		if(verifyFormToken(context))
		{
			setUPSGroups(context);
			NotificationHelper.setShutdownNotification(context);
			context.getSession().setAttribute("activeAcc", context.getPostQueryValue("activeAcc"));
			context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/advancedshutdown"));
		}
	}

	private void setUPSGroups(final PageContext context)
	{
		// Groups are saved only when the form carried the upsRequired field; otherwise the stored
		// groups stay unchanged. storeUPSSetupRequestValues is handed the list just read, and that
		// same list is then saved.
		if(context.getPostQueryValue("upsRequired") != null)
		{
			List<UPSSetup> setupGroups = services.getAdvancedSetupHelper().readUPSSetupsFromConfig();
			services.getAdvancedSetupHelper().storeUPSSetupRequestValues(setupGroups, context);
			services.getAdvancedSetupHelper().saveUPSSetupsToConfig(setupGroups);
		}
	}
}
