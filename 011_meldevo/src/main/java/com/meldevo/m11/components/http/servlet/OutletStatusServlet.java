package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletCommandValidator;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IShutdownHandler;
import com.meldevo.datamodel.ISwitchedOutletGroup;
import com.meldevo.datamodel.ISwitchedOutletGroup.OutletGroupCommand;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.OutletCommandData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementing the manual shutdown configuration page
 * 
 */
public class OutletStatusServlet extends PCBEServlet
{
    /** Form name of the window that allows setting commands in the Switched Outlet Group */
    private static final String FORM_NAME_OUTLET_CMD = "outletcmd";

    /** Form name of the window that allows confirming commands in the Switched Outlet group */
    private static final String FORM_NAME_OUTLET_CMD_CONFIRM = "setoutletcmd";

    /**
     * Request attribute names under which the JSP pages read their data; they must match the names
     * used in those pages.
     */
    private static final String ATTR_SOG_CMDS = "sogcmds";

    private static final String ATTR_ERROR_STATE = "errorState";

    private static final String ATTR_SUBMIT_CMD = "submitcmd";

    private static final String ATTR_SUBMIT_INDEX = "submitindex";

    private static final String ATTR_OUTLET_CMDS = "outletcmds";

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public OutletStatusServlet()
    {
        // Context help anchor for this page.
        setHelpPageURL("/contexthelp?page=Shutdown.html#wp1051061");
    }

