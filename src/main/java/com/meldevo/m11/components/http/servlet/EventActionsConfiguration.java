/*
 * Serves the event-actions configuration page and saves the changes posted from it. A GET builds
 * one EventAction per listed flex event, walking categories in sorted order and events in
 * listOfEventActions order, then forwards them to a JSP. A POST walks the same events in the same
 * way, reads each event's checkbox fields and sorts the logging, email and shutdown choices into
 * register and unregister vectors. Each non-empty vector goes out in a single set call, command
 * files are registered one event at a time, and the OS shutdown delay is updated before the page
 * is redirected back. Every read and write goes through the static dataSource, so SetDataSource
 * must run before any request reaches get or set.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.EventAction;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.ds.actions.flexActions.ExecuteCommandFile;
import com.meldevo.m11.ds.actions.flexActions.Log;
import com.meldevo.m11.ds.actions.flexActions.SMTPMail;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.host.directory.CurrentDirectory;
import com.meldevo.m11.ds.services.SMTPMailer.BulkRegisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.BulkUnregisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;
import com.meldevo.m11.ds.services.eventLoggingGroup.BulkRegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.BulkUnregisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;
import com.meldevo.m11.ds.services.picard.CommandFileList;
import com.meldevo.m11.ds.services.picard.FlexEventList;
import com.meldevo.m11.ds.services.picard.ICategoryDescriptor;
import com.meldevo.m11.ds.services.picard.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.BulkAddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.BulkRemoveShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A configuration servlet for Event Actions configuration, URL extensions
 * ending in<br>
 * '/eventactionscfg' are served by this servlet.
 */
public class EventActionsConfiguration extends PCBEServlet {
    private static final long serialVersionUID = 7952973269825693786L;
    private static Logger logger = LogManager.getLogger(EventActionsConfiguration.class);

    // Tags used in the web page
    private static final String FORM_NAME = "eventActionsConfiguration";
    /**
     * Request attribute names under which doGet hands data to the JSP; the JSP must read them
     * under the same names.
     */
    private static final String ATTR_EVENT_ACTIONS_LIST = "eventActionsList";
    private static final String ATTR_CMD_FILES_MAP = "cmdFilesListMap";
    private static final String ATTR_CMDFILES_DIR = "cmdFilesDir";
    private static final String ATTR_CMDFILES_DIR_TOOLTIP = "cmdFilesDirTooltip";
    private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";
    private static final String ATTR_EVENT_LOGGING_CONFIGURED = "eventLoggingConfigured";
    private static final String ATTR_DATA_LOG_SETTINGS_URL = "logsettingsurl";

    /**
     * Its value is read in doGet and cast to Boolean, so the data source must return a Boolean for
     * this OID.
     */
    private static final ObjectId kEventLogEnableLoggingOid = EnableLogging.kOid;

    /**
     * Posted field names are PREFIX_VALUE, then one of the action prefixes below, then the event
     * OID string, e.g. "value_" + "email_" + oid gives "value_email_" followed by the OID.
     */
    private static final String PREFIX_VALUE = "value_";
    private static final String kLOGGING = "logging_";
    private static final String kEMAIL = "email_";
    private static final String kSHUTDOWN = "shutdown_";

    /**
     * Appended to the current directory to give the command file folder shown on the page.
     */
    private static final String CMDFILES_DIR = "cmdfiles";

    /**
     * Static, so every servlet instance shares it; it stays null until SetDataSource runs, and get
     * and set call it without checking, so an unset source raises a NullPointerException.
     */
    private static IDataSource dataSource = null;

    /**
     * OIDs of the flex events shown on the page, in display order within a
     * category
     */
    private static final String[] listOfEventActions = { ".3.5.1.5.6.3", ".3.5.1.5.1.1", ".3.5.1.5.3.3",
            ".3.5.1.5.4.1", ".3.5.1.5.3.4", ".3.5.1.5.4.5", ".3.5.1.5.2.1.2", ".3.5.1.5.6.2", ".3.5.1.5.3.18",
            ".3.5.1.5.4.7", ".3.5.1.5.3.16", ".3.5.1.5.3.1", ".3.5.1.5.5.12", ".3.5.1.5.5.13", ".3.5.1.5.1.9",
            ".3.5.1.5.4.3", ".3.5.1.5.4.4", ".3.5.1.5.3.10", ".3.5.4.1", ".3.5.4.2", ".3.5.4.3", ".3.5.4.4",
            ".3.5.1.5.15.2", ".3.5.2.2.8", ".3.5.1.5.13.15", ".3.5.1.5.4.2", ".3.5.1.5.4.6", ".3.5.1.5.4.8",
            ".3.5.1.4.3", ".3.5.1.5.2.2.1", ".3.5.1.5.2.2.2", ".3.5.1.5.2.2.3", ".3.5.1.5.6.1", ".3.5.1.5.6.10",
            ".3.5.2.2.10", ".3.5.2.2.9", ".3.5.1.5.6.9", ".3.5.1.5.3.17", ".3.5.1.4.1", ".3.5.1.4.4", ".3.5.1.4.5",
            ".3.5.1.5.2.1.1", ".3.5.1.5.2.1.3", ".3.5.1.5.3.2", ".3.5.1.5.1.2", ".3.5.1.5.4.9", ".3.5.1.5.4.10",
            ".3.5.1.5.5.10", ".3.5.1.5.5.11", ".3.5.1.5.5.9", ".3.5.1.5.3.11", ".3.5.1.5.15.3" };

