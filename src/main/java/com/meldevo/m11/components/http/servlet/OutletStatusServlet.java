/*
 * Serves the manual outlet-group control pages. It lists each switched outlet group with the
 * commands it currently allows, validates a command the user submits for one group, asks the user
 * to confirm it, and then passes the confirmed command to the shutdown handler data model. doPost
 * hands the two form paths to doGet, and doGet branches on how the servlet path ends:
 * /manualshutdown renders the list, /outletcmd validates a submission, and /setoutletcmd handles
 * the confirmation form. Applying on the confirmation form forwards the same POST internally to
 * /outletcmd with a "confirmed" request attribute, and that is the only way a command is sent.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletCommandValidator;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroupCommand;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OutletCommandData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpMethod;

/**
 * This OutletStatusServlet class is responsible for displaying shutdown
 * groups and it allows to see their status.
 * It contains also manual shutdown page - i.e. display of commands
 * which allow user to manually set any shutdown event. 
 *  
 */

public class OutletStatusServlet extends PCBEServlet {

    /**
     * Form name of the group list page. It is also the prefix of each group's command parameter
     * (for example, group 2's choice arrives as outletcmd2) and the path suffix that selects the
     * validation branch.
     */
    private static final String FORM_NAME_OUTLET_CMD = "outletcmd";
    /**
     * Form name and path suffix of the confirmation page; its POST arrives at the confirm branch
     * of doGet.
     */
    private static final String FORM_NAME_OUTLET_CMD_CONFIRM = "setoutletcmd";
    /**
     * Request attribute names read by the JSP pages this servlet forwards to; they must match the
     * names those pages use.
     */
    private static final String ATTR_SOG_CMDS = "sogcmds";
    private static final String ATTR_ERROR_STATE = "errorState";
    private static final String ATTR_SUBMIT_CMD = "submitcmd";
    private static final String ATTR_SUBMIT_INDEX = "submitindex";
    private static final String ATTR_OUTLET_CMDS = "outletcmds";
    private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

    /**
    * Constructor.
    */
    public OutletStatusServlet() {
        setHelpPageURL("/contexthelp?index.html#context/PCSS/Shutdown_OutletControl");
    }
    
    /**
     * Steps in order: read UPS status and capabilities, stop early on lost communication or a
     * Back-UPS, build the allowed command list for each outlet group, then dispatch on the servlet
     * path suffix.
     */
    @Override
    protected void doGet(HttpServletRequest request,
            HttpServletResponse response,
            Hashtable sessionData,
            LocaleData localeData)throws ServletException, IOException{
    
    IUPSStatus dmUpsStatus =
        DataModelRegistry.getDataModel(IUPSStatus.class);
    
    assert dmUpsStatus != null;
    
    IUPSCapabilities dmUpsCapabilities =
        DataModelRegistry.getDataModel(IUPSCapabilities.class);

    assert dmUpsCapabilities != null;    
    
    // Set before any branch, so even the error page forwarded to below receives it.
    request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, new Boolean(
            dmUpsCapabilities.isSimpleSignalling()));

