package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.DisplayEventDetailsPage;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.EventLists;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.IFlexParamEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * <p>
 * CfgShutdown is servlet for servicing the shutdown configuration POST request.
 * </p>
 */

public class CfgShutdown extends M11Servlet
{
    private static final long serialVersionUID      = 6598001972504292462L;

    private static final String kSelectedEvent      = "Event";
    private static final String kShutdownHeaderId   = "Event.ShutdownHeader";

    /**
     * <p>
     * Initializes the servlet.
     * </p>
     * @param services access to the services.
     */
    public CfgShutdown(ServiceManager services)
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
     * Enable or disable shutdown for the selected event.
     * </p>
     * @param context Page context
     * @exception javax.servlet.ServletException
     * @exception java.io.IOException
     */
    @Override
    protected void doPost(PageContext context) throws ServletException, IOException
    {
        if (verifyFormToken(context))
        {
            String error = setShutdown(context);

            if (error == null)
            {
                // Description: Post is successful so redirect focus to Configure
                // the event screen
                context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/selectevents"));
            }
            else
            {
                // A new token is issued so the redisplayed page can be submitted again.
                setFormToken(context.getRequest());

                // Description: The updates to the page were invalid.
                DisplayEventDetailsPage page = new DisplayEventDetailsPage(error, services);
                context.writeHTML(page);
            }
        }
    }

    /**
     * <p>
     * If shutdown is enabled, set the event to shutdown.  Otherwise, turn shutdown off.
     * </p>
     * @param  context              The context with the post
     * @return                      null if the shutdown is set, otherwise the error message to redisplay the page with
     */
    private String setShutdown(PageContext context)
    {
        // Cancel returns no error, which redirects back to the list without changes.
        if (context.getPostQueryValue("cancel") != null)
            return null;

        String shutdownDelayStr       = null;
        String enableShutdownStr      = null;

        VariableBinding vb            = new VariableBinding();
        int shutValue                 = 0;

        String lvError                = null;
        IFlexEventDescriptor lv_event_descriptor = null;

        String selectedEvent = context.getPostQueryValue(kSelectedEvent);

        if (selectedEvent != null)
        {
            Vector<IFlexEventDescriptor> ioEventsList = (Vector<IFlexEventDescriptor>)context.get( Omaha.FlexEventList.getObjectId() );
            if ( ioEventsList != null )
            {
                Iterator<IFlexEventDescriptor> itr = ioEventsList.iterator();
                while (itr.hasNext() )
                {
                    IFlexEventDescriptor events = itr.next();
                    if ( events.getHTMLId().equals(selectedEvent))
                    {
                        lv_event_descriptor = events;
                        break;
                    }
                }
            }
        }
        if (lv_event_descriptor != null)
        {
            // Delay is in seconds. A missing, negative or over-two-day (172800) value falls back
            // to the event's default; non-numeric text also ends up at the default through the
            // catch below.
            shutdownDelayStr = context.getPostQueryValue("Delay");
            enableShutdownStr = context.getPostQueryValue("Enable");
            vb.setObjectId(lv_event_descriptor.getObjectId());
            String eventName = EventLists.getEventNameForObjectId(lv_event_descriptor.getObjectId());

            int delayValue = 0;
            try
            {
                if (shutdownDelayStr != null)
                    delayValue = Integer.valueOf(shutdownDelayStr);
                else
                    shutdownDelayStr = String.valueOf(EventLists.getDefaultShutdownDelay(eventName));

                if (delayValue < 0)
                    shutdownDelayStr = String.valueOf(EventLists.getDefaultShutdownDelay(eventName)); //guard against user entering negative delay
                else if (delayValue > 60*60*24*2) //max 2 days
                    shutdownDelayStr = String.valueOf(EventLists.getDefaultShutdownDelay(eventName));

                // For in-range input this converts the same string again; for example "30" gives
                // 30, and "-5" gives the default.
                shutValue = Integer.valueOf(shutdownDelayStr);
            } catch (NumberFormatException e)
            {
                shutValue = EventLists.getDefaultShutdownDelay(eventName);
            }
            vb.setValue(shutValue);
            // If there is a param to this event, set the param
            if ( lv_event_descriptor instanceof IFlexParamEventDescriptor )
            {
                IFlexParamEventDescriptor param_descriptor = (IFlexParamEventDescriptor) lv_event_descriptor;
                String paramValue = context.getPostQueryValue("paramValue");
                // A parameter failure is recorded, but the trigger is still added or removed
                // below; a trigger failure then replaces this message.
                if (!context.set(param_descriptor.getParamObjectId(), paramValue) )
                {
                    ResourceBundleWrapper res = Utils.getWebServerResourceBundle(context.getLocale());
                    lvError = "InvalidParam";
                    if ( res != null )
                        lvError = Utils.getResourceString( res, "Event.InvalidParam");
                }

            }
        }


        // Only "on" adds the trigger; anything else removes it. With no matching event the binding
        // has no object id and no value.
        if (enableShutdownStr != null && enableShutdownStr.equals("on"))
        {
            // do shutdown:
            if (!context.set(ShutdownGroup.AddShutdownTrigger.getObjectId(), vb) )
            {
                ResourceBundleWrapper res = Utils.getWebServerResourceBundle(context.getLocale());
                lvError = "AddTriggerFail";
                if ( res != null )
                    lvError = Utils.getResourceString( res, "Event.AddTriggerFail");
            }
        }
        else
        {
            // remove the shutdown trigger
            if (!context.set(ShutdownGroup.RemoveShutdownTrigger.getObjectId(), vb) )
            {
                ResourceBundleWrapper res = Utils.getWebServerResourceBundle(context.getLocale());
                lvError = "RemoveTriggerFail";
                if ( res != null )
                    lvError = Utils.getResourceString( res, "Event.removeTriggerFail");
            }
        }

        return lvError;
    }
}