    /**
     * Constructor.
     */
    public EventActionsConfiguration() {
        setHelpPageURL("/contexthelp?index.html#context/PCSS/PowerChute_EventConfig");
    }

    /**
     * Only paths ending in "/eventactionscfg" render the page; any other path mapped here gets 501
     * Not Implemented.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable parms,
            LocaleData localeData) throws ServletException, IOException {
        // The assert is checked only when assertions are enabled; otherwise a null model fails
        // with a NullPointerException on the next call.
        IUPSCapabilities upsCapabilities = DataModelRegistry
                .getDataModel(IUPSCapabilities.class);
        assert upsCapabilities != null;
        // add attr for simple signalling
        request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, upsCapabilities.isSimpleSignalling());

        // get returns null when the lookup fails, and unboxing null would then throw, so the page
        // needs this OID to hold a Boolean.
        Object object = get(kEventLogEnableLoggingOid);
        assert object != null;
        boolean eventLoggingConfigured = ((Boolean) object).booleanValue();

        String path = request.getServletPath();

        if (path.endsWith("/eventactionscfg")) {

            // handle Count.ly event reporting
            handleCountlyGET(request);

            // The form posts to "/seteventactionscfg", which is the only path doPost accepts.
            FormPage page = new FormPage(localeData, "PowerChute.Events", FORM_NAME,
                    FORM_NAME, "/eventactionscfg", "PowerChute.Events");
            page.setBanner(getBanner(request, localeData));
            page.setMenus(getMenus(localeData));
            page.setAction("/seteventactionscfg");

            // Filled in display order by determineEventActions; the JSP renders rows in this
            // order.
            List<EventAction> eventActionsList = new ArrayList<EventAction>();

            // May be null; getCategoryOrdering then returns null, the loop below is skipped and
            // the page shows an empty list.
            Hashtable<?, ?> flexEventDescriptors = getEvents();

            IFlexEventDescriptor flexEventDescriptor = null;

            // Directory shown to the user: current directory + separator + "cmdfiles".
            String cmdFilesDir = (String) get(CurrentDirectory.kOid) + File.separator
                    + CMDFILES_DIR;
            // getCanonicalPath resolves "." and ".." segments; if it throws, the error is logged
            // and the joined path is used as it stands.
            try {
                File dirFile = new File(cmdFilesDir);
                if (dirFile != null) {
                    cmdFilesDir = dirFile.getCanonicalPath();
                }
            } catch (Exception ex) {
                logger.error(ex);
            }

            // For Japanese locales only the tooltip replaces each backslash with the HTML entity
            // &#165; (the yen sign), e.g. "C:\app\cmdfiles" becomes "C:&#165;app&#165;cmdfiles";
            // the cmdFilesDir attribute keeps its backslashes.
            String cmdFilesDirTooltip = cmdFilesDir;
            if (localeData.getLocale().getLanguage().equals(Locale.JAPANESE.getLanguage())) {
                if (cmdFilesDir.contains("\\")) {
                    cmdFilesDirTooltip = cmdFilesDir.replace("\\", "&#165;");
                }
            }
            // Outer loop gives categories in sorted order; the inner loop gives each category's
            // events in listOfEventActions order, so rows come out grouped by category.
            Iterator<?> categoryOrderIterator = getCategoryOrdering(flexEventDescriptors);
            if (categoryOrderIterator != null) {
                while (categoryOrderIterator.hasNext()) {
                    ICategoryDescriptor descriptor = (ICategoryDescriptor) categoryOrderIterator.next();
                    descriptor.getName(localeData.getLocale());
                    Iterator<?> filteredEventIterator = filterEvents(descriptor, flexEventDescriptors);
                    while (filteredEventIterator.hasNext()) {
                        flexEventDescriptor = (IFlexEventDescriptor) filteredEventIterator.next();
                        determineEventActions(flexEventDescriptor, localeData, eventActionsList);
                    }
                }
            }

            // The JSP reads these attributes and also the command file map set below.
            request.setAttribute("localeData", localeData);
            request.setAttribute("page", page);
            request.setAttribute(ATTR_EVENT_ACTIONS_LIST, eventActionsList);
            request.setAttribute(ATTR_CMDFILES_DIR, cmdFilesDir);
            request.setAttribute(ATTR_CMDFILES_DIR_TOOLTIP, cmdFilesDirTooltip);
            request.setAttribute(ATTR_EVENT_LOGGING_CONFIGURED, Boolean.valueOf(eventLoggingConfigured));
            request.setAttribute(ATTR_DATA_LOG_SETTINGS_URL, "/logsettings");

            // Sorted map from file name to full path; it fills the command file drop-down and its
            // keys match each EventAction's list position.
            Map<?, ?> cmdFilesListMap = getAllCommandFiles();
            // The token set here on the page request is what verifyFormToken checks when the form
            // is posted; a failed check ends the POST with 401.
            setFormToken(request);
            request.setAttribute(ATTR_CMD_FILES_MAP, cmdFilesListMap);
            request.getRequestDispatcher("/jsp/eventactions.jsp").forward(request, response);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }

    /**
     * Saves the posted form. Events are walked exactly as in doGet, so only events that doGet can
     * show are processed; checkbox fields for any other OID are ignored.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable parms,
            LocaleData localeData) throws ServletException, IOException {
        String servletPath = request.getServletPath();
        if (servletPath.endsWith("/seteventactionscfg")) {
            // pre-process for security
            if (!verifyFormToken(request)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                return;
            }
            // Only a post carrying an "apply" parameter is handled; any other post to this path
            // throws ServletException.
            if (parms.containsKey("apply")) {
                // The model is needed for the shutdown delay update at the end; it is checked
                // before any change so that a missing model aborts the request with nothing
                // changed.
                IOSShutdown dataModel = DataModelRegistry.getDataModel(IOSShutdown.class);
                if (dataModel == null) {
                    throw new ServletException("Failed to retrieve data model from DataModelRegistry");
                }

                // multiple action orientated vectors
                Vector<Object> loggingActionRegister = new Vector<Object>();
                Vector<Object> loggingActionUnregister = new Vector<Object>();
                Vector<Object> emailActionRegister = new Vector<Object>();
                Vector<Object> emailActionUnregister = new Vector<Object>();
                Vector<Object> shutdownActionRegister = new Vector<Object>();
                Vector<Object> shutdownActionUnregister = new Vector<Object>();

                Hashtable<?, ?> flexEventDescriptors = getEvents();

                IFlexEventDescriptor flexEventDescriptor = null;

                String eventOidString = null;

                // Built once per post and used by processCommandFileAction to turn a posted file
                // name into a full path.
                Map<?, ?> cmdFilesListMap = getAllCommandFiles();
                System.currentTimeMillis();

                Iterator<?> categoryOrderIterator = getCategoryOrdering(flexEventDescriptors);
                if (categoryOrderIterator != null) {
                    while (categoryOrderIterator.hasNext()) {
                        ICategoryDescriptor descriptor = (ICategoryDescriptor) categoryOrderIterator.next();
                        Iterator<?> filteredEventIterator = filterEvents(descriptor, flexEventDescriptors);
                        while (filteredEventIterator.hasNext()) {
                            flexEventDescriptor = (IFlexEventDescriptor) filteredEventIterator.next();
                            // The OID string is the suffix of every form field for this event.
                            eventOidString = flexEventDescriptor.getObjectId().toString();
                            // logging action
                            Boolean processCheckBox = WebServerUtils.processCheckBox(parms, PREFIX_VALUE
                                    + kLOGGING + eventOidString);
                            if (processCheckBox != null) {
                                processLoggingAction(flexEventDescriptor, processCheckBox,
                                        loggingActionRegister, loggingActionUnregister);
                            }

                            processCheckBox = WebServerUtils.processCheckBox(parms, PREFIX_VALUE + kEMAIL
                                    + eventOidString);
                            if (processCheckBox != null) {
                                processEmailAction(flexEventDescriptor, processCheckBox,
                                        emailActionRegister, emailActionUnregister);
                            }

                            processCheckBox = WebServerUtils.processCheckBox(parms, PREFIX_VALUE + kSHUTDOWN
                                    + eventOidString);
                            if (processCheckBox != null) {
                                processShutdownAction(flexEventDescriptor, processCheckBox,
                                        shutdownActionRegister, shutdownActionUnregister);
                            }

                            // handle command file
                            String key = "new_value_cmdfile_checkbox_" + eventOidString;
                            String[] cmdFileValues = (String[]) parms.get(key);
                            if (cmdFileValues != null) {
                                processCommandFileAction(flexEventDescriptor, parms, eventOidString, cmdFilesListMap);
                            }
                        }
                    }
                }

                // The batches go out in a fixed order: logging unregister then register, email
                // unregister then register, shutdown remove then add. A failure is only logged;
                // later batches still run and the page still redirects.
                boolean success = false;
                String actionName = "";

                // Unregister event logging
                actionName = "Bulk Unregister For Logging";
                if (loggingActionUnregister.size() > 0) {
                    // Sends the whole vector of OID strings as the value of the bulk unregister
                    // OID.
                    success = set(BulkUnregisterEventToLog.kOid, loggingActionUnregister);
                    if (!success) {
                        logger.error("Failed to complete action '" + actionName + "'");
                    } else {
                        logger.debug("doPost(): Sucessfully completed action '" + actionName + "'");
                    }
                }
                // Register event logging
                actionName = "Bulk Register For Logging";
                if (loggingActionRegister.size() > 0) {
                    success = set(BulkRegisterEventToLog.kOid, loggingActionRegister);
                    if (!success) {
                        logger.error("Failed to complete action '" + actionName + "'");
                    } else {
                        logger.debug("doPost(): Sucessfully completed action '" + actionName + "'");
                    }

                }

                // Unregister Email
                actionName = "Bulk Unregister For Email";
                if (emailActionUnregister.size() > 0) {
                    success = set(BulkUnregisterForEvent.kOid, emailActionUnregister);
                    if (!success) {
                        logger.error("Failed to complete action '" + actionName + "'");
                    } else {
                        logger.debug("doPost(): Sucessfully completed action '" + actionName + "'");
                    }
                }

                // Register Email
                actionName = "Bulk Register For Email";
                if (emailActionRegister.size() > 0) {
                    success = set(BulkRegisterForEvent.kOid, emailActionRegister);
                    if (!success) {
                        logger.error("Failed to complete action '" + actionName + "'");
                    } else {
                        logger.debug("doPost(): Sucessfully completed action '" + actionName + "'");
                    }

                }

                // Unregister Shutdown
                actionName = "Bulk Unregister For Shutdown";
                if (shutdownActionUnregister.size() > 0) {
                    // Shutdown batches use the trigger add and remove OIDs rather than register
                    // and unregister ones.
                    success = set(BulkRemoveShutdownTrigger.kOid, shutdownActionUnregister);
                    if (!success) {
                        logger.error("Failed to complete action '" + actionName + "'");
                    } else {
                        logger.debug("doPost(): Sucessfully completed action '" + actionName + "'");
                    }
                }

                // Register Shutdown
                actionName = "Bulk Register For Shutdown";
                if (shutdownActionRegister.size() > 0) {
                    success = set(BulkAddShutdownTrigger.kOid, shutdownActionRegister);
                    if (!success) {
                        logger.error("Failed to complete action '" + actionName + "'");
                    } else {
                        logger.debug("doPost(): Sucessfully completed action '" + actionName + "'");
                    }
                }

                // Read after every registration above has been sent, so command files registered
                // in this post count toward the value.
                int oSShutdownDelay = dataModel.getLargestCommandFileDurationValue();
                // set the shutdown delay to the largest command file duration
                try {
                    dataModel.setOSShutdownDelay(oSShutdownDelay);
                } catch (DataModelException e) {
                    // A failure to set the delay is logged and the redirect still happens.
                    logger.info("unable to set OS Shutdown delay to: " + oSShutdownDelay);
                }

                handleCountlyPOST(request, "/eventactionscfg");
                // Redirecting after the post means a browser reload repeats the GET, not the form
                // submission.
                response.sendRedirect(response.encodeRedirectURL("/eventactionscfg"));
            } else {
                // Reached when the post has no "apply" parameter.
                String errorMessage = "EventActionsConfiguration dopost() method recieved request to handle request '/seteventactionscfg' but the action is not known.";
                logger.error(errorMessage);
                throw new ServletException(errorMessage);
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
    }

    /**
     * Static setter for the data source shared by every instance; it must run before the first
     * request.
     */
    public static void SetDataSource(IDataSource source) {
        logger.debug("SetDataSource: " + source);
        dataSource = source;
    }

