package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaStdPages;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * CfgLogEvent is servlet for servicing the event logging POST request.
 * </p>
 */
public class CfgLogEvent extends M11Servlet
{
    private static final long serialVersionUID      = 1101716723613119965L;
    private static final Logger logger              = LogManager.getLogger(CfgLogEvent.class);

    private static final String kSelectedEvent      = "Event";

    /**
     * <p>
     * Initializes the servlet.
     * </p>
     *
     * @param services access to the services
     */
    public CfgLogEvent(ServiceManager services)
    {
        super(services);
    }

    /**
     * <p>
     * {@inheritDoc}
     * </p>
     * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
     */
    @Override
    protected void doGet(PageContext context) throws ServletException, IOException
    {
        // Not used
    }

    /**
     * <p>
     * Process POST from the user.
     * </p>
     *
     * @param context Page context
     * @exception javax.servlet.ServletException
     * @exception java.io.IOException
     */
    @Override
    protected void doPost(PageContext context) throws ServletException, IOException
    {
        if (verifyFormToken(context))
        {
            if (setLogEvent(context))
            {
                // Description: Post is successful so redirect focus to Configure
                // the event screen
                context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/selectevents"));
            }
            else
                context.writeHTML(OmahaStdPages.getProblemReport(context, "Cannot set logging", services));
        }
    }

    /**
     * <p>
     * Set the event to be logged.
     * </p>
     *
     * @param  context              The context with the post
     * @return                      'true' to redirect back to the list page, 'false' to show a problem report
     */
    private boolean setLogEvent(PageContext context)
    {
        // Returns true for cancel or for a successful register/unregister, and false when the
        // matching set call fails or the event is not found.
        boolean ret = true;
        VariableBinding vb = new VariableBinding();
        int numEvent = 0;


        // Cancel skips all changes and still returns true, so the user goes back to the event
        // list.
        if (context.getPostQueryValue("cancel") != null)
        {
            return (true);
        }

        String selectedEvent;
        selectedEvent = context.getPostQueryValue(kSelectedEvent);
        IFlexEventDescriptor lv_event_descriptor = null;

        if (selectedEvent != null)
        {
            // The event is looked up by its HTML id in the event list held by the context; an
            // unknown id leaves the descriptor null.
            Vector<IFlexEventDescriptor> ioEventsList = (Vector<IFlexEventDescriptor>)context.get( Omaha.FlexEventList.getObjectId() );
            if ( ioEventsList != null )
            {
                Iterator<IFlexEventDescriptor> itr = ioEventsList.iterator();
                while (itr.hasNext())
                {
                    IFlexEventDescriptor events = itr.next();
                    if ( events.getHTMLId().equals(selectedEvent))
                    {
                        lv_event_descriptor = events;
                        logger.info("Got the event_descriptor");
                        break;
                    }
                }
            }
        }
        // With no matching event the binding keeps no object id, and the register or unregister
        // below is still attempted with it.
        if (lv_event_descriptor != null)
        {
            vb.setObjectId(lv_event_descriptor.getObjectId());
            numEvent = 0;
            vb.setValue(numEvent);
        }

        String enable = context.getPostQueryValue("Enable");
        // Only the exact value "on" enables logging; any other value or a missing field
        // unregisters the event.
        ret = (enable != null && enable.equals("on"));
        if (ret)
        {
            // enabled so set the events accordingly
            ret = context.set(EventLoggingGroup.RegisterEventToLog.getObjectId(), vb);
            if (!ret)
            {
                // Reading the object id here assumes the binding was given one above.
                String lv_err_str = "Cannot register the oid: " + vb.getObjectId().toString();
                logger.info(lv_err_str);
            }
        }
        else
        {
            // disabled so unregister the event
            ret = context.set(EventLoggingGroup.UnRegisterEventToLog.getObjectId(), vb);
            if (!ret)
            {
                String lv_err_str = "Cannot UN-register the oid: " + vb.getObjectId().toString();
                logger.info(lv_err_str);
            }
        }

        return (ret);
    }
}
