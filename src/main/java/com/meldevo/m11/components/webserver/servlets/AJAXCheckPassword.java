package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet which verifies the current password supplied by the currently authenticated
 * user.
 */
public class AJAXCheckPassword extends AJAXServlet
{
	// ************************************************************************
	// Constructors.
	// ************************************************************************

	/**
	 * Associates this Servlet with the currently running ServiceManager.
	 *
	 * @param mgr The ServiceManager associated with this Servlet.
	 */
	public AJAXCheckPassword(ServiceManager mgr)
	{
		super(mgr);
	}

	// ************************************************************************
	// Protected Methods.
	// ************************************************************************

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		boolean authorized = false;

		if (verifyFormToken(context, false))
		{
			// The user name is read from the current context; a null name or a missing "currentpw"
			// leaves the check failed.
			String authUsername = context.format(TCPIPCommunication.AuthUserName.getObjectId());

			if (authUsername != null)
			{
				String password = context.getPostQueryValue("currentpw");

				if (password != null)
				{
					authorized = services.getAuthHelper().checkCredentials(authUsername, password);
				}
			}
		}

		if (!authorized)
		{
			// A valid password gets an empty 200 reply; every failure, including a bad token, gets
			// 401.
			context.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
}