    /* Helper methods */

    /**
     * Retrieve the table of flex event descriptors from the FlexEventList oid.
     * 
     * @return Hashtable of flex event descriptors, or null if not available
     */
    private Hashtable<?, ?> getEvents() {
        // Returns null when the value is missing or is not a Hashtable; callers treat null as "no
        // events".
        Hashtable<?, ?> flexEventDescriptors = null;
        Object object = get(FlexEventList.kOid);
        if (object instanceof Hashtable<?, ?>) {
            flexEventDescriptors = (Hashtable<?, ?>) object;
        }
        return flexEventDescriptors;
    }

    /**
     * Map of command file names to their full paths, from the command file
     * list and from the command files registered for events.
     */
    private Map<String, String> getAllCommandFiles() {
        // Builds a sorted map from file name (the text after the last separator) to full path,
        // e.g. a path ending in "/cmdfiles/a.bat" gives the key "a.bat". Entries from the command
        // file list are put first, and a later entry with the same name replaces an earlier one. A
        // file registered to an event is added only if its name is not already present, so two
        // paths with the same file name appear once.
        Hashtable<?, ?> eventCommandFilesList = (Hashtable<?, ?>) get(ListOfCommandObjects.kOid);
        assert eventCommandFilesList != null;

        Vector<?> cmdFilesList = (Vector<?>) get(CommandFileList.kOid);
        // A missing list is treated as empty, so only registered files appear.
        if (cmdFilesList == null) {
            cmdFilesList = new Vector<Object>();
        }

        String cmdFile = null;

        Map<String, String> results = new TreeMap<String, String>();

        for (Iterator<?> li = cmdFilesList.listIterator(); li.hasNext();) {
            cmdFile = (String) li.next();
            results.put(cmdFile.substring(cmdFile.lastIndexOf(File.separatorChar) + 1, cmdFile.length()), cmdFile);
        }

        for (Iterator<?> cmdFilesIter = eventCommandFilesList.values().iterator(); cmdFilesIter.hasNext();) {
            String pathname = null;
            // get path
            String path = ((CommandFile) ((Vector<?>) cmdFilesIter.next()).firstElement()).getPath();
            if (path != null) {
                // Made absolute so the stored value has the same form as the paths in doGet's
                // EventActions.
                pathname = new File(path).getAbsolutePath();
            }

            // put path and filename in map
            if (pathname != null) {
                cmdFile = pathname.substring(pathname.lastIndexOf(File.separatorChar) + 1, pathname.length());
                // do not add duplicates
                if (!results.containsKey(cmdFile)) {
                    results.put(cmdFile, pathname);
                }
            }
        }
        return results;
    }

