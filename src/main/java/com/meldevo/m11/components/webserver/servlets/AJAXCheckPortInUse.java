package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.util.NoSuchElementException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet which checks the if given port number is in use already.
 */
public class AJAXCheckPortInUse extends AJAXServlet
{
	// ************************************************************************
	// Static Fields.
	// ************************************************************************
	private static final Logger logger = LogManager.getLogger(AJAXCheckPortInUse.class);
	private static final String PARAM_NAME = "param_name";

	// ************************************************************************
	// Constructors.
	// ************************************************************************

	/**
	 * Associates this Servlet with the currently running ServiceManager.
	 *
	 * @param mgr The ServiceManager associated with this Servlet.
	 */
	public AJAXCheckPortInUse(ServiceManager mgr)
	{
		super(mgr);
	}

	// ************************************************************************
	// Protected Methods.
	// ************************************************************************

	@Override
	protected void doPost(PageContext context) throws ServletException, IOException
	{
		if (verifyFormToken(context, false))
		{
			context.getResponse().setContentType("application/json");

			Boolean inUse = Boolean.FALSE;

			// Find the parameter name passed in from the AJAX call.
			String parameterName = context.getPostQueryValue(PARAM_NAME);

			if (StringUtils.isNotBlank(parameterName))
			{
				// Get the parameter value.
				String parameterValue = context.getPostQueryValue(parameterName);
				if (StringUtils.isNotBlank(parameterValue))
				{
					// 100 means the port could be bound here, so the port is taken as free; 1
					// means it is already in use.
					int resultCode = checkPort(parameterValue);

					// A port that fails to bind is reported as in use, and one that can be bound
					// is not.
					if (resultCode == 1)
					{
						inUse = true;
					}
					else
					{ // check also vs SNMP Listen port which could be set only in the ini
						try
						{
							int snmpPort = services.getConfigurationManager().getInt("SNMP", "SNMP_DiscoveryPort");
							boolean snmpEnabled = services.getConfigurationManager().getBoolean("SNMP", "SNMPv1_Enabled") || services.getConfigurationManager().getBoolean("SNMP", "SNMPv3_Enabled");

							// Code -2 marks a value that is not a number, which excludes it before
							// parseInt runs here.
							if (snmpEnabled && resultCode != -2 && (snmpPort == Integer.parseInt(parameterValue)))
							{
								inUse = true;
							}
							else
							{
								inUse = false;
							}

						}
						catch (NoSuchElementException | ConversionException e)
						{
							// If the keys cannot be read, inUse keeps its starting value of false.
							logger.debug("Failed reading key from the INI: {}", e.getMessage());
						}
					}
				}
			}

			String resultStr = Jsoner.serialize(inUse);

			PrintWriter pw = context.getOutputWriter();
			pw.print(resultStr);
		}
		else
		{
			context.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}

	/**
	 * Returns 100 when a UDP socket can bind the port, 1 when binding fails, -2 for non-numeric
	 * text and -3 outside 1 to 65535.
	 */
	public static int checkPort(String str) // -2 MalformedException; -3 Out of Range; 1 InUse
											// 100 Verified
	{
		int result = -1;

		// convert to int
		int port = 0;
		try
		{
			port = Integer.parseInt(str);
		}
		catch (NumberFormatException e)
		{
			return -2;
		}

		if (!(port >= 1 && port <= 65535))
			return -3;

		DatagramSocket tryPort = null;
		try
		{
			// The socket is opened only as a probe and is always closed again in the finally
			// block.
			tryPort = new DatagramSocket(port);
			tryPort.setReuseAddress(true);
			result = 100;
		}
		catch (IOException e) // couldn't open sockets on the port
		{
			result = 1;
		}
		finally
		{
			if (tryPort != null)
				tryPort.close();
		}

		return result;
	}
}
