package com.meldevo.m11.components.WebServer.servlets;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaStdPages;
import com.meldevo.m11.components.webserver.pages.actions.Action;
import com.meldevo.m11.components.webserver.pages.actions.LogEventAction;
import com.meldevo.m11.components.webserver.pages.actions.NotifyUsersAction;
import com.meldevo.m11.components.webserver.pages.actions.RunCommandFileAction;
import com.meldevo.m11.components.webserver.pages.actions.ShutdownAction;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;

/**
 * This servlet displays the details page (action) for the event and
 * action named in the request.<p>
 *
 * If the event has a name formatter attached, the formatted name is
 * made available to the page as "EventName".
 */
public class DisplayEventDetails extends M11Servlet {	

    private String theBadActionMsg = "The action specified is not supported.";
    private String theBadParameterMsg = "Unrecognized parameters.";

    /**
     * @see M11Servlet#init()
     */
    protected void init(PageContext p) throws ServletException {
    }

    /**
     * Handles GET requests
     */
    protected void doGet(PageContext p) throws ServletException,
    IOException {

        String id = p.getPostQueryValue("OID");
        String action = p.getPostQueryValue("Action");

        /*
         * Go looking for the event descriptor requested
         */
        IFlexEventDescriptor ed = null;
        Hashtable h = (Hashtable) p.get(FlexEventList.kOid);

        if(h != null) {
            for(Enumeration en = h.elements(); en.hasMoreElements();) {
                ed = (IFlexEventDescriptor) en.nextElement();
                if(ed != null) {
                    String tmpID = ed.getObjectId().toString();
                    if(id != null && id.equals(tmpID)) {
                        break;
                    } else {
                        ed = null;
                    }
                }
            }
        }

        if(ed != null && id != null && action != null) {

            /*
             * Get the name of this event, if it has a name formatter
             */
            String nameString = null;
            try {
                nameString = (ed.getNameFormatter()).format(ed, p.getLocale());
                p.setValue("EventName", nameString);
            } catch(Exception e) {
                // No Name formatter to deal with
            }

            /*
             * Setup the present action details...
             */
            Action newAction = null;

            if(action.equals("Log")) {
                newAction = new LogEventAction();
            } else if(action.equals("NotifyUsers")) {
                newAction = new NotifyUsersAction();
            } else if(action.equals("RunCommandFile")) {
                newAction = new RunCommandFileAction();
            } else if(action.equals("Shutdown")) {
                newAction = new ShutdownAction();
            }

            if(newAction != null) {
                newAction.setEvent(ed);
                newAction.refresh(p);
                p.writeHTML(newAction);
            } else {
                p.writeHTML(OmahaStdPages.getProblemReport(p, theBadActionMsg, ServiceManager.getInstance()));
            }
        } else {
            p.writeHTML(OmahaStdPages.getProblemReport(p, theBadParameterMsg, ServiceManager.getInstance()));
        }
    }

    /**
     * Handles POST requests
     */
    protected void doPost(PageContext p) throws ServletException, IOException {

        /*
         * POSTing to this servlet is not allowed - return a message saying so.
         */

        p.writeHTML(OmahaStdPages.getProblemReport(p, "POSTing to this page is not supported.", ServiceManager.getInstance()));
    }
}
