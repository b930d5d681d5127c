/*
 * Registers or unregisters a command file that runs for a selected flex event, taking its input
 * from the event details form. doPost checks the form token and calls setRunCommandFile, then
 * either redirects to /selectevents or re-renders the details page with the message left in
 * errString. setRunCommandFile finds the descriptor whose HTML id matches the posted Event value
 * and picks the object id to register under. It then sets a registration or unregistration
 * CommandFile. For events with a parameter, it also stores the posted threshold, and a failure
 * there turns the whole result into a failure.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.omaha.flexeventdescriptors.RunTimeRemainingDescriptor;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.DisplayEventDetailsPage;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.services.commandExecution.CommandExecution;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.IFlexParamEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * CfgRunCommandFile is servlet for servicing the run command file POST request.
 * </p>
 */

public class CfgRunCommandFile extends M11Servlet
{

    private static final long serialVersionUID      = 3889008453396887426L;
    private static final Logger logger              = LogManager.getLogger(CfgRunCommandFile.class);

    private static final String kSelectedEvent      = "Event";
    /**
     * Carries the error message from setRunCommandFile to doPost for the redisplayed page. It is a
     * field on the servlet instance, and null means the page gets no specific message.
     */
    private String errString                        = null;

    /**
     * <p>
     * Initializes the servlet.
     * </p>
     * @param services access to the services
     */
    public CfgRunCommandFile(ServiceManager services)
    {
        super(services);
    }

    /**
     * <p>
     * Process POST from the user.
     * </p>
     * @param context Page context
     * @exception javax.servlet.ServletException
     * @exception java.io.IOException
     */
    @Override
    protected void doPost(PageContext context) throws ServletException, IOException
    {
        // When the token check fails, this method writes nothing.
        if (verifyFormToken(context))
        {
            if (setRunCommandFile(context))
            {
                // Description: Post is successful so redirect focus to Configure
                // the event screen
                context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/selectevents"));
            }
            else
            {
                // A new token is set before the details page is drawn again, so the form can be
                // posted once more.
                setFormToken(context.getRequest());

                // Description: The updates to the page were invalid.
                DisplayEventDetailsPage page = new DisplayEventDetailsPage(errString, services);
                context.writeHTML(page);
            }
        }
    }