    // Check for communication lost
    if (!dmUpsStatus.isCommunicationEstablished()) {
        // The error servlet reads this flag; no outlet data is read or changed on this path.
        request.setAttribute("commslost", Boolean.TRUE);
        request.getRequestDispatcher("/error").forward(request, response);
        
    } else if (dmUpsCapabilities != null && dmUpsCapabilities.isBackUPS()) {
        // Back-UPS does not support advanced shutdown so redirect to the status page
        response.sendRedirect(response.encodeRedirectURL("/status"));
        
    } else {

        // A missing handler is only logged and the request continues; in the confirm flow the
        // handler call is then skipped while the redirect still happens.
        IShutdownHandler dmShutdownHandler =
            DataModelRegistry.getDataModel(IShutdownHandler.class);
        if (dmShutdownHandler == null) {
            M11Debug.log("Cannot retrieve Shutdown Handler data model");
        }
        
        // Get an list of the currently allowed outlet group commands for each outlet group
        IOutletSystem outletSystemDataModel = (IOutletSystem)getServletContext().getAttribute("outletSystem");
            
        // allowedCommands is kept parallel to outletGroups: entry i holds what the validator
        // allows for group i, judged against the state of all groups.
        IOutletCommandValidator validator = outletSystemDataModel.getOutletCommandValidator();
        ArrayList<ISwitchedOutletGroup> outletGroups = outletSystemDataModel.getAllOutletGroups();
        ArrayList<OutletGroupCommand []> allowedCommands = new ArrayList<OutletGroupCommand []>(outletGroups.size());
       
        for (ISwitchedOutletGroup outletGroup : outletGroups) {
            allowedCommands.add(validator.getAllowedOutletCommands(outletGroup.getOutletGroup(), outletGroups));       
        }
        
        
        // The confirmation page accepts only POST. Pressing apply re-enters this servlet as
        // /outletcmd with confirmed set, reusing the same form parameters; any other button
        // returns to the list.
        if (request.getServletPath().endsWith("/" + FORM_NAME_OUTLET_CMD_CONFIRM)) {
            if (!request.getMethod().equals(HttpMethod.POST.asString()))
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            else {
                String outletCmdSelected = request.getParameter("apply");
                if (outletCmdSelected != null) { //user has selected ok to confirm the command
                    request.setAttribute("confirmed", Boolean.TRUE);
                    request.getRequestDispatcher("/outletcmd").forward(request, response);
                } else {
                    doRedirect(response, sessionData, "/manualshutdown");
                }
            }
                   
        } else if (request.getServletPath().endsWith("/" + FORM_NAME_OUTLET_CMD)) {
            // A GET here just returns to the list; a POST must carry the form token that was set
            // when the page was rendered.
            if (!request.getMethod().equals(HttpMethod.POST.asString())){
                doRedirect(response, sessionData, "/manualshutdown");
            } else if (!verifyFormToken(request)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                
                // Request attributes come only from server code, so this is true only after the
                // forward from the confirm branch.
                Boolean confirmed = (request.getAttribute("confirmed") != null);
                
                String[] cmd = new String[outletGroups.size()];
                Boolean[] validCmd = new Boolean[outletGroups.size()];
                
                //Check that all the commands the user has selected are valid
                for (int i=0; i<outletGroups.size(); i++) {
                    // A group whose parameter is absent gets null here, and validCommand then
                    // returns false for it.
                    cmd[i] = request.getParameter(FORM_NAME_OUTLET_CMD + i);
                }
                
                int index = 0;
                for (String c: cmd) {
                    // validCmd[i] is true when group i's submitted string equals the name() of one
                    // of that group's allowed commands.
                    validCmd[index] = validCommand(c, allowedCommands.get(index)); 
                    index++;
                }
               
                boolean hasFormBeenSubmitted = false;
                boolean errorState = false;
                index = 0;
                int submitIndex = 0;
                //which outlet did the user submit?
                for (Boolean v : validCmd) { //If outlet wasn't submitted, parameter will be null
                    // Each group's button posts its own submitN parameter. If several are present,
                    // each is validated (and sent when confirmed), and submitIndex ends on the
                    // last one.
                    if (request.getParameter("submit" + index) != null) {
                        hasFormBeenSubmitted = true;                        
                        submitIndex = index;
                        // An invalid choice only sets the error flag; nothing is sent for that
                        // group, and the loop moves on.
                        if (!v) errorState = true; //Invalid command, goes to error handler
                        else if (confirmed) { //only call the datamodel if we're confirming the command
                            ArrayList<Integer> affectedOutlets = new ArrayList<Integer>();
                            // The target is identified by the group's outlet group index, not by
                            // its position in the list.
                            affectedOutlets.add(outletGroups.get(index).getOutletGroupIndex());                            
                            
                            String commandSelected = cmd[index];
                            try {
                             
                                ISwitchedOutletGroup.OutletGroupCommand commandToSend = null;
                                boolean isDelayedCommand = false; 
                              
                                // Maps the submitted string to a command by comparing it with each
                                // command's getName(); a string that matches none leaves
                                // commandToSend null, and that null is still placed in the command
                                // data.
                                if (commandSelected.equals(OutletGroupCommand.ON_IMMEDIATELY.getName()))
                                    commandToSend = OutletGroupCommand.ON_IMMEDIATELY;
                                else if (commandSelected.equals(OutletGroupCommand.ON_DELAY.getName()))
                                    commandToSend = OutletGroupCommand.ON_DELAY;
                                else if (commandSelected.equals(OutletGroupCommand.OFF_IMMEDIATELY.getName())) {
                                    commandToSend = OutletGroupCommand.OFF_IMMEDIATELY;
                                    isDelayedCommand = true;                                    
                                }
                                else if (commandSelected.equals(OutletGroupCommand.OFF_DELAY.getName())) {
                                    commandToSend = OutletGroupCommand.OFF_DELAY;
                                    isDelayedCommand = true;
                                }
                                else if (commandSelected.equals(OutletGroupCommand.SHUTDOWN_IMMEDIATELY.getName())) {
                                    commandToSend = OutletGroupCommand.SHUTDOWN_IMMEDIATELY;
                                    isDelayedCommand = true;
                                }
                                else if (commandSelected.equals(OutletGroupCommand.SHUTDOWN_DELAY.getName())) {
                                    commandToSend = OutletGroupCommand.SHUTDOWN_DELAY;
                                    isDelayedCommand = true;
                                }
                                else if (commandSelected.equals(OutletGroupCommand.REBOOT_IMMEDIATELY.getName())) {
                                    commandToSend = OutletGroupCommand.REBOOT_IMMEDIATELY;
                                    isDelayedCommand = true;
                                }
                                else if (commandSelected.equals(OutletGroupCommand.REBOOT_DELAY.getName())) {
                                    commandToSend = OutletGroupCommand.REBOOT_DELAY;
                                    isDelayedCommand = true;
                                }
                                else if (commandSelected.equals(OutletGroupCommand.CANCEL_COMMAND.getName()))
                                    commandToSend = OutletGroupCommand.CANCEL_COMMAND;
                                                                
                                // The handler receives the single command together with a
                                // one-element target list.
                                OutletCommandData outletCommandData = new OutletCommandData();
                                outletCommandData.setCommand(commandToSend);
                                outletCommandData.setTargetedOutlets(affectedOutlets);
                                if (dmShutdownHandler != null)
                                   dmShutdownHandler.handleCommandedShutdownSet(outletCommandData);
                                   
                            } catch (DataModelException dme) {
                                // A data-model failure leads to the same error page as an invalid
                                // choice.
                                errorState = true;
                            }                            
                        }
                    }
                    index++;
                }
                
                // No submitN parameter was found, so nothing was chosen; return to the list.
                if (!hasFormBeenSubmitted) {
                    doRedirect(response, sessionData, "/manualshutdown");
                          
                } else if (errorState) { //user has submitted an invalid command

                    //update the allowed commands
                    allowedCommands.clear();
                    // The list is queried again so the error page shows what is allowed now, which
                    // may have changed if a command was already sent in this request.
                    for (ISwitchedOutletGroup outletGroup : outletGroups) {
                        allowedCommands.add(validator.getAllowedOutletCommands(outletGroup.getOutletGroup(), outletGroups));   
                    }
                                     
                    FormPage formPage = new FormPage(localeData, "OutletControl.TitleOfPage",
                            FORM_NAME_OUTLET_CMD, FORM_NAME_OUTLET_CMD, "/outletcmd", "headerOutletControl");
                    formPage.setBanner(getBanner(request, localeData));
                    formPage.setMenus(getMenus(localeData));
                    
                    request.setAttribute("page", formPage);
                    request.setAttribute(ATTR_SOG_CMDS, allowedCommands);
                    request.setAttribute("localeData", localeData);   
                    request.setAttribute(ATTR_ERROR_STATE, new Boolean(errorState));       
                    // This may be null if the submitted group's command parameter was absent.
                    request.setAttribute(ATTR_SUBMIT_CMD, cmd[submitIndex]);
                    request.setAttribute(ATTR_SUBMIT_INDEX, submitIndex);
                    
                    // A new token is set so the re-rendered form can be posted again.
                    setFormToken(request);    
                    request.getRequestDispatcher("/jsp/outletstatus.jsp").forward(request, response);     
                    
                } else if (confirmed) {
                    
                    // Pause before redirecting back to the manual shutdown page
                    try{
                        // Blocks the request thread for 2500 ms before redirecting to the list. An
                        // interrupt only shortens the wait and is logged when IO debugging is on.
                        Thread.sleep(2500L);
                    } catch (InterruptedException e) {
                        if(M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO, e);
                    }   
                    doRedirect(response, sessionData, "/manualshutdown");
                
                } else {
                    /* If no errors thrown, user has requested confirmation to commit an outlet command                    
                     * redirect with forward to confirm the requested outlet group command */
                    
                    FormPage formPage = new FormPage(localeData, "OutletControl.TitleOfPage",
                            FORM_NAME_OUTLET_CMD_CONFIRM, FORM_NAME_OUTLET_CMD_CONFIRM, "/setoutletcmd", "headerOutletControl");
                    formPage.setBanner(getBanner(request, localeData));
                    formPage.setMenus(getMenus(localeData));
                    request.setAttribute("page", formPage);
                    // The confirmation page receives only the submitted group's allowed commands,
                    // plus the chosen command string and the group's list position.
                    request.setAttribute(ATTR_OUTLET_CMDS, allowedCommands.get(submitIndex));
                    request.setAttribute("localeData", localeData);
                    request.setAttribute(ATTR_SUBMIT_CMD, cmd[submitIndex]);
                    request.setAttribute(ATTR_SUBMIT_INDEX, submitIndex);
                    
                    setFormToken(request);
                    request.getRequestDispatcher("/jsp/outletcmd.jsp").forward(request, response);
                }                
            }
            
        } else if (request.getServletPath().endsWith("/manualshutdown")) {
              

            // The plain list page; it renders the same way for GET or POST, using the allowed
            // commands for each group.
            FormPage formPage = new FormPage(localeData, "OutletControl.TitleOfPage",
                    FORM_NAME_OUTLET_CMD, FORM_NAME_OUTLET_CMD, "/outletcmd", "headerOutletControl");
            formPage.setBanner(getBanner(request, localeData));
            formPage.setMenus(getMenus(localeData));
            request.setAttribute("page", formPage);
            request.setAttribute("isUPSLink", new Boolean(dmUpsCapabilities.isUPSLinkUPS()));
            
            setFormToken(request);
            request.setAttribute("localeData", localeData);    
            request.setAttribute(ATTR_SOG_CMDS, allowedCommands);
            request.getRequestDispatcher("/jsp/outletstatus.jsp").forward(request, response);

        } else {
            // Any other path mapped to this servlet gets 501.
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
        } //end else 
    }    

