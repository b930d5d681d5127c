package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.M11DataSourceAccessor;
import com.meldevo.pcns.ServiceManager;

import java.io.Serializable;

import javax.servlet.http.HttpSession;

import lombok.Getter;
import lombok.NonNull;

/**
 * Represents a state in M11 config wizard state machine, provide and store information
 * across different states. Each state refers to corresponding jsp page. State machine
 * will be implemented by all available states for M11.
 */
public abstract class CfgWizardState implements Serializable
{
	private static final long serialVersionUID = -147185134095471729L;

	/**
	 * Value a browser submits for a ticked checkbox with no explicit value attribute.
	 */
	public static final String CHECKED = "on";

	@NonNull
	@Getter
	protected String id;

	/**
	 * Default ignores the services and delegates to the two-argument overload, so subclasses may
	 * override whichever form they need.
	 */
	public void doUpdateSession(@NonNull final HttpSession session, @NonNull final HTTPServletParameterMap parameterMap, @NonNull final ServiceManager services)
	{
		doUpdateSession(session, parameterMap);
	}

	/**
	 * Update session among states.
	 *
	 * @param session
	 * @param parameterMap
	 */
	public void doUpdateSession(@NonNull final HttpSession session, @NonNull final HTTPServletParameterMap parameterMap)
	{
	}

	/**
	 * Apply session to M11 application on last page.
	 *
	 * @param session
	 * @param services
	 * @param dataSourceAccessor
	 */
	public void doApplySessionToApplication(@NonNull final HttpSession session, @NonNull final ServiceManager services, @NonNull final M11DataSourceAccessor dataSourceAccessor)
	{
	}

	/**
	 * Get the id of the next page.
	 *
	 * @param session
	 * @param services
	 * @return
	 */
	public abstract String doGetNextPage(HttpSession session, ServiceManager services);

	/**
	 * Overload for callers holding a data source accessor; by default the accessor is ignored.
	 */
	public String doGetNextPage(final HttpSession session, final ServiceManager services, final M11DataSourceAccessor dataSourceAccessor)
	{
		return doGetNextPage(session, services);
	}

	/**
	 * States returning false are left out of Back navigation; the default includes them.
	 */
	public boolean isABackPage()
	{
		return true;
	}

	/**
	 * Get previous page of wizard. Default is the previous page handled by session
	 * attribute. To get done Back functionality it's absolutely must to overwrite
	 * function according to correct state flow. Here is special logic needed where
	 * session can't derive the previous page automatically.
	 *
	 * @param session
	 * @param services
	 * @return
	 */
	public String doGetBackPage(@NonNull final HttpSession session, @NonNull final ServiceManager services)
	{
		// Null means no explicit back page, so the previous page recorded in the session is used.
		return null;
	}

	/**
	 * Set up specific session variables in desired state to display correct content
	 * on jsp page
	 * 
	 * @param session
	 * @param services
	 */
	public void setSessionValuesForPage(@NonNull final HttpSession session, @NonNull final ServiceManager services)
	{
	}
}