    /**
     * <p>
     * If the command file is enabled, register it for the event.  Otherwise, unregister it.
     * </p>
     * @param  context              The context with the post
     * @return                      'true' to redirect back to the list page, 'false' to redisplay the details page
     */
    protected boolean setRunCommandFile(PageContext context)
    {
        String enableCmdFile          = null;

        String cmdFilePath            = null;
        String paramValueStr          = null;
        String delayValueStr          = null;

        // delay stays 0 unless a valid Delay is posted; interval is never changed, so every
        // CommandFile built here has interval 0.
        int delay                     = 0;
        int interval                  = 0;


        // Cancel counts as success, so the user is redirected without any change.
        if (context.getPostQueryValue("cancel") != null)
            return (true);

        // ret starts false, so a missing event, a blank path or a rejected path all end with the
        // details page shown again.
        boolean ret = false;

        // Cleared for each non-cancel post, so a message from an earlier post is not shown again.
        errString = null;
        String selectedEvent;

        selectedEvent = context.getPostQueryValue(kSelectedEvent);

        IFlexEventDescriptor lv_event_descriptor = null;

        // A linear search of the list stored under Omaha.FlexEventList for the first descriptor
        // whose HTML id equals the posted Event. No Event, no list or no match leaves the
        // descriptor null, and the method returns false.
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
        if (lv_event_descriptor != null)
        {
            ObjectId runCommandObjectId;
            runCommandObjectId = lv_event_descriptor.getObjectId();
            // The run time remaining event registers its command file under the
            // RunTimeRemainingCmdFile id; every other event uses its own object id.
            if (runCommandObjectId.equals(RuntimeVerifierEvents.RunTimeRemaining.getObjectId()))
                runCommandObjectId = RuntimeVerifierEvents.RunTimeRemainingCmdFile.getObjectId();
            enableCmdFile = context.getPostQueryValue("Enable");

            // Any Enable value counts as enabled, not only "on"; when it is absent, the command
            // file is unregistered.
            if (enableCmdFile != null)
            {
                delayValueStr = context.getPostQueryValue("Delay");
                cmdFilePath=context.getPostQueryValue("cmdFilePath");

                // a blank command file path leaves ret false so the entry page is displayed again
                if (StringUtils.isNotBlank(cmdFilePath))
                {
                    // Delay is clamped to 0 when it is out of range or not a number. For example,
                    // "-5" gives 0 and "200000" (above 60*60*24*2 = 172800) gives 0, while "300"
                    // stays 300. An absent Delay also leaves 0.
                    if (delayValueStr != null)
                    {
                        try
                        {
                            delay = Integer.valueOf(delayValueStr);
                            if (delay < 0)
                                delay = 0; //guard against user entering negative delay
                            else if (delay > 60*60*24*2)
                                delay = 0;

                        }
                        catch (NumberFormatException e)
                        {
                            delay = 0;
                        }
                    }
                    // If the stored setting cannot be converted to a boolean, the error is logged
                    // and the value stays false.
                    Boolean     shutdownCmdFileEnable            = false;
                    try
                    {
                        shutdownCmdFileEnable = services.getConfigurationManager().getBoolean("Shutdown", "shutdownCommandFileEnabled");
                    }
                    catch (ConversionException e)
                    {
                        logger.error(e);
                    }

                    // If UserFilePathValidator rejects the path, ret is left false and nothing is
                    // registered.
                    if (!new UserFilePathValidator().isValid(cmdFilePath, true))
                    {
                        ret = false;
                    }
                    else
                    {
                        // ret follows the result of this set; the CommandFile carries the path,
                        // the chosen event id, the delay and interval 0.
                        ret = context.set(CommandExecution.RegisterCommandToExecute.getObjectId(), new CommandFile(cmdFilePath, runCommandObjectId, delay, interval));

                        if (shutdownCmdFileEnable)
                        {
                            services.getConfigurationManager().setProperty("Shutdown","shutdownCommandFileEnabled", shutdownCmdFileEnable );
                        }
                    }
                }

            }
            else
            {
                // Unregistering identifies the entry by its event id, with a null path and delay
                // 0.
                ret = context.set(CommandExecution.UnRegisterCommandToExecute.getObjectId(), new CommandFile(null, runCommandObjectId, delay, interval));
            }

            if (ret)
            {
                logger.info("Set run command file for: " + runCommandObjectId.toString());
            }
            else
            {
                logger.info("Cannot set run command file for: " + runCommandObjectId.toString());
            }

            // This runs even when registration failed, so the threshold parameter is still stored.
            // If storing it fails, ret becomes false and errString holds the localized
            // Event.InvalidParam text, or "InvalidParam" when no resource bundle is found.
            if ( lv_event_descriptor instanceof IFlexParamEventDescriptor )
            {
                IFlexParamEventDescriptor param_descriptor = (IFlexParamEventDescriptor) lv_event_descriptor ;

                paramValueStr = context.getPostQueryValue("paramValue");

                ObjectId paramOID = param_descriptor.getParamObjectId();
                if (lv_event_descriptor instanceof RunTimeRemainingDescriptor )
                {
                    // There is a separate object id for the threshold param for the
                    // command file
                    RunTimeRemainingDescriptor RTRemainDesc = (RunTimeRemainingDescriptor) lv_event_descriptor;
                    paramOID = RTRemainDesc.getCmdFileThresholdParamObjectId();
                }
                // When the command file is disabled for the run time remaining event, its
                // threshold is set to "0" in place of the posted value. The test uses the
                // descriptor's own id, not the remapped one.
                if (enableCmdFile == null && lv_event_descriptor.getObjectId().equals(RuntimeVerifierEvents.RunTimeRemaining.getObjectId()) )
                    paramValueStr = "0";

                if (!context.set(paramOID, paramValueStr ))
                {
                    ret = false;
                    ResourceBundleWrapper res = Utils.getWebServerResourceBundle(context.getLocale());
                    errString = "InvalidParam";
                    if ( res != null )
                        errString = Utils.getResourceString( res, "Event.InvalidParam");
                }
            }
        }
        return (ret);
    }

}