    /**
     * {@inheritDoc}
     */
    protected void doGet(
        HttpServletRequest request,
        HttpServletResponse response,
        Hashtable envSettings,
        LocaleData localeData)
                throws ServletException, IOException
    {
        /* Check if we have communication with the data model */
        IUPSStatus iUPSStatusDM = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
        // The communication check runs before the outlet system is touched. On failure the error
        // servlet renders the page, and return stops any further writing to the response.
        if ( !iUPSStatusDM.isCommunicationEstablished() )
        {
            /*
             * Send the comms lost page.
             * Let the Error Servlet do its thing - Generate an HTML page dynamically
             */
            request.setAttribute("commslost", true);
            request.getRequestDispatcher("/error").forward(request, response);
            return;
        }

        /* Get SD from the registry */
        IShutdownHandler sd = (IShutdownHandler) DataModelRegistry.getDataModel(IShutdownHandler.class);
        // A missing handler is only logged here. It is dereferenced only on the confirmed send
        // path.
        if (sd == null)
        {
            M11Debug.log("Cannot retrieve Shutdown Handler data model");
        }
        // get outlet system
        IOutletSystem outletSystem = (IOutletSystem) getServletContext().getAttribute(
                                                                                      "outletSystem");
        // set the locale
        outletSystem.setLocale(localeData.getResourcesLocale());
        // get the validator
        IOutletCommandValidator validator = outletSystem.getOutletCommandValidator();

        // get the SOGs
        ArrayList outletGroups = outletSystem.getAllOutletGroups();

        // One entry per outlet group: that group's allowed commands, computed against all the
        // groups.
        ArrayList sogcmds = new ArrayList(outletGroups.size());
        Iterator it = outletGroups.iterator();
        ISwitchedOutletGroup currSOG;

        while ( it.hasNext() )
        {
            currSOG = (ISwitchedOutletGroup) it.next();
            sogcmds.add(validator.getAllowedOutletCommands(currSOG.getOutletGroup(), outletGroups));
        }

        /*
         * Determine which page was accessed by examining the servlet path.
         */

        if ( request.getServletPath().endsWith("/setoutletcmd") )
        {
            // The confirmation form is accepted only as a POST. Any other method gets 405 and no
            // forward.
            if ( !request.getMethod().equals("POST") )
            {
                // This page expects a post. Send a Method Not Allowed.
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }

            if ( request.getParameter("apply") != null )
            {
                // Apply (Outlet Confirm page) requested
                // forward to the outlet command handler as a confirmed request
                request.setAttribute("confirmed", true);
                // The forward reuses this request, so doGet runs again with the /outletcmd servlet
                // path. That pass takes the outletcmd branch and still has to pass the form token
                // check before any command is sent.
                request.getRequestDispatcher("/outletcmd").forward(
                                                                   request,
                                                                   response);
            }
            else
            {
                // Cancel(Previous page)/Home/Logout
                doRedirect(response, envSettings, "/manualshutdown");
            }
        }
        else if ( request.getServletPath().endsWith("/outletcmd") )
        {
            // We need to know if it was a post method that got us here
            if ( !request.getMethod().equals("POST") )
            {
                // Redirect GETs to the first page
                doRedirect(response, envSettings, "/manualshutdown");
                return;
            }

            // Its a POST method
            // If Stale form validation fails we send an Unauthorized.
            if ( !verifyFormToken(request) )
            {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }

            // Only a request forwarded from the /setoutletcmd Apply path carries this attribute,
            // and the attribute survives the forward because it is the same request. A direct POST
            // to /outletcmd is therefore unconfirmed and only shows the confirmation page; no
            // command is sent.
            Boolean confirmed = (request.getAttribute("confirmed") != null);
            String[] outletCmds = new String[outletGroups.size()];
            Boolean[] validOutletCmds = new Boolean[outletGroups.size()];
            // reading parameters from outletcmd form
            for ( int i = 0; i < outletGroups.size(); i++ )
            {
                // Parameters are named outletcmd0, outletcmd1 and so on, up to the group count
                // minus one. A missing parameter leaves null here, and validCommand then reports
                // it as not valid.
                outletCmds[i] = request.getParameter(FORM_NAME_OUTLET_CMD + i);
            }
            int j = 0;
            for ( String outletCmd : outletCmds )
            {
                // This relies on sogcmds, outletGroups and outletCmds sharing one index order.
                // Index j in each refers to the same outlet group, because sogcmds was filled by
                // iterating outletGroups.
                validOutletCmds[j] = validCommand(outletCmd, (ISwitchedOutletGroup.OutletGroupCommand[]) sogcmds.get(j));
                j++;
            }
            boolean submitcmd = false;
            boolean errorState = false;
            int submitindex = 0;
            int i = 0;

            // Every submit button index is scanned. If more than one submitN parameter is present,
            // the last one sets submitindex, and an error on any of them sets errorState.
            for ( Boolean validOutletCmd : validOutletCmds )
            {
                // check which index
                if ( request.getParameter("submit" + i) != null )
                {
                    // get the designated command
                    submitcmd = true;
                    submitindex = i;

                    // Auto-unboxing of the Boolean. Each slot was filled by the loop above, so
                    // none is null here.
                    if ( validOutletCmd )
                    {
                        // valid command: if confirmed, send command
                        if ( confirmed )
                        {
                            ArrayList shutdownSet = new ArrayList();
                            // The target set holds exactly one outlet group index, the one whose
                            // submit button was pressed.
                            shutdownSet.add(Integer.valueOf(((ISwitchedOutletGroup) outletGroups.get(i)).getOutletGroupIndex()));
                            // identify command and send it to the shutdown handler
                            String cmdName = outletCmds[i];
                            OutletGroupCommand cmd = null;
                            boolean immediate = false;
                            if ( cmdName.equals(OutletGroupCommand.ON_IMMEDIATELY.getName()) )
                            {
                                cmd = OutletGroupCommand.ON_IMMEDIATELY;
                            }
                            else if ( cmdName.equals(OutletGroupCommand.ON_DELAY.getName()) )
                            {
                                cmd = OutletGroupCommand.ON_DELAY;
                            }
                            else if ( cmdName.equals(OutletGroupCommand.OFF_IMMEDIATELY.getName()) )
                            {
                                cmd = OutletGroupCommand.OFF_IMMEDIATELY;
                                immediate = true;
                            }
                            else if ( cmdName.equals(OutletGroupCommand.OFF_DELAY.getName()) )
                            {
                                cmd = OutletGroupCommand.OFF_DELAY;
                                immediate = true;
                            }
                            else if ( cmdName.equals(OutletGroupCommand.SHUTDOWN_IMMEDIATELY.getName()) )
                            {
                                cmd = OutletGroupCommand.SHUTDOWN_IMMEDIATELY;
                                immediate = true;
                            }
                            else if ( cmdName.equals(OutletGroupCommand.SHUTDOWN_DELAY.getName()) )
                            {
                                cmd = OutletGroupCommand.SHUTDOWN_DELAY;
                                immediate = true;
                            }
                            else if ( cmdName.equals(OutletGroupCommand.REBOOT_IMMEDIATELY.getName()) )
                            {
                                cmd = OutletGroupCommand.REBOOT_IMMEDIATELY;
                                immediate = true;
                            }
                            else if ( cmdName.equals(OutletGroupCommand.REBOOT_DELAY.getName()) )
                            {
                                cmd = OutletGroupCommand.REBOOT_DELAY;
                                immediate = true;
                            }
                            else if ( cmdName.equals(OutletGroupCommand.CANCEL_COMMAND.getName()) )
                            {
                                cmd = OutletGroupCommand.CANCEL_COMMAND;
                            }
                            try
                            {
                                OutletCommandData data = new OutletCommandData();
                                data.setCommand(cmd);
                                data.setTargetedOutlets(shutdownSet);
                                // This is reached only for a confirmed, valid command. A
                                // DataModelException does not abort the request; it redisplays the
                                // outlet control page in the error state.
                                sd.handleCommandedShutdownSet(data);
                            }
                            catch (DataModelException e)
                            {
                                // just go to outlet control page, fill in
                                // error msg
                                errorState = true;
                            }
                        }
                    }
                    else
                    {
                        // no valid command selected for this outletgroup, do the outlet
                        // control page
                        // fill in error msg with empty option
                        errorState = true;
                    }
                }

                i++;
            }
            // A POST with no submitN parameter changes nothing and goes back to the first page.
            if ( !submitcmd )
            {
                // No submit button pressed, redirect
                // go to manual shutdown page
                doRedirect(response, envSettings, "/manualshutdown");
            }
            else
            {
                // When no valid command was selected for an outlet group, show
                // the outlet control page again with an error
                if ( errorState )
                {
                    // Fill in values from errorState, cmds
                    sogcmds.clear();
                    // The allowed command lists are rebuilt after any command attempt, so the
                    // redisplayed page uses the lists as they are now.
                    it = outletGroups.iterator();
                    while ( it.hasNext() )
                    {
                        currSOG = (ISwitchedOutletGroup) it.next();
                        sogcmds.add(validator.getAllowedOutletCommands(currSOG.getOutletGroup(), outletGroups));
                    }
                    FormPage page = new FormPage(localeData, "OutletControl.TitleOfPage", FORM_NAME_OUTLET_CMD,
                                                 FORM_NAME_OUTLET_CMD, "/outletcmd",
                                                 "headerOutletControl");
                    page.setBanner(getBanner(request, localeData));
                    page.setMenus(getMenus(localeData));
                    request.setAttribute("page", page);
                    request.setAttribute(ATTR_SOG_CMDS, sogcmds);
                    request.setAttribute("localeData", localeData);
                    request.setAttribute(ATTR_ERROR_STATE, errorState);
                    // Here submitcmd is true, so submitindex is the index of a pressed button and
                    // is within outletCmds.
                    request.setAttribute(ATTR_SUBMIT_CMD, outletCmds[submitindex]);
                    request.setAttribute(ATTR_SUBMIT_INDEX, submitindex);
                    setFormToken(request);
                    request.getRequestDispatcher("/jsp/outletstatus.jsp").forward(request, response);
                }
                else
                {
                    if ( confirmed )
                    {
                        try
                        {
                            // The request thread is blocked for 2500 ms before the redirect back
                            // to the status page. If interrupted, the exception is logged only
                            // when IO debugging is on, and the redirect still happens.
                            Thread.sleep(2500);
                        }
                        catch (InterruptedException ie)
                        {
                            if ( M11Debug.IO )
                                M11Debug.log(M11Debug.kSeverityIO, ie);
                        }
                        // redirect requests back to the manual shutdown servlet
                        doRedirect(response, envSettings, "/manualshutdown");
                    }
                    else
                    {
                        // Show the confirmation page for the submitted command
                        FormPage page = new FormPage(localeData, "OutletControl.TitleOfPage",
                                                     FORM_NAME_OUTLET_CMD_CONFIRM, FORM_NAME_OUTLET_CMD_CONFIRM,
                                                     "/setoutletcmd", "headerOutletControl");
                        page.setBanner(getBanner(request, localeData));
                        page.setMenus(getMenus(localeData));
                        request.setAttribute("page", page);
                        // The confirmation page receives only the allowed commands of the
                        // submitted outlet group, not the full list.
                        request.setAttribute(ATTR_OUTLET_CMDS, sogcmds.get(submitindex));
                        request.setAttribute("localeData", localeData);
                        request.setAttribute(ATTR_SUBMIT_CMD, outletCmds[submitindex]);
                        request.setAttribute(ATTR_SUBMIT_INDEX, submitindex);
                        setFormToken(request);
                        request.getRequestDispatcher("/jsp/outletcmd.jsp").forward(request, response);
                    }
                }
            }
        }
        else if ( request.getServletPath().endsWith("/manualshutdown") )
        {
            // This is the first time this page is accessed.
            // Show the outlet control page for all outlet groups
            FormPage page = new FormPage(localeData, "OutletControl.TitleOfPage", FORM_NAME_OUTLET_CMD,
                                         FORM_NAME_OUTLET_CMD, "/outletcmd",
                                         "headerOutletControl");
            page.setBanner(getBanner(request, localeData));
            page.setMenus(getMenus(localeData));
            request.setAttribute("page", page);
            setFormToken(request);
            request.setAttribute("localeData", localeData);
            request.setAttribute(ATTR_SOG_CMDS, sogcmds);
            // The first visit shows all groups with their allowed commands. The form posts back to
            // /outletcmd with the token set above.
            request.getRequestDispatcher("/jsp/outletstatus.jsp").forward(request, response);
        }
        else
        {
            // This should not happen(?), but just in case send a NOT IMPLEMENTED.
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }


    /*
     * performs a redirect on a response
     * 
     * @param response The http response
     * 
     * @param envSettings environment settings (unused)
     * 
     * @param targetURL The target URL (relative to the redirect context path, with a leading "/")
     * 
     * @throws IOException If the redirect cannot be completed
     */
    @SuppressWarnings("unchecked")
    private void doRedirect(HttpServletResponse response, Hashtable envSettings, String targetURL)
            throws IOException
    {
        // The target is appended to the redirect context path, for example "/manualshutdown".
        // encodeRedirectURL may add session tracking to the URL.
        response.sendRedirect(response.encodeRedirectURL(getRedirectContextPath() + targetURL));
    }


    /**
     * A command is valid only if it equals the name() of an allowed enum constant. A null command
     * or an empty allowed array gives false.
     */
    private boolean validCommand(String outletCommand, OutletGroupCommand[] allowedCommands)
    {
        for ( OutletGroupCommand Cmd : allowedCommands )
        {
            if ( Cmd.name().equals(outletCommand) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    protected void doPost(
        HttpServletRequest request,
        HttpServletResponse response,
        Hashtable envSettings,
        LocaleData localeData)
                throws ServletException, IOException
    {
        // Only the two form paths accept POST, and both are handled by doGet. A POST to
        // /manualshutdown or any other path gets 501.
        if ( request.getServletPath().endsWith("/setoutletcmd")
             || request.getServletPath().endsWith("/outletcmd") )
        {
            // the doGet handles both of the forms
            doGet(request, response, envSettings, localeData);
        }
        else
        {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }

}