    /**
     * Retrieve the category ordering from a table of FlexEventDescriptors for
     * displaying the FlexEvents
     * 
     * @param flexEventDescriptors
     *            table of FlexEvent Descriptors
     * @return Iterator of category descriptors ordered by category.
     */
    private Iterator<?> getCategoryOrdering(Hashtable<?, ?> flexEventDescriptors) {
        // Collects the category of every descriptor into a TreeMap keyed and valued by the
        // category. Equal categories collapse to one entry and values() iterates them in the
        // TreeMap's ordering, so ICategoryDescriptor must be comparable. A null table returns null
        // rather than an empty iterator.
        Iterator<?> categoryIterator = null;
        if (flexEventDescriptors != null) {
            SortedMap<ICategoryDescriptor, ICategoryDescriptor> categoryMap = new TreeMap<ICategoryDescriptor, ICategoryDescriptor>();
            ICategoryDescriptor categoryDescriptor = null;
            IFlexEventDescriptor flexEventDescriptor = null;
            Enumeration<?> flexEventDescriptorEnumeration = flexEventDescriptors.elements();
            while (flexEventDescriptorEnumeration.hasMoreElements()) {
                flexEventDescriptor = (IFlexEventDescriptor) flexEventDescriptorEnumeration.nextElement();
                categoryDescriptor = flexEventDescriptor.getCategory();
                categoryMap.put(categoryDescriptor, categoryDescriptor);
            }
            categoryIterator = categoryMap.values().iterator();
        }
        return categoryIterator;
    }

