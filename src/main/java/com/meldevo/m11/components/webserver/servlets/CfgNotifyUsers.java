package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.DisplayEventDetailsPage;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import com.meldevo.m11.ds.services.messageBroadcastGroup.UnRegisterAllRecipientsForNotification;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;

/**
 * <p>
 * CfgNotifyUsers is servlet for servicing the user notification POST request.
 * </p>
 */
public class CfgNotifyUsers extends M11Servlet
{
    private static final long serialVersionUID  = -4407685901418740020L;

    private static final String kSelectedEvent        = "Event";

    /**
     * <p>
     * Initializes the servlet.
     * </p>
     *
     * @param services access to the services
     */
    public CfgNotifyUsers(ServiceManager services)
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
            if (setNotification(context))
            {
                // Description: Post is successful so redirect focus to Configure
                // the event screen
                context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/selectevents"));
            }
            else
            {
                // A new form token is issued before the details page is shown again, so the user
                // can resubmit it.
                setFormToken(context.getRequest());

                // Description: The updates to the page were invalid.
                DisplayEventDetailsPage page = new DisplayEventDetailsPage(services);
                context.writeHTML(page);
            }
        }
    }

    /**
     * <p>
     * Removes the existing recipients of the event and, if event notification is enabled, registers the new recipient.
     * </p>
     *
     * @param  context              The context with the post
     * @return                      'true' to redirect back to the list page, 'false' to redisplay the details page
     */
    private boolean setNotification(PageContext context)
    {
        // Cancel leaves the recipients as they are and returns to the event list.
        if (context.getPostQueryValue("cancel") != null)
            return true;

        boolean ret = true;

        IFlexEventDescriptor lv_event_descriptor = null;
        String selectedEvent;

        String notifyDelayStr;
        int notifyDelay = 0;

        String notifyReceiptStr;
        int notifyReceipt = 0;

        selectedEvent = context.getPostQueryValue(kSelectedEvent);

        if (selectedEvent != null)
        {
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
                        break;
                    }
                }
            }
        }
        // When the selected event is not found nothing is changed and true is returned, so the
        // user is redirected.
        if (lv_event_descriptor != null)
        {
            String notify = context.getPostQueryValue("Enable");
            notifyDelayStr = context.getPostQueryValue("Delay");
            String notifyPagerEmail = context.getPostQueryValue("Notify");
            String mobileIp = context.getPostQueryValue("User");
            notifyReceiptStr = context.getPostQueryValue("Interval");

            try
            {
                // Delay is in seconds and limited to 0..7200 (60*60*2); a negative, too large or
                // non-numeric value becomes 0 rather than being rejected.
                notifyDelay = Integer.valueOf(notifyDelayStr);
                if (notifyDelay < 0)
                    notifyDelay = 0; //guard against user entering negative delay
                else if (notifyDelay > 60*60*2)
                    notifyDelay = 0;

            } catch (NumberFormatException e)
            {
                notifyDelay = 0;
            }

            try
            {
                // The repeat interval follows the same rule as the delay: outside 0..7200 or not a
                // number gives 0.
                notifyReceipt = Integer.valueOf(notifyReceiptStr);
                if (notifyReceipt < 0)
                    notifyReceipt = 0; //guard against user entering negative interval
                else if (notifyReceipt > 60*60*2)
                    notifyReceipt = 0;

            } catch (NumberFormatException e)
            {
                notifyReceipt = 0;
            }

            // then we need to remove the existing recipients
            ret = ret && context.set(UnRegisterAllRecipientsForNotification.kOid, lv_event_descriptor.getObjectId());

            // Existing recipients are always removed first, so leaving Enable unchecked simply
            // clears notification for the event.
            if (notify != null && notify.equals("on"))
            {
                // The user has entered information so enable Notification
                String oid = AllRecipients.kOid.toString();
                Recipient recipient = null;
                // "NotifyAll" registers the all-recipients object id as the recipient; otherwise
                // the "User" field value is used and may be null.
                if (notifyPagerEmail!=null && notifyPagerEmail.equals("NotifyAll"))
                {
                    recipient = new Recipient(oid, lv_event_descriptor.getObjectId(), notifyDelay, notifyReceipt);
                }
                else
                {
                    recipient = new Recipient(mobileIp, lv_event_descriptor.getObjectId(), notifyDelay, notifyReceipt);
                }

                // drop the recipient in the RegisterRecipientForNotification oid -in order to add the recipient
                ret = ret && context.set(RegisterRecipientForNotification.kOid, recipient);
            }

        }

        return (ret);
    }
}
