package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Servlet which verifies if a file with the given pathname exists.
 */
public class AJAXCheckFileExists extends AJAXServlet
{
	// ************************************************************************
	// Static Fields.
	// ************************************************************************

	private static final long serialVersionUID = -5781656687125408873L;

	private static final String PARAM_NAME = "param_name";
	private static final String EXECUTABLE = "executable";

	// ************************************************************************
	// Constructors.
	// ************************************************************************

	/**
	 * Associates this Servlet with the currently running ServiceManager.
	 *
	 * @param mgr The ServiceManager associated with this Servlet.
	 */
	public AJAXCheckFileExists(ServiceManager mgr)
	{
		super(mgr);
	}

	// ************************************************************************
	// Protected Methods.
	// ************************************************************************

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		// Defaults apply when the request omits the fields: check for an executable under
		// parameter "cmdFilePath".
		boolean executable = true; // If true validation should check for executable
		String parameterName = "cmdFilePath";
		String pathName = null;

		if (verifyFormToken(context, false))
		{
			// See if should check if pathname is executable.
			String exe = StringUtils.trim(context.getPostQueryValue(EXECUTABLE));
			if (StringUtils.isNotEmpty(exe))
			{
				// Any text other than "true", in any case, turns the executable check off.
				executable = Boolean.parseBoolean(exe);
			}

			// See if there is a paramter name was specified.
			String paramName = StringUtils.trim(context.getPostQueryValue(PARAM_NAME));
			if (StringUtils.isNotEmpty(paramName))
			{
				parameterName = paramName;
			}

			// Find the pathname passed in by the AJAX call.
			for (String key : context.getPostQueryValues().keySet())
			{
				// Matches by prefix with no regard to case, and the first matching key wins, which
				// depends on the map's key order.
				if (StringUtils.startsWithIgnoreCase(key, parameterName))
				{
					pathName = StringUtils.trim(context.getPostQueryValue(key));

					break;
				}
			}

			UserFilePathValidator v = new UserFilePathValidator();
			// pathName stays null when no key matches; the validator decides the result in that
			// case.
			boolean result = v.isValid(pathName, executable);

			String resultStr = Jsoner.serialize(result);

			context.getResponse().setContentType("application/json");
			PrintWriter pw = context.getOutputWriter();
			pw.print(resultStr);
		}
		else
		{
			// An invalid form token gets 401 with no JSON body.
			context.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
}