    /**
     * Descriptors of the listed events that belong to the given category, in
     * the order of listOfEventActions.
     */
    private Iterator<?> filterEvents(ICategoryDescriptor categoryDescriptor, Hashtable<?, ?> flexEventDescriptors) {
        // Picks, in listOfEventActions order, the descriptors whose category equals the given one.
        // The table is keyed by OID string, so an event missing from the array never appears, and
        // an array entry with no descriptor is skipped. The table must not be null; both callers
        // call this only after getCategoryOrdering returned a non-null iterator.
        IFlexEventDescriptor flexEventDescriptor = null;
        ArrayList<IFlexEventDescriptor> list = new ArrayList<IFlexEventDescriptor>();
        int size = listOfEventActions.length;
        for (int x = 0; x < size; x++) {
            flexEventDescriptor = (IFlexEventDescriptor) flexEventDescriptors.get(listOfEventActions[x]);
            if (flexEventDescriptor != null) {
                if (flexEventDescriptor.getCategory().equals(categoryDescriptor)) {
                    list.add(flexEventDescriptor);
                }
            }
        }

        return list.iterator();
    }

    /**
     * determines event actions available for an event and how these should be
     * presented
     * 
     * @param eventDescriptor
     * @param eventActionsList
     */
    private void determineEventActions(IFlexEventDescriptor eventDescriptor, LocaleData localeData,
            List<EventAction> eventActionsList) {
        // Builds one page row for an event: localized name, description and category, which
        // actions are allowed (checkbox shown) and which are active (checkbox ticked), plus
        // command file details.
        String description = null;

        // retrieve description from resources
        try {
            // If the name resource is missing, the OID string is shown as the name so the row
            // still appears.
            description = eventDescriptor.getName(localeData.getResourcesLocale());
        } catch (MissingResourceException mre) {
            logger.error("Missing FlexEvent Resource: " + eventDescriptor.getObjectId().toString());
            description = eventDescriptor.getObjectId().toString();
        }

        EventAction eventAction = new EventAction();
        eventAction.setEventOid(eventDescriptor.getObjectId().toString());
        eventAction.setEventName(description);
        eventAction.setEventDescription(eventDescriptor.getDescription(localeData.getResourcesLocale()));
        eventAction.setEventCategory(eventDescriptor.getCategory(localeData.getResourcesLocale()));
        eventAction.setEventCategoryDescriptor(eventDescriptor.getCategory());

        // these show when a checkbox is displayed or disabled for an event type
        eventAction.setLoggingAllowed(eventDescriptor.isFlexEventActionAllowed(Log.kOid));
        eventAction.setEmailAllowed(eventDescriptor.isFlexEventActionAllowed(SMTPMail.kOid));
        eventAction.setCmdFileAllowed(eventDescriptor.isFlexEventActionAllowed(ExecuteCommandFile.kOid));
        eventAction.setShutdownAllowed(eventDescriptor.isFlexEventActionAllowed(Shutdown.kOid));

        // these show which checkboxes are checked for an event type
        eventAction.setLoggingEnabled(isLoggingEnabled(eventDescriptor));
        eventAction.setEmailEnabled(isEmailEnabled(eventDescriptor));
        eventAction.setShutdownEnabled(isShutdownEnabled(eventDescriptor));

        if (eventDescriptor.isFlexEventActionAllowed(ExecuteCommandFile.kOid)) {
            // Starts unticked and is ticked only when a CommandFile is registered for the event.
            eventAction.setCmdFileEnabled(false);
            eventDescriptor.getObjectId().toString();

            CommandFile commandFile = getCommandFileInformation(eventDescriptor);
            String path = null;
            if (commandFile != null) {
                eventAction.setCmdFileEnabled(true);
                // common variables to convert to minutes and seconds for JSP
                int iDuration = commandFile.getPeriodicInterval();
                eventAction.setCmdFileDuration(iDuration);
                eventAction.setCmdFileDurationMin(iDuration / 60);
                eventAction.setCmdFileDurationSec(iDuration % 60);

                // for the drop down
                String cmdFilePath = commandFile.getPath();

                if (cmdFilePath != null) {
                    path = new File(cmdFilePath).getAbsolutePath();
                }
                if (path != null) {
                    // The list position is the bare file name, the same form as the keys of
                    // getAllCommandFiles, so the drop-down can preselect the entry.
                    eventAction.setCmdFileName(path);
                    eventAction
                            .setCmdFileListPosition(path.substring(path.lastIndexOf(File.separatorChar) + 1, path
                                    .length()));
                }
            }
        }

        // These three events have actions switched off on the page whatever the descriptor allows;
        // the checks run after the allowed flags are set so that they override them. doPost's
        // process methods check only the descriptor.
        if (eventDescriptor.getObjectId().toString().equals(".3.5.1.5.6.9")) {
            eventAction.setEmailAllowed(false);
            eventAction.setShutdownAllowed(false);
        } else if (eventDescriptor.getObjectId().toString().equals(".3.5.1.4.4")) {
            eventAction.setLoggingAllowed(false);
            eventAction.setShutdownAllowed(false);
        } else if (eventDescriptor.getObjectId().toString().equals(".3.5.2.3.1")) {
            eventAction.setLoggingAllowed(false);
            eventAction.setShutdownAllowed(false);
        }

        eventActionsList.add(eventAction);
    }

