/*
 * Sends one SNMP test trap to a single NMS described by the POSTed form and replies with JSON.
 * With a valid form token it reads enable, nms, port, type and profile, and all five must be
 * present. For type V3 it builds an SNMPv3 user from the posted credentials. If a chosen auth or
 * privacy protocol arrives with an empty password, it looks up the stored user of that name
 * instead. The trap goes out through the agent held by PcnsTrapGenerator, and the serialized
 * result of sendSnmpTraps is printed; each failure path prints false.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.snmp.PcnsBaseAgent;
import com.meldevo.pcns.snmp.PcnsTrapGenerator;
import com.meldevo.pcns.snmp.utils.ApcBaseAgent;
import com.meldevo.pcns.snmp.utils.ApcSNMPTrapNMS;
import com.meldevo.pcns.snmp.utils.ApcSNMPv1User;
import com.meldevo.pcns.snmp.utils.ApcSNMPv3User;
import com.meldevo.pcns.snmp.utils.ApcTrapGenerator;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AJAXSendTestTrap extends AJAXServlet
{
	private static final Logger	logger = LogManager.getLogger(AJAXSendTestTrap.class);

	/**
	 * Storage passed to the stored SNMPv3 user lookup and to PcnsTrapGenerator.
	 */
	private IPermanentStorage	thePermanentStorage;

	public AJAXSendTestTrap(IPermanentStorage thePermanentStorage,
									ServiceManager services)
	{
		super(services);
		this.thePermanentStorage = thePermanentStorage;
	}

	/**
	 * @see com.meldevo.m11.components.webserver.servlets.AJAXServlet#doPost(com.meldevo.m11.components.webserver.html.PageContext)
	 */
	@Override
	protected void doPost(PageContext theContext) throws ServletException, IOException
	{
		if (verifyFormToken(theContext, false))
		{
			// Set before any branch, so the false replies are also sent as JSON.
			theContext.getResponse().setContentType("application/json");
			
			try
			{
				final String enable = theContext.getPostQueryValue("enable");
				final String nms = theContext.getPostQueryValue("nms");
				final String port = theContext.getPostQueryValue("port");
				final String type = theContext.getPostQueryValue("type");
				final String profile = theContext.getPostQueryValue("profile");
				
				final Vector<ApcSNMPTrapNMS> theNMS = new Vector<>();
				
				ApcSNMPTrapNMS	singleNMS = null;
				
				// enable is only checked for presence; both NMS constructors below receive true in
				// that position.
				if (enable != null && nms != null && port != null && type != null && profile != null)
				{
					if (type.equals("V3"))
					{
						final String theUserName = theContext.getPostQueryValue("UserName");
						// valueOf throws for a missing or unknown protocol name, and the catch at
						// the end turns that into a false reply.
						ApcSNMPv3User.AuthProtocol theAuthProtocol = ApcSNMPv3User.AuthProtocol.valueOf(theContext.getPostQueryValue("authProtocol"));

						String theAuthPassword = theContext.getPostQueryValue("authPass");
						theAuthPassword = theAuthPassword == null
											? ""
											: theAuthPassword;

						ApcSNMPv3User.PrivProtocol theCryptoProtocol = ApcSNMPv3User.PrivProtocol.valueOf(theContext.getPostQueryValue("privProtocol"));

						String theCryptoPassword = theContext.getPostQueryValue("privPass");
						theCryptoPassword = theCryptoPassword == null
											? ""
											: theCryptoPassword;
						
						ApcSNMPv3User theUser = null;
											
						// && binds tighter than ||, so this reads as two cases: auth protocol set
						// without its password, or privacy protocol set without its password. In
						// either case the stored user with the posted UserName is used in place of
						// the form's credentials. For example, an auth protocol other than NONE
						// with authPass empty triggers the lookup.
						if ((theAuthProtocol != ApcSNMPv3User.AuthProtocol.NONE) && (theAuthPassword.length() == 0) ||
							(theCryptoProtocol != ApcSNMPv3User.PrivProtocol.NONE) && (theCryptoPassword.length() == 0))
						{
							for (final ApcSNMPv3User theThisUser:PcnsBaseAgent.getSNMPv3UsersStatic(thePermanentStorage, services.getConfigurationManager()))
							{
								if (theThisUser.getName().equals(theUserName))
								{
									theUser = theThisUser;
									break;
								}
							}
							// No matching name leaves theUser null, so no NMS is created and the
							// reply is false.
							if (theUser == null)
							{
								logger.debug("Unable to find user:" + theUserName);
							}
						}
						else
						{
							theUser = new ApcSNMPv3User(	theUserName,
															theAuthProtocol, theAuthPassword,
															theCryptoProtocol, theCryptoPassword,
															ApcSNMPv1User.AccessType.READWRITE );
						}
						
						if (theUser != null)
						{
							// A non-numeric port makes Integer.valueOf throw
							// NumberFormatException, which the catch answers with false.
							singleNMS = new ApcSNMPTrapNMS(nms,
										            Integer.valueOf(port).intValue(),
										            ApcSNMPTrapNMS.SNMPType.valueOf(type),
										            profile,
										            Boolean.valueOf(true),
										            theUser
										           );
						}
					}
					else
					{
						// Types other than V3 carry no user object.
						singleNMS = new ApcSNMPTrapNMS(nms,
									           Integer.valueOf(port).intValue(),
									           ApcSNMPTrapNMS.SNMPType.valueOf(type),
									           profile,
									           Boolean.valueOf(true)
									          );
					}
					
					if (singleNMS != null)
					{
						theNMS.add(singleNMS);
			
						// The returned instance is discarded; the call comes before the static
						// getSnmpAgent read.
						PcnsTrapGenerator.getInstance( thePermanentStorage, services);
						final ApcBaseAgent theSnmpAgent = PcnsTrapGenerator.getSnmpAgent();

						// theNMS holds only the one target built above, so the trap is sent to a
						// single NMS.
						final String theJSON = Jsoner.serialize(ApcTrapGenerator.sendSnmpTraps(PcnsTrapGenerator.pcnsTestTrap,
																"PCNS Test Trap", theNMS, theSnmpAgent, services.getConfigurationManager()));
						theContext.getOutputWriter().print(theJSON);
					}
					else
					{
						logger.debug("No such user");
						final String theJSON = Jsoner.serialize(Boolean.valueOf(false));
						theContext.getOutputWriter().print(theJSON);
					}
				}
				else
				{
					logger.debug("Got null user information");
					final String theJSON = Jsoner.serialize(Boolean.valueOf(false));
					theContext.getOutputWriter().print(theJSON);
				}
			}
			catch (final Exception e)
			{
				// Any exception becomes a plain false reply, including a bad enum name, a bad port
				// or a failure while sending.
				final String theJSON = Jsoner.serialize(Boolean.valueOf(false));
				theContext.getOutputWriter().print(theJSON);
			}		
		}
		else
		{
			theContext.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
}
