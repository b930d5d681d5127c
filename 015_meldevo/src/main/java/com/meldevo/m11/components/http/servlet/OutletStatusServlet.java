/*
 * Serves the outlet status page, the outlet control page and a two-step command flow for switched
 * outlet groups, reading state and sending commands through the outlet system held in the servlet
 * context. Each request first builds, for every outlet group, the list of commands the validator
 * allows, kept in the same order as the groups, so form index i refers to both. A command posted
 * to /outletcmd is checked against that list and, while unconfirmed, forwarded to a confirmation
 * page. Once confirmed through /setoutletcmd it is executed and the browser is sent back to the
 * control page. Failed checks or failed commands re-render the status page in control mode with
 * the chosen command marked.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.IOutletCommandValidator;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroupCommand;
import com.meldevo.m11.debug.M11Debug;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OutletStatusServlet extends M11Servlet {
    // base name of the properties files holding the localized strings
    private final static String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.OutletStatus";

    /**
     * Names of the localized strings this servlet offers from the bundle named by theResourceFile,
     * returned through getResourceKeys.
     */
    protected final static String[] theResourceKeys = {
        // outletStatus.jsp
        "TitleOfPage",
        "headerStatus",
 		"headerControl",
  	    "PowerChuteColumnHeader",
  	    "OutletColumnHeader",
  	    "StatusColumnHeader",
  	    "ActionColumnHeader",
  	    "NO_ACTION",
	  	"ON_IMMEDIATELY",
	  	"ON_DELAY",
	  	"OFF_IMMEDIATELY",
	  	"OFF_DELAY",
	  	"REBOOT_IMMEDIATELY",
	  	"REBOOT_DELAY",
	  	"SHUTDOWN_IMMEDIATELY",
	  	"SHUTDOWN_DELAY",
	  	"CANCEL_COMMAND",
  		"ConfirmationBoxTitle",
        "OnImmediatelyMsg",
        "OnDelayMsg",
   		"OffImmediatelyMsg",
   		"OffDelayMsg",
   		"ShutdownImmediatelyMsg",
   		"ShutdownDelayMsg",
  		"CancelCommandMsg",
  		"PCBEServerTurnOffWarningMsg",
  		"StateOn",
         "StateOff",
         "ProcessReboot",
         "ProcessShutdown",
         "ProcessSleep",
         "PendingLoadShed",
         "PendingOnDelay",
         "PendingOffDelay",
         "PendingOnACPresence",
         "PendingOnMinRuntime",
         "MemberGroupProcess1",
         "ApplyButton",
         "ConfirmButton",
         "CancelButton",
         "errorMsg1",
         "errorMsg2",
         "Rebooting",
         "ShuttingDown",
         "Sleeping",
         "LoadShedding",
         "TurningOff",
         "TurnOffLoadShedding",
         "TurningOn",            
    };

    /**
     * Handles the HTTP GET method on the outlet status and control pages.
     * @param req
     * @param resp
     * @param e2eURL
     * @param lcl
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void doGet(HttpServletRequest req, HttpServletResponse resp,
    		Hashtable e2eURL, LocaleData lcl)
    throws ServletException, IOException
    {
        // test for loss of communications
    	if (!isCommunicationEstablished()) {
    		// The commslost attribute tells the error page why it was reached; no outlet data is
    		// read while communication is down.
    		req.setAttribute("commslost", true);
    		req.getRequestDispatcher("/error").forward(req, resp);
		} else {
  	        // No help
    		req.getSession().setAttribute("nohelp", Boolean.TRUE);

    		// get access to the outlet system
    		IOutletSystem outletSystem = (IOutletSystem)getServletContext().getAttribute("outletSystem");
    		// set the resource bundle locale for the i18n strings
    		outletSystem.setLocale(lcl.getResourcesLocale());
    		
    		IOutletCommandValidator cmdVal = outletSystem.getOutletCommandValidator();

    		ArrayList<ISwitchedOutletGroup> outletGroups = outletSystem.getAllOutletGroups();
        	// sogCmds.get(i) holds the allowed commands of outletGroups.get(i); both lists are
        	// filled in one pass, so their indexes line up with the outletcmd and submit parameter
        	// indexes used below.
        	ArrayList<ISwitchedOutletGroup.OutletGroupCommand[]> sogCmds = new ArrayList<ISwitchedOutletGroup.OutletGroupCommand[]>(outletGroups.size());
        	for (ISwitchedOutletGroup sog : outletGroups) {
        		sogCmds.add(cmdVal.getAllowedOutletCommands(sog.getOutletGroup(), outletGroups));
        	}
        	
        		
            // select the help page
        	if (req.getServletPath().endsWith("/outletctrl")) {
        		// The control and status paths share this method; only the help anchor and the
        		// control attribute differ between them.
        		req.setAttribute("helppage","/contexthelp?page=OutletGroups.htm#outletcontrol");
        	} else {
        		req.setAttribute("helppage","/contexthelp?page=DeviceModel.htm#OutletStatus");
        	}

        	// The confirmation page posts here; with apply present the request is forwarded to
        	// /outletcmd carrying the confirmed attribute, so that branch runs the command instead
        	// of asking again. Any other submit, such as cancel, just returns to the control page.
        	if (req.getServletPath().endsWith("/setoutletcmd")) {
        		if (req.getParameter("apply") != null) {
        			req.setAttribute("confirmed",true);
        			//forward to confirmation
        			req.getRequestDispatcher("/outletcmd").forward(req, resp);
        		} else {
        			doRedirect(resp, e2eURL, "/outletctrl");
        		}
        	} else if (req.getServletPath().endsWith("/outletcmd")) {
        		// confirmed is a request attribute, not a parameter, so only the forward from
        		// /setoutletcmd puts the flow into its confirm stage; a direct post to /outletcmd
        		// stops at confirmation.
        		boolean confirmStage = (req.getAttribute("confirmed") != null);
        		String[] cmdStrs = new String[outletGroups.size()];
        		Boolean[] validCmd = new Boolean[outletGroups.size()];
        		int index;
        		for (index=0;index<outletGroups.size();index++) {
        			// A missing outletcmd parameter leaves a null entry, which validCommand
        			// rejects.
        			cmdStrs[index] = req.getParameter("outletcmd"+index);
        		}
        		index=0;
        		for (String value : cmdStrs) {
        			// For example, with three groups where only outletcmd1 was sent and it names a
        			// command in sogCmds.get(1), validCmd becomes [false, true, false].
        			validCmd[index] = validCommand(value,sogCmds.get(index));
        			index++;
        		}
        		index=0;
       			// if something was submitted
        		int submitIndex=0;
				boolean errorState = false;
				boolean keepForwarding = false;
				// Every group whose submit parameter is present is handled; if several are, each
				// valid one runs in the confirm stage, but submitIndex keeps the last, which
				// decides what the response shows.
				for (Boolean b : validCmd) {
					if (req.getParameter("submit"+index) != null) {
						keepForwarding = true;
						submitIndex=index;
						if (b.booleanValue()) {
							if (confirmStage) {
								// confirmed: execute the command
								ArrayList<Integer> indexList = new ArrayList<Integer>();
								indexList.add(Integer.valueOf(outletGroups.get(index).getOutletGroupIndex()));
								String cmd = cmdStrs[index];
								try {
									if (cmd.equals(OutletGroupCommand.ON_IMMEDIATELY.getName())) {
										// The first argument is true only for the DELAY variants
										// of each command; indexList holds the index of the single
										// submitted group.
										outletSystem.turnOnTargetOutlets(false, true, indexList);
									} else if (cmd.equals(OutletGroupCommand.ON_DELAY.getName())) {
										outletSystem.turnOnTargetOutlets(true, true, indexList);
									} else if (cmd.equals(OutletGroupCommand.OFF_IMMEDIATELY.getName())) {
										outletSystem.turnOffTargetOutlets(false, indexList);
									} else if (cmd.equals(OutletGroupCommand.OFF_DELAY.getName())) {
										outletSystem.turnOffTargetOutlets(true, indexList);
									} else if (cmd.equals(OutletGroupCommand.SHUTDOWN_IMMEDIATELY.getName())) {
										outletSystem.shutdownTargetOutlets(false, true, indexList);
									} else if (cmd.equals(OutletGroupCommand.SHUTDOWN_DELAY.getName())) {
										outletSystem.shutdownTargetOutlets(true, true, indexList);
									} else if (cmd.equals(OutletGroupCommand.REBOOT_IMMEDIATELY.getName())) {
										outletSystem.rebootTargetOutlets(false, true, true, indexList);
									} else if (cmd.equals(OutletGroupCommand.REBOOT_DELAY.getName())) {
										outletSystem.rebootTargetOutlets(true, true, true, indexList);
									} else if (cmd.equals(OutletGroupCommand.CANCEL_COMMAND.getName())) {
										// A name matching none of these commands passes with no
										// action and no error.
										outletSystem.cancelCommand(indexList);
									}
								} catch (DataModelException e) {
									// A command that fails is reported the same way as an invalid
									// one: errorState drives the status page re-render below.
									errorState = true;
								}
							}
						} else {
							errorState = true;
						}		
					}
					index++;
				}
				// With no submit parameter there is nothing to confirm or run, so the user is sent
				// back to the control page.
				if (!keepForwarding) {
					doRedirect(resp, e2eURL, "/outletctrl");
					return;
				} else if (errorState) {
					// refresh the allowed commands for the error page
		        	sogCmds.clear();
		        	// The allowed commands are rebuilt because a command that ran before the error
		        	// may have changed what each group now permits.
		        	for (ISwitchedOutletGroup sog : outletGroups) {
		        		sogCmds.add(cmdVal.getAllowedOutletCommands(sog.getOutletGroup(), outletGroups));
		        	}
        			req.setAttribute("control", Boolean.TRUE);
        			req.setAttribute("sogcmds", sogCmds);
            		req.setAttribute("localeData", lcl);
            		req.setAttribute("silentAuth", Boolean.valueOf(isConsoleRequest(req)));
        			req.setAttribute("errorState",Boolean.TRUE);
					// submitcmd and submitindex let the page point at the affected group; with
					// several submits it is the last one.
					req.setAttribute("submitcmd",cmdStrs[submitIndex]);
					req.setAttribute("submitindex",Integer.valueOf(submitIndex));
        			req.getRequestDispatcher("/jsp/outletstatus.jsp").forward(req, resp);
				} else {
					if (confirmStage) {
						// give the command time to take effect
						try {
							// Pauses two seconds so the refreshed control page reflects the new
							// outlet state; an interrupt only cuts the wait and is logged when IO
							// debugging is on.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							if (M11Debug.IO) {
								M11Debug.log(M11Debug.kSeverityIO, e);
							}
						}
						doRedirect(resp, e2eURL, "/outletctrl");
					} else {
		        		// Not yet confirmed: the confirmation page gets only the chosen group's
		        		// allowed commands, its submitted command and its index.
		        		req.setAttribute("outletcmds",sogCmds.get(submitIndex));
		        		req.setAttribute("localeData", lcl);
		        		req.setAttribute("silentAuth", Boolean.valueOf(isConsoleRequest(req)));
						req.setAttribute("submitcmd",cmdStrs[submitIndex]);
						req.setAttribute("submitindex",Integer.valueOf(submitIndex));
		        		req.getRequestDispatcher("/jsp/outletcmd.jsp").forward(req, resp);
					}
				}
        	} else {
	            // set an attribute for the available commands.
        		req.setAttribute("sogcmds", sogCmds);

	            // if not submit page, then is status page
        		req.setAttribute("localeData", lcl);
        		req.setAttribute("silentAuth", Boolean.valueOf(isConsoleRequest(req)));
	        	// A path ending in neither /outletstatus nor /outletctrl gets no forward here, so
	        	// nothing is written to the response.
	        	if (req.getServletPath().endsWith("/outletstatus")) {
	        		req.getRequestDispatcher("/jsp/outletstatus.jsp").forward(req, resp);
	        	} else if (req.getServletPath().endsWith("/outletctrl")) {
	        		req.setAttribute("control", Boolean.TRUE);
	        		req.getRequestDispatcher("/jsp/outletstatus.jsp").forward(req, resp);
	        	}
        	}
		}
    }
    
    
    /**
     * Builds the context path plus page, appends the credential suffix from getUrlCredentials when
     * it is non-null, and passes the result through encodeRedirectURL before redirecting.
     */
    private void doRedirect(HttpServletResponse resp, Hashtable e2eURL, String redirectPage) throws IOException {
		String redirectURL = getRedirectContextPath() + redirectPage;
		String e2eStr = getUrlCredentials(e2eURL);
		if (e2eStr != null) {
			redirectURL += e2eStr;
		}
		resp.sendRedirect(resp.encodeRedirectURL(redirectURL));
    }
    
    /**
     * Linear search of one group's allowed commands by enum constant name; a null input or an
     * empty array yields false.
     */
    private boolean validCommand(String input,OutletGroupCommand[] commands) {
    	for (OutletGroupCommand ogc : commands) {
    		if (ogc.name().equals(input)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Handles the HTTP POST requests on the pages, simply calls doGet().
     * @param req
     * @param resp
     * @param e2eURL
     * @param lcl
     * @throws javax.servlet.ServletException
     * @throws java.io.IOException
     */
    protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable e2eURL,
                           LocaleData lcl)
    throws ServletException, IOException
    {
        // POST and GET take the same path, so form submissions and page loads are both routed by
        // servlet path.
        doGet(req, resp, e2eURL, lcl);
    }
    
    /**
     * Returns the name of the resource file in this servlet.
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceFilename()
     */
    protected String getResourceFilename()
    {
        return theResourceFile;
    }

    /**
     * Returns resource keys
     * @see com.meldevo.m11.components.http.servlet.M11Servlet#getResourceKeys()
     */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }
}
