/*
 * Shows and saves the per-setup SSH action switches of the advanced shutdown configuration. GET
 * works only in advanced shutdown mode: it resolves the setup id through getSetupId, remembers it
 * in the session, issues a form token and renders all SSH actions next to the setup's enabled
 * flags. POST checks that token, rewrites the setup's flag map from the posted fields, stores the
 * id and redirects back to GET, so a reload does not repeat the save.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.SSHSettings;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.pages.AdvancedSSHSettingsPage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.SSHActionConfigurator;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdvancedSSHSettingsServlet extends M11Servlet
{
	private static final long serialVersionUID = -8401146337013479365L;
	
	private static final Logger logger = LogManager.getLogger(AdvancedSSHSettingsServlet.class);

	public static final String SETUP_ID = "setup";
	
	public static final String PARAM_SETUP = "param_setup";
	
	private SSHActionConfigurator configHelper;
	
	public AdvancedSSHSettingsServlet(final IPermanentStorage storage, final ServiceManager services) {
		super(services);
		// storage is only checked for null; the configurator is built from the service manager's
		// helpers.
		if (storage == null) {
			throw new IllegalArgumentException("Storage reference can't be null.");
		}
		this.configHelper = new SSHActionConfigurator(services.getConfigurationManager(), services.getAuthHelper(), services.getAdvancedSetupHelper());		
	}

	@Override
	protected void doGet(final PageContext context) throws ServletException, IOException
	{
		
		if(services.getAdvancedSetupHelper().isAdvancedShutdownMode())
		{
			Integer setupId = getSetupId(context);
			if(setupId != null)
			{
				// Stored so that a later request without the setup parameter can fall back to it
				// in getSetupId.
				context.getSession().setAttribute(PARAM_SETUP, setupId);
				
				setFormToken(context.getRequest());
				List<SSHSettings> actions = configHelper.readAll(false);
				Map<String, Boolean> sshConfig = services.getAdvancedSetupHelper().readUPSSetupFromConfig(setupId).getSSHSettings();
				// Both the action list and the setup's flag map are needed to render the page; if
				// either is missing the answer is 404.
				if(actions != null && sshConfig != null) {
					context.setValue(SETUP_ID, setupId);
					context.writeHTML(new AdvancedSSHSettingsPage(actions, sshConfig, services));
				} else {
					context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			}
			else
			{
				context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
			}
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
			updateSSHSettings(context);
			String setupId = context.getPostQueryValue(SETUP_ID);
			// Kept as the posted string. getSetupId parses the session value through toString, so
			// both this String and the Integer stored by doGet work.
			context.getSession().setAttribute(PARAM_SETUP, setupId);
			context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/advancedsshsettings?"+SETUP_ID+"="+setupId));
		}
	}
	
	private void updateSSHSettings(final PageContext context) {
		Integer setupId = getSetupId(context);
		// With no resolvable id nothing is saved, but doPost still redirects.
		if(setupId != null) {
			UPSSetup setup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(setupId);
			setup.setSSHSettings(parseConfigFromContext(context, setup.getSSHSettings()));
			services.getAdvancedSetupHelper().saveUPSSetupToConfig(setup, setupId);
		}
	}
	
	/**
	 * Prefers the request's setup value over the session. A malformed value such as "abc" is
	 * logged and yields null without trying the session, because the session fallback runs only
	 * when the request value is absent.
	 */
	public static Integer getSetupId(final PageContext context) {
		String setupString = context.getPostQueryValue(SETUP_ID);
		Integer setupId = null;
		if(setupString != null)
		{
			try
			{
				setupId = Integer.valueOf(setupString);
			}
			catch (NumberFormatException e)
			{
				logger.error("getSetupId " + e.getMessage());
			}
		}
		else if(context.getSession().getAttribute(PARAM_SETUP) != null)
		{
			try
			{
				setupId = Integer.parseInt(context.getSession().getAttribute(PARAM_SETUP).toString());
			}
			catch(NumberFormatException e)
			{
				logger.error(e);
				setupId = null;
			}
		}
		
		return setupId;
	}

	private Map<String, Boolean> parseConfigFromContext(final PageContext context, final Map<String, Boolean> sshSettings) {
		Map<String, Boolean> updatedConfig = new HashMap<>();
		// Only keys already in the setup's map are kept, so unknown posted names are ignored. Each
		// key becomes true when its field was posted at all, even empty, since trim returns null
		// only for null: {a=false, b=true} with just a posted gives {a=true, b=false}.
		sshSettings.entrySet().stream().forEach(entry->{
			updatedConfig.put(entry.getKey(), StringUtils.trim(context.getPostQueryValue(entry.getKey())) != null );
		});
		return updatedConfig;
	}
	
}
