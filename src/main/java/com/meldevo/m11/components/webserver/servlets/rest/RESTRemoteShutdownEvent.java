package com.meldevo.m11.components.webserver.servlets.rest;

import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.ds.events.flexevents.RESTEvents;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.util.CountdownTimer;
import com.github.cliftonlabs.json_simple.Jsoner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * POST call, this class accepts a simple POST call that sets or clears a remote shutdown event.
 * Parameters:<p>
 *     active - Boolean ({@value ACTIVE_PARAM})
 *     <ul>
 *         <li>True - If no event is active for the group then a critical event is posted and the event is stored as active.
 *         <li>False - If there is an active event then the event is cleared, a resolved event is posted and the current thread sleeps for 300 milliseconds.
 *         Lastly the active event is cleared, so that if any future triggers are still applied, they can execute again in the future.
 *     </ul>
 * <p>
 *     source - String ({@value SOURCE_PARAM})<br>
 *     reason - String ({@value REASON_PARAM})<br>
 *     The source and reason fields are required and are passed, together with the caller's address, as parameters of the event log entry.<p>
 *     advancedGroup - Integer ({@value ADVANCED_GROUP_PARAM})<br>
 *     This ID field tells the M11 which advanced ups group the action applies to. It is required when advanced ups groups are configured.
 *     If this field is not set then the event operates on the default group. If the value does not correspond to a configured advanced ups group then "Invalid Advanced Group" is returned.
 */
public class RESTRemoteShutdownEvent extends RESTServlet {
    private static final String ADVANCED_GROUP_PARAM = "advancedGroup";
    private static final String REASON_PARAM = "reason";
    private static final String SOURCE_PARAM = "source";
    private static final String ACTIVE_PARAM = "active";

    private static final Logger logger = LogManager.getLogger(RESTRemoteShutdownEvent.class);

    /**
     * Shared by all instances and read through getActiveEventName; keyed by group index, with 0
     * for the default group, and holds the reason of the event currently set, or null once it has
     * been resolved.
     */
    private static Map<Integer, String> activeEvents = null;

    /**
     * Returns the stored reason for the group, or null when no event is set for it. The map exists
     * only after an instance has been constructed.
     */
    public static String getActiveEventName(int id){
       return activeEvents.get(id);
    }

    private String source;
    private String reason;
    private Boolean active;
    private Integer group;
    private String sourceAddress;
    private String groupName;


    public RESTRemoteShutdownEvent(ServiceManager services) {
        super(services);
        // Each new instance replaces the shared map, so any events marked active before
        // construction are no longer seen as set.
        activeEvents = new HashMap<>();
    }

    /**
     * Fills the per-request fields from the POST body. Because they are instance fields, doPost is
     * synchronized so that two requests cannot overwrite each other's values.
     */
    private void parseParameters(PageContext context) {
        sourceAddress = context.getRequest().getRemoteAddr();
        active = null;
        if(StringUtils.isNotEmpty(context.getPostQueryValue(ACTIVE_PARAM))){
            // Any value other than "true", ignoring case, parses to false. A missing or empty
            // value leaves active null, which validParams then rejects.
            active = Boolean.parseBoolean(StringUtils.trim(context.getPostQueryValue(ACTIVE_PARAM)));
        }
        // Source and reason are HTML-escaped before they are passed to the event log formatter.
        // For example, "<b>" is stored as "&lt;b&gt;".
        source = StringEscapeUtils.escapeHtml4(StringUtils.trim(context.getPostQueryValue(SOURCE_PARAM)));
        reason = StringEscapeUtils.escapeHtml4(StringUtils.trim(context.getPostQueryValue(REASON_PARAM)));
        group = null;
        if(StringUtils.isNotEmpty(context.getPostQueryValue(ADVANCED_GROUP_PARAM))){
            try{
               // A group that is not a number is treated the same as one that was never given. It
               // is rejected only when advanced groups are configured.
               group = Integer.parseInt(StringUtils.trim(context.getPostQueryValue(ADVANCED_GROUP_PARAM)));
            } catch(NumberFormatException ignore){
                group = null;
            }
        }
    }

    /**
     * Source, reason and active are always required. The group is required only when at least one
     * advanced group exists, which the caller detects by the presence of group 0.
     */
    private boolean validParams(boolean advGroupEnabled) {
        //Make sure that the fields exist and are valid
        boolean validParams = source != null && reason != null && active != null;
        if(advGroupEnabled){
            validParams = validParams && group != null;
        }

        return validParams;
    }