    /**
     * convert a vector to a hashtable with the keys being the objectID and the
     * values being the values it represents.
     * 
     * @param vector
     *            vector to convert
     * @return Hashtable of converted Vector
     */
    private Hashtable<Object, Object> toHashtable(Vector<?> vector) {
        // Keys are each VariableBinding's OID string and values are the binding's value; every
        // element must be a VariableBinding or the cast fails. A null vector gives an empty table,
        // and with duplicate OIDs the last one wins.
        Hashtable<Object, Object> hash = new Hashtable<Object, Object>();

        if (vector != null) {
            int size = vector.size();
            for (int x = 0; x < size; x++) {
                VariableBinding varBind = (VariableBinding) vector.elementAt(x);
                hash.put(varBind.getObjectId().toString(), varBind.getValue());
            }
        }
        return hash;
    }

    /**
     * convert an enumeration to a hashtable with the keys being the string
     * form of each element and the values being the elements.
     * 
     * @param enumeration
     *            to convert
     * @return Hashtable of converted Enumeration
     */
    private Hashtable<Object, Object> toHashtable(Enumeration<?> enumeration) {
        // Keys are each element's toString and values are the elements; a null enumeration gives
        // an empty table.
        Hashtable<Object, Object> hash = new Hashtable<Object, Object>();

        if (enumeration != null) {
            Object element = null;
            while (enumeration.hasMoreElements()) {
                element = enumeration.nextElement();
                hash.put(element.toString(), element);
            }
        }
        return hash;
    }