    /**
     * Prefixes the target with getRedirectContextPath() and passes the result through
     * encodeRedirectURL, which can add the session id for clients without cookies.
     */
    private void doRedirect(HttpServletResponse response, Hashtable sessionData, String servlet) throws IOException {
        response.sendRedirect(
                response.encodeRedirectURL(getRedirectContextPath() + servlet));           
    }

    /**
     * Linear search by enum name(); a null submitted value, or an empty array, returns false.
     */
    private boolean validCommand(String submittedCommand, OutletGroupCommand [] validCommands) {
        for(OutletGroupCommand c: validCommands) {
            if (c.name().equals(submittedCommand)) return true;
        }        
        return false;
    }
    
    /**
     * This method is called by the servlet container to process a POST request.
     * 
     * @param request servlet request
     * @param response servlet response
     * @param sessionData locked out session data
     * @exception ServletException
     * @exception IOException
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response,
            Hashtable sessionData, LocaleData localeData)
            throws ServletException, IOException {
        // Only the two form paths accept POST, and both reuse doGet, which checks the method
        // itself. A POST to /manualshutdown gets 501.
        if (request.getServletPath().endsWith("/" + FORM_NAME_OUTLET_CMD_CONFIRM) ||
                request.getServletPath().endsWith("/" + FORM_NAME_OUTLET_CMD))
            doGet(request, response, sessionData, localeData);
        else
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
    }
}