    @Override
    protected synchronized void doPost(PageContext context) throws ServletException, IOException {
        logger.debug("doPost");
        final String error = "error";
        String result = error;

        context.getResponse().setContentType(RESTServlet.APPLICATION_JSON);

        try {
            //Parse the params into their containers. If the parameters are malformed then returns an error
            parseParameters(context);
            ConfigurationManager configService = ServiceManager.getInstance().getConfigurationManager();
            // Group 0 having a setup_name is taken to mean that advanced groups are configured.
            if (validParams(configService.containsKey("advanced_ups_setup_0", "setup_name"))) {
                groupName = null;
                if(group != null) {
                    // A group number with no setup_name in the configuration is rejected before
                    // any event state changes.
                    groupName = configService.getString("advanced_ups_setup_" + group, "setup_name");
                    if(groupName == null) {
                        result = "Invalid Advanced Group";
                        String response = Jsoner.serialize(result);
                        context.getOutputWriter().print(response);
                        return;
                    }
                }
                Object[] logFormatter = new Object[]{sourceAddress, reason, source};
                // Requests without a group share slot 0 with advanced group 0, so both report the
                // same active state.
                Integer groupIndex = (group != null)?group:0;
                //Set the event as expected
                if (active) {
                    // A second set request for the same group posts nothing and only reports
                    // "Already Set".
                    if (activeEvents.get(groupIndex) == null) {
                        logger.debug("send the critical event");
                        Event remoteShutdownEvent = null;
                        // The group is marked active before the event is posted.
                        activeEvents.put(groupIndex, reason);

                        if(group == null){
                            remoteShutdownEvent = new Event(RESTEvents.RemoteShutdownEvent.getObjectId(), true, new RESTFormatter("REST.RemoteShutdownEvent", logFormatter));
                        } else {
                            remoteShutdownEvent = new AdvancedGroupEvent(RESTEvents.RemoteShutdownEvent.getObjectId(), true, new RESTFormatter("REST.RemoteShutdownEvent", logFormatter), group, groupName);
                        }

                        // The event and the returned result use the same formatter arguments in
                        // the order address, reason, source.
                        RESTServlet.getEventProducer().postEvent(remoteShutdownEvent);
                        result = "Event set";
                    } else {
                        result = "Already Set";
                    }
                    //Since the event is already set, we can simply reset the event with the cleared event log
                } else if (activeEvents.get(groupIndex) != null) {
                    Event remoteShutdownEvent = null;
                    Event remoteShutdownResolvedEvent = null;

                    if(group == null){
                        // The original event is posted again with the flag false to clear it, and
                        // then a separate resolved event is posted.
                        remoteShutdownEvent = new Event(RESTEvents.RemoteShutdownEvent.getObjectId(), false, new RESTFormatter("REST.RemoteShutdownEvent", logFormatter));
                    } else {
                        remoteShutdownEvent = new AdvancedGroupEvent(RESTEvents.RemoteShutdownEvent.getObjectId(), false, new RESTFormatter("REST.RemoteShutdownEvent", logFormatter), group, groupName);
                    }
                    RESTServlet.getEventProducer().postEvent(remoteShutdownEvent);

                    if(group == null){
                        remoteShutdownResolvedEvent = new Event(RESTEvents.RemoteShutdownEventResolved.getObjectId(), true, new RESTFormatter("REST.RemoteShutdownEventResolved", logFormatter));
                    } else {
                        remoteShutdownResolvedEvent = new AdvancedGroupEvent(RESTEvents.RemoteShutdownEventResolved.getObjectId(), true, new RESTFormatter("REST.RemoteShutdownEventResolved", logFormatter), group, groupName);
                    }
                    RESTServlet.getEventProducer().postEvent(remoteShutdownResolvedEvent);

                    //Short pause after posting the events before the active event is cleared
                    new CountdownTimer(300, TimeUnit.MILLISECONDS).sleep();
                    // The key is kept with a null value rather than removed. Both look the same to
                    // get(), so a later set request for this group is accepted again.
                    activeEvents.put(groupIndex, null);
                    result = "Event Resolved";
                } else {
                    //Inform the user that there was no active event to clear.
                    result = "No Active Event";
                }
            } else {
                result = "Invalid Parameters";
            }
        } catch (ConversionException format) {
            result = "Invalid Parameters";
        }

        // Every outcome is returned as a single JSON string, for example "Event set" or "Invalid
        // Parameters", with an HTTP 200 status.
        String response = Jsoner.serialize(result);
        context.getOutputWriter().print(response);
    }
}