    /**
     * Determine if logging is enabled for this event so correct checkbox can be
     * displayed.
     */
    private boolean isLoggingEnabled(IFlexEventDescriptor eventDescriptor) {
        // True when the event's OID string is among the OIDs of the bindings in the events-to-log
        // list.
        boolean result = false;

        Vector<?> eventsToLog = (Vector<?>) get(ListOfEventsToLog.kOid);
        Hashtable<Object, Object> hash = toHashtable(eventsToLog);
        ObjectId eventId = eventDescriptor.getObjectId();
        if (null != hash) {
            if (hash.containsKey(eventId.toString())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Determine if email is enabled for this event so correct checkbox can be
     * displayed.
     */
    private boolean isEmailEnabled(IFlexEventDescriptor eventDescriptor) {
        // Walks the registration list and stops at the first element equal to the event's
        // ObjectId; every element must be an ObjectId. A null list gives false.
        boolean result = false;

        Enumeration<?> enumeration = (Enumeration<?>) get(EventRegistrationList.kOid);
        ObjectId eventId = eventDescriptor.getObjectId();
        Object element = null;

        if (null != enumeration) {
            while (enumeration.hasMoreElements()) {
                element = enumeration.nextElement();
                if (((ObjectId) element).equals(eventId)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Determine if command file is enabled for this event so correct checkbox
     * can be displayed.
     */
    private boolean isCmdFileEnabled(IFlexEventDescriptor eventDescriptor) {
        // Reads the same registration list as isEmailEnabled and matches it in the same way.
        boolean result = false;

        Enumeration<?> enumeration = (Enumeration<?>) get(EventRegistrationList.kOid);
        ObjectId eventId = eventDescriptor.getObjectId();
        Object element = null;

        if (null != enumeration) {
            while (enumeration.hasMoreElements()) {
                element = enumeration.nextElement();
                if (((ObjectId) element).equals(eventId)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Determine if shutdown is enabled for this event so correct checkbox can
     * be displayed.
     */
    private boolean isShutdownEnabled(IFlexEventDescriptor eventDescriptor) {
        // True when the event's OID string is among the OIDs of the bindings in the shutdown
        // trigger list.
        boolean result = false;

        String eventId = eventDescriptor.getObjectId().toString();

        Vector<?> eventsForOSShutdown = (Vector<?>) get(ShutdownTriggers.kOid);

        Hashtable<Object, Object> hash = toHashtable(eventsForOSShutdown);

        if (null != hash) {
            if (hash.containsKey(eventId)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Returns the first CommandFile registered for the event, or null when the table or the
     * event's entry is missing.
     */
    private CommandFile getCommandFileInformation(IFlexEventDescriptor eventDescriptor) {
        CommandFile result = null;

        Hashtable<?, ?> eventCommandFilesList = (Hashtable<?, ?>) get(ListOfCommandObjects.kOid);

        if (null != eventCommandFilesList) {
            Vector<?> commandFiles = (Vector<?>) eventCommandFilesList.get(eventDescriptor.getObjectId().toString());
            if (null != commandFiles) {
                result = (CommandFile) commandFiles.firstElement();
            }
        }

        return result;

    }

    /* Data Source methods */

    public Object get(ObjectId objectId) {
        // A null OID, an unknown OID or a communication failure all return null, and the last two
        // are logged, so callers cannot tell a failed read from a null value.
        Object object = null;

        if (null == objectId) {
            return object;
        }
        try {
            GetResult varBind = dataSource.get(objectId);
            object = varBind.getValue();
        } catch (InvalidObjectIdException invalidObjectIdException) {
            String error = "getObject: InvalidObjectIdException - " + objectId.toString();
            logger.error(error);
        } catch (CommunicationException communicationException) {
            String errorMessage = "getObject: CommunicationException - " + objectId.toString();
            logger.error(errorMessage);
        }

        return object;
    }

    /**
     * Acts only when the descriptor allows logging, so a posted checkbox for an action the event
     * does not allow is ignored; TRUE registers the OID and FALSE unregisters it.
     */
    private void processLoggingAction(IFlexEventDescriptor eventDescriptor, Boolean value, Vector<Object> registerBulk,
            Vector<Object> unregisterBulk) {
        // logging action
        if (eventDescriptor.isFlexEventActionAllowed(Log.kOid)) {
            if (value != null) {
                if (value.equals(Boolean.TRUE)) {
                    registerBulk.add(eventDescriptor.getObjectId().toString());
                } else {
                    unregisterBulk.add(eventDescriptor.getObjectId().toString());
                }
            }
        }
    }

    /**
     * Same rule as processLoggingAction, gated on the mail action being allowed.
     */
    private void processEmailAction(IFlexEventDescriptor eventDescriptor, Boolean value,
            Vector<Object> registerBulk, Vector<Object> unregisterBulk) {
        if (eventDescriptor.isFlexEventActionAllowed(SMTPMail.kOid)) {
            // email action
            if (value != null) {
                if (value.equals(Boolean.TRUE)) {
                    registerBulk.add(eventDescriptor.getObjectId().toString());
                } else {
                    unregisterBulk.add(eventDescriptor.getObjectId().toString());
                }
            }
        }
    }

    /**
     * Same rule as processLoggingAction, gated on the shutdown action being allowed.
     */
    private void processShutdownAction(IFlexEventDescriptor eventDescriptor, Boolean value,
            Vector<Object> registerBulk, Vector<Object> unregisterBulk) {
        if (eventDescriptor.isFlexEventActionAllowed(Shutdown.kOid)) {
            // shutdown action
            if (value != null) {
                if (value.equals(Boolean.TRUE)) {
                    registerBulk.add(eventDescriptor.getObjectId().toString());
                } else {
                    unregisterBulk.add(eventDescriptor.getObjectId().toString());
                }
            }
        }
    }

    /**
     * Registers or unregisters the command file for an event from the posted
     * form values.
     */
    private void processCommandFileAction(IFlexEventDescriptor eventDescriptor, Hashtable<?, ?> parms,
            String eventOidString, Map<?, ?> cmdFilesListMap) {

        // Reads the new checkbox, the chosen file name, the minutes, the seconds and the old
        // checkbox; each form value is an array and only its first element is used.
        String key = "new_value_cmdfile_checkbox_" + eventOidString;
        String[] cmdFileSetting = (String[]) parms.get(key);
        assert cmdFileSetting != null;
        key = "new_value_cmdfile_listPosition_" + eventOidString;
        String[] cmdFileName = (String[]) parms.get(key);
        assert cmdFileName != null; // get the full path from the dropdown as
                                    // this is the value for the objectId
        key = "new_value_cmdfile_durationMin_" + eventOidString;
        String[] cmdFileDurationMin = (String[]) parms.get(key);
        assert cmdFileDurationMin != null;
        key = "new_value_cmdfile_durationSec_" + eventOidString;
        String[] cmdFileDurationSec = (String[]) parms.get(key);
        assert cmdFileDurationSec != null;
        key = "old_value_cmdfile_checkbox_" + eventOidString;
        String[] oldCmdFileSetting = (String[]) parms.get(key);
        assert oldCmdFileSetting != null;

        // get previous CommandFile object out of array using event oid as key.
        // This object can be reused for unregister.
        CommandFile cmdFile = getCommandFileInformation(eventDescriptor);

        // Unchecked means the registered command file is removed; a failure is only logged.
        if (cmdFileSetting[0].equals("false") && oldCmdFileSetting != null) { // removing cmd file
            // unregister the command file
            boolean success = set(UnRegisterCommandToExecute.kOid, cmdFile);
            String actionName = "UnRegister Command To Execute";
            if (!success) {
                logger.error("Failed to complete Set action '" + actionName + "' for Event OID: "
                        + eventDescriptor.getObjectId());
            }

        } else if (cmdFileSetting[0].equals("true") && cmdFileName[0] != null) {
            ObjectId oid = eventDescriptor.getObjectId();

            // find path based on drop down selection
            String list_bin_path = (String) cmdFilesListMap.get(cmdFileName[0]);

            // convert the duration value into seconds
            Integer duration = WebServerUtils.convertMinutesAndSecondsToSeconds(cmdFileDurationMin[0],
                    cmdFileDurationSec[0]);

            // set the CommandFile Object information to be used later
            // with register and unregister, bin_path objectId duration
            CommandFile newCmd = new CommandFile(list_bin_path, oid, 0, duration);

            // register the command file
            boolean success = set(RegisterCommandToExecute.kOid, newCmd);
            String actionName = "Register Command To Execute";
            if (!success) {
                logger.error("Failed to complete Set action '" + actionName + "' for Event OID: "
                        + eventDescriptor.getObjectId());
            }
        }
    }

    /**
     * Returns false for a null OID; otherwise it returns the data source's wasSuccessful result.
     * Every exception is caught and logged with the OID (and for unexpected ones the value too),
     * and false is returned, so callers only see a boolean.
     */
    public boolean set(ObjectId oid, Object obj) {
        boolean success = false;

        if (null == oid) {
            return success;
        }
        try {
            success = dataSource.set(oid, obj).wasSuccessful();

        } catch (InvalidValueException invalidValueException) {
            String error = "setObject: InvalidValueException - " + oid.toString();
            logger.error(error);
        } catch (InvalidObjectIdException invalidObjectIdException) {
            String error = "setObject: InvalidObjectIdException - " + oid.toString();
            logger.error(error);
        } catch (CommunicationException communicationException) {
            String errorMessage = "setObject: CommunicationException - " + oid.toString();
            logger.error(errorMessage);
        } catch (Exception e) {
            String eMessage = "setObject: " + e.toString() + " OID: " + oid.toString() + " ,VALUE: "
                    + String.valueOf(obj);
            logger.error(eMessage);
        }

        return success;
    }

}
