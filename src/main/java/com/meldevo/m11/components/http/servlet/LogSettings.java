/*
 * Renders and applies the event log and data log settings: whether each log is enabled, how long
 * entries are kept, the event log size and the data log recording interval. doGet reads each value
 * through get from the static IDataSource, turns stored seconds and milliseconds into the select
 * options, indices and minute/second split the JSP expects, and forwards to /jsp/logsettings.jsp
 * with a form token. doPost checks that token, compares each new_ form value with its old_
 * counterpart, writes changed values through set, then redirects back to /logsettings. Data log
 * values are read and shown only when the UPS does not report simple signalling.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.http.WebServerUtils;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogFileMaximumSize;
import com.meldevo.m11.ds.services.eventLoggingGroup.TruncationPeriod;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogSettings extends PCBEServlet {

    private static final long serialVersionUID = -3409501604412994509L;
    private static Logger logger = LogManager.getLogger(LogSettings.class);

    public LogSettings() {
        setHelpPageURL("/contexthelp?index.html#context/PCSS/Logging_LogSettings");
    }

    private static final String FORM_NAME = "logsettingsform";

    /**
     * Zero seconds means entries are kept forever; it is the key of the first select option, and
     * posting it turns truncation off rather than writing a period.
     */
    private static final int kNoExpiration = 0;
    private static final int kSecondsPerDay = 86400;
    /**
     * A month counts as 30 days, 30 × 86400 = 2592000 seconds, so kSecondsPerMonth * 3 equals 90 *
     * kSecondsPerDay and kSecondsPerMonth * 6 equals 180 * kSecondsPerDay, which keeps the switch
     * cases in doGet equal to the option keys.
     */
    private static final int kSecondsPerMonth = 30 * kSecondsPerDay;
    /**
     * Lower bound applied in processDataLogRecordingInterval; smaller posted intervals are raised
     * to it.
     */
    private static final int kMinDataLogInterval = 10; // Sec
    /**
     * Records-per-retention-period threshold above which doGet flags the data log performance
     * warning.
     */
    private static final int kMaxRecordsPerPurge = 24385;

    // HTML Template attributes
    private static final String ATTR_EVENTLOGGING_ENABLED = "eventLoggingEnabled";
    /**
     * Both option maps are LinkedHashMaps keyed by the period in seconds as a string, so the JSP
     * gets them in insertion order, and the select indices count positions in that order.
     */
    private static final String ATTR_EVENTLOG_EXPIRATION_OPTIONS = "eventLogExpirationOptionsMap";
    private static final String ATTR_EVENTLOG_SELECT_INDEX = "eventLogSelectIndex";
    private static final String ATTR_EVENTLOG_SELECT_VALUE = "eventLogSelectValue";
    private static final String ATTR_EVENTLOG_SIZE = "eventLogSize";

    private static final String ATTR_DATALOGGING_ENABLED = "dataLoggingEnabled";
    private static final String ATTR_DATALOG_EXPIRATION_OPTIONS = "dataLogExpirationOptionsMap";
    private static final String ATTR_DATALOG_SELECT_INDEX = "dataLogSelectIndex";
    private static final String ATTR_DATALOG_SELECT_VALUE = "dataLogSelectValue";
    private static final String ATTR_DATALOG_RECORDING_INTERVAL = "dataLogRecordingInterval";
    private static final String ATTR_DATALOG_RECORDING_INTERVAL_MIN = "dataLogRecordingIntervalMin";
    private static final String ATTR_DATALOG_RECORDING_INTERVAL_SEC = "dataLogRecordingIntervalSec";
    private static final String ATTR_DATALOG_PERFORMANCE_WARNING = "displayDataLogPerformanceWarning";
    private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";

    // HTML Form Ids
    private static final String kValueIdEventLoggingEnabledCheckBox = "value_eventloggingEnabledCheckBox";
    /**
     * doPost reads each id with a new_ prefix for the submitted value and an old_ prefix for the
     * value the page was rendered with.
     */
    private static final String kValueIdEventLogExpirationSelect = "value_eventLogExpirationSelect";
    private static final String kValueIdEventLogSize = "value_eventLogSize";
    private static final String kValueIdDataLoggingEnabledCheckBox = "value_dataloggingEnabledCheckBox";
    private static final String kValueIdDataLogExpirationSelect = "value_dataLogExpirationSelect";
    /**
     * Only the old_ form of this id is read; the new interval arrives split across the Min and Sec
     * fields below.
     */
    private static final String kValueIdDataLogRecordingInterval = "value_dataLogRecordingInterval";
    private static final String kValueIdDataLogRecordingIntervalMin = "value_dataLogRecordingIntervalMin";
    private static final String kValueIdDataLogRecordingIntervalSec = "value_dataLogRecordingIntervalSec";

    // Event Logging Recording Control
    private static final ObjectId kEventLogEnableLoggingOid = EnableLogging.kOid;
    private static final ObjectId kEventLogEnableTruncationOid = EnableTruncation.kOid;
    private static final ObjectId kEventLogTruncationPeriodOid = TruncationPeriod.kOid;
    private static final ObjectId kEventLogSizeOid = LogFileMaximumSize.kOid;

    // Data Logging Recording Control
    private static final ObjectId kDataLogEnableLoggingOid = com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging.kOid;
    /**
     * Written fully qualified because the eventLoggingGroup classes with the same simple names are
     * the ones imported.
     */
    private static final ObjectId kDataLogEnableTruncationOid = com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation.kOid;
    private static final ObjectId kDataLogTruncationPeriodOid = com.meldevo.m11.ds.services.dataLoggingGroup.TruncationPeriod.kOid;
    private static final ObjectId kDataLogSampleRateOid = SampleRate.kOid;

    /**
     * Builds the page model in local variables, initialised to the defaults shown when a value
     * cannot be read, then copies them into request attributes in one block at the end.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response, Hashtable formValues, LocaleData localeData) throws javax.servlet.ServletException, java.io.IOException {

        // The capabilities model decides whether data log settings apply; the assert only runs
        // with assertions enabled, so a missing model otherwise surfaces at isSimpleSignalling.
        IUPSCapabilities theUPSCapabilities = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        assert (theUPSCapabilities != null);

        // getting event log data for display in the form
        boolean eventLoggingEnabled = false;
        int eventLogExpirationPeriod = kNoExpiration;
        Map eventLogExpirationOptions = new LinkedHashMap();
        int eventLogSelectIndex = 0;
        int eventLogSelectValue = kNoExpiration;
        // Size shown when the maximum log size cannot be read.
        int eventLogSize = 1000;
        boolean displayPerformanceWarning = false;

        // getting data logging data for display in the form
        boolean dataLoggingEnabled = false;
        Map dataLogExpirationOptions = new LinkedHashMap();
        int dataLogSelectIndex = 0;
        int dataLogSelectValue = kNoExpiration;
        // Stays 0 when the sample rate cannot be read, which also suppresses the performance
        // warning below.
        int dataLogRecordingInterval = 0;
        int dataLogExpirationPeriod = kNoExpiration;

        /*
         * Populate and prepare the servlet for rendering...
         */

        FormPage thePage = new FormPage(localeData, "LogSettings", FORM_NAME, null, "/logsettings", "LogSettings");
        // Banner and menus come from the PCBEServlet base class and are attached to the page
        // before it is stored as the page attribute.
        thePage.setBanner(getBanner(request, localeData));
        thePage.setMenus(getMenus(localeData));
        request.setAttribute("localeData", localeData);
        request.setAttribute("page", thePage);
        request.setAttribute("localeData", localeData);

        /** *******Begin Event Logging Data******* **/
        Boolean eventLoggingState = getLoggingState(kEventLogEnableLoggingOid);
        // A null state means get failed or the object is missing, and it is shown as disabled.
        eventLoggingEnabled = ((eventLoggingState == null) ? false : eventLoggingState.booleanValue());

        Boolean eventTruncationState = getTruncationState(kEventLogEnableTruncationOid);
        Integer eventTruncationPeriod = getTruncationPeriod(kEventLogTruncationPeriodOid);
        // Options are offered only when both truncation values could be read; otherwise the map
        // stays empty and the select has nothing to show.
        if ((null != eventTruncationState) && (null != eventTruncationPeriod)) {
            // Event Log truncation option
            eventLogExpirationOptions.put(new Integer(kNoExpiration).toString(),       localeData.getProperty("NoExpiration"));
            eventLogExpirationOptions.put(new Integer(1 * kSecondsPerDay).toString(),  localeData.getProperty("1DayExpiration"));
            eventLogExpirationOptions.put(new Integer(7 * kSecondsPerDay).toString(),  localeData.getProperty("1WeekExpiration"));
            eventLogExpirationOptions.put(new Integer(14 * kSecondsPerDay).toString(), localeData.getProperty("2WeekExpiration"));
            eventLogExpirationOptions.put(new Integer(kSecondsPerMonth).toString(),    localeData.getProperty("1MonthExpiration"));
            eventLogExpirationOptions.put(new Integer(90 * kSecondsPerDay).toString(), localeData.getProperty("3MonthExpiration"));
            eventLogExpirationOptions.put(new Integer(180 * kSecondsPerDay).toString(), localeData.getProperty("6MonthExpiration"));
            eventLogExpirationOptions.put(new Integer(365 * kSecondsPerDay).toString(), localeData.getProperty("1YearExpiration"));

            // With truncation off the selection stays at index 0, no expiration. With it on, the
            // stored period is matched to its option position: 604800 seconds is 7 days, index 2.
            // A period not in the list leaves index 0 and value 0, while eventLogExpirationPeriod
            // keeps the stored number.
            if (eventTruncationState.booleanValue()) {
                eventLogExpirationPeriod = eventTruncationPeriod.intValue();
                switch (eventLogExpirationPeriod) {
                case kSecondsPerDay:
                    eventLogSelectIndex = 1;
                    eventLogSelectValue = kSecondsPerDay;
                    break;
                case kSecondsPerDay * 7:
                    eventLogSelectIndex = 2;
                    eventLogSelectValue = kSecondsPerDay * 7;
                    break;
                case kSecondsPerDay * 14:
                    eventLogSelectIndex = 3;
                    eventLogSelectValue = kSecondsPerDay * 14;
                    break;
                case kSecondsPerMonth:
                    eventLogSelectIndex = 4;
                    eventLogSelectValue = kSecondsPerMonth;
                    break;
                case kSecondsPerMonth * 3:
                    eventLogSelectIndex = 5;
                    eventLogSelectValue = kSecondsPerMonth * 3;
                    break;
                case kSecondsPerMonth * 6:
                    eventLogSelectIndex = 6;
                    eventLogSelectValue = kSecondsPerMonth * 6;
                    break;
                case kSecondsPerDay * 365:
                    eventLogSelectIndex = 7;
                    eventLogSelectValue = kSecondsPerDay * 365;
                    break;
                default:
                    break;
                } // end switch
            } // end if
        } // end if eventTruncationPeriod not null

        // A null result keeps the default size of 1000.
        Integer eventLogSizeInt = (Integer) get(kEventLogSizeOid);
        if (eventLogSizeInt != null) {
            eventLogSize = eventLogSizeInt.intValue();
        }
        /** *******End Event Logging Data******* **/

        if (!theUPSCapabilities.isSimpleSignalling()) {
            /** *******Begin Data Logging Data******* **/
            Boolean dataLoggingState = getLoggingState(kDataLogEnableLoggingOid);
            // As for the event log, an unreadable state is shown as disabled.
            dataLoggingEnabled = ((dataLoggingState == null) ? false : dataLoggingState.booleanValue());

            Boolean dataTruncationState = getTruncationState(kDataLogEnableTruncationOid);
            Integer dataTruncationPeriod = getTruncationPeriod(kDataLogTruncationPeriodOid);
            // Same rule as the event log: no options unless both truncation values were read.
            if ((null != dataTruncationState) && (null != dataTruncationPeriod)) {
                // Data Log truncation options
                dataLogExpirationOptions.put(new Integer(kNoExpiration).toString(),       localeData.getProperty("NoExpiration"));
                dataLogExpirationOptions.put(new Integer(1 * kSecondsPerDay).toString(),  localeData.getProperty("1DayExpiration"));
                dataLogExpirationOptions.put(new Integer(7 * kSecondsPerDay).toString(),  localeData.getProperty("1WeekExpiration"));
                dataLogExpirationOptions.put(new Integer(14 * kSecondsPerDay).toString(), localeData.getProperty("2WeekExpiration"));
                dataLogExpirationOptions.put(new Integer(kSecondsPerMonth).toString(),    localeData.getProperty("1MonthExpiration"));
                dataLogExpirationOptions.put(new Integer(90 * kSecondsPerDay).toString(), localeData.getProperty("3MonthExpiration"));
                dataLogExpirationOptions.put(new Integer(180 * kSecondsPerDay).toString(), localeData.getProperty("6MonthExpiration"));
                dataLogExpirationOptions.put(new Integer(365 * kSecondsPerDay).toString(), localeData.getProperty("1YearExpiration"));

                if (dataTruncationState.booleanValue()) {
                    // Unlike the selection, this keeps the stored period even when it matches no
                    // option, and the warning test below uses it.
                    dataLogExpirationPeriod = dataTruncationPeriod.intValue();
                    switch (dataLogExpirationPeriod) {
                    case kSecondsPerDay:
                        dataLogSelectIndex = 1;
                        dataLogSelectValue = kSecondsPerDay;
                        break;
                    case kSecondsPerDay * 7:
                        dataLogSelectIndex = 2;
                        dataLogSelectValue = kSecondsPerDay * 7;
                        break;
                    case kSecondsPerDay * 14:
                        dataLogSelectIndex = 3;
                        dataLogSelectValue = kSecondsPerDay * 14;
                        break;
                    case kSecondsPerMonth:
                        dataLogSelectIndex = 4;
                        dataLogSelectValue = kSecondsPerMonth;
                        break;
                    case kSecondsPerMonth * 3:
                        dataLogSelectIndex = 5;
                        dataLogSelectValue = kSecondsPerMonth * 3;
                        break;
                    case kSecondsPerMonth * 6:
                        dataLogSelectIndex = 6;
                        dataLogSelectValue = kSecondsPerMonth * 6;
                        break;
                    case kSecondsPerDay * 365:
                        dataLogSelectIndex = 7;
                        dataLogSelectValue = kSecondsPerDay * 365;
                        break;
                    default:
                        break;
                    } // end switch
                } // end if
            } // end if dataTruncationPeriod not null

            // data log recording interval
            Integer dlri = getSampleRate(kDataLogSampleRateOid);
            if (dlri != null) {
                // The sample rate is held in milliseconds; integer division drops any remainder,
                // so 15500 ms shows as 15 seconds.
                dataLogRecordingInterval = dlri.intValue() / 1000; // Convert to seconds
            }
            float dcPerformanceWarning = 0.0f;    // we don't need this...

            // The enable state is read again here for the warning test, independently of
            // dataLoggingEnabled above.
            Boolean dataLoggingState2 = getLoggingState(kDataLogEnableLoggingOid);

            boolean dataLogEnableLogging = ((dataLoggingState2 == null) ? false : dataLoggingState2.booleanValue());
            // The warning needs logging on and a nonzero interval, and then either no expiration
            // or more than kMaxRecordsPerPurge records per period: 1 day at 3 s gives 86400 / 3 =
            // 28800 > 24385, so it warns, while 1 day at 10 s gives 8640 and does not. The
            // division is on ints, so the quotient is truncated before the float cast.
            if (0 != dataLogRecordingInterval && dataLogEnableLogging) {
                if (((float) (dataLogExpirationPeriod / dataLogRecordingInterval)) > kMaxRecordsPerPurge
                        || (dataLogExpirationPeriod == kNoExpiration)) {
                    displayPerformanceWarning = true;
                }
            }
            /** *******End Data Logging Data******* **/
        }
        // Place data in request object for display
        request.setAttribute(ATTR_EVENTLOGGING_ENABLED, eventLoggingEnabled);
        // Event log attributes are set for every UPS type.
        request.setAttribute(ATTR_EVENTLOG_EXPIRATION_OPTIONS, eventLogExpirationOptions);
        request.setAttribute(ATTR_EVENTLOG_SELECT_INDEX, eventLogSelectIndex);
        request.setAttribute(ATTR_EVENTLOG_SELECT_VALUE, eventLogSelectValue);
        request.setAttribute(ATTR_EVENTLOG_SIZE, eventLogSize);

        // Data log attributes are set only without simple signalling; isSimpleSignaling tells the
        // JSP which part to render.
        if (!theUPSCapabilities.isSimpleSignalling()) {
            request.setAttribute(ATTR_DATALOGGING_ENABLED, dataLoggingEnabled);
            request.setAttribute(ATTR_DATALOG_EXPIRATION_OPTIONS, dataLogExpirationOptions);
            request.setAttribute(ATTR_DATALOG_SELECT_INDEX, dataLogSelectIndex);
            request.setAttribute(ATTR_DATALOG_SELECT_VALUE, dataLogSelectValue);
            request.setAttribute(ATTR_DATALOG_RECORDING_INTERVAL, dataLogRecordingInterval);
            // The interval is split for the two inputs: 135 seconds gives 2 minutes and 15
            // seconds.
            request.setAttribute(ATTR_DATALOG_RECORDING_INTERVAL_MIN, dataLogRecordingInterval / 60);
            request.setAttribute(ATTR_DATALOG_RECORDING_INTERVAL_SEC, dataLogRecordingInterval % 60);
            request.setAttribute(ATTR_DATALOG_PERFORMANCE_WARNING, displayPerformanceWarning);
            request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, Boolean.FALSE);
        } else {
            request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, Boolean.TRUE);
        }

        // A fresh token is stored before forwarding, so the next doPost can pass verifyFormToken.
        setFormToken(request);
        request.getRequestDispatcher("/jsp/logsettings.jsp").forward(request, response);
    }

    /**
     * A request that fails the token check gets 401 and nothing is written. Otherwise each setting
     * is handled in turn from the same form values, and the redirect afterwards makes a page
     * reload repeat a GET rather than the POST.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable formValues, LocaleData localeData) throws javax.servlet.ServletException, java.io.IOException {
        if (!verifyFormToken(request)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);

        } else {
            processEventLoggingEnabledCheckbox(formValues);
            processEventLogExpirationControl(formValues);
            processEventLogSize(formValues);
            processDataLoggingEnabledCheckbox(formValues);
            processDataLogExpirationControl(formValues);
            processDataLogRecordingInterval(formValues);
            response.sendRedirect(response.encodeRedirectURL("/logsettings"));
        }
    }

    /**
     * processEventLoggingEnabledCheckbox()
     */
    private void processEventLoggingEnabledCheckbox(Hashtable formValues) {
        // processCheckBox yields the state to write or null; only a non-null result is written.
        Boolean changedState = WebServerUtils
                .processCheckBox(formValues, kValueIdEventLoggingEnabledCheckBox);
        if (changedState != null) {
            setLoggingState(kEventLogEnableLoggingOid, changedState.booleanValue());
        }
    }

    /**
     * processEventLogExpirationControl
     */
    private void processEventLogExpirationControl(Hashtable formValues) {
        int oldVal = kNoExpiration;
        int newVal = kNoExpiration;

        // Form values are String arrays; only the first element of each is used.
        String[] newArray = (String[]) formValues.get("new_" + kValueIdEventLogExpirationSelect);
        String[] oldArray = (String[]) formValues.get("old_" + kValueIdEventLogExpirationSelect);
        // Both the submitted and the rendered value are needed to tell whether the selection
        // changed; if either is missing, only an error is logged.
        if ((newArray != null) && (oldArray != null)) {
            try {
                // An unparsable value falls back to kNoExpiration, so a bad new value combined
                // with a nonzero old one turns truncation off.
                newVal = Integer.parseInt(newArray[0]);
            } catch (NumberFormatException e) {
                logger.error("Problem parsing value returned for 'new_"
                        + kValueIdEventLogExpirationSelect + "'."
                        + " Value returned = " + newArray[0]
                        + ". Defaulting to value = " + kNoExpiration    // 0
                        + " (Do Not Delete Event Log Entries).");
                newVal = kNoExpiration;
            }
            try {
                oldVal = Integer.parseInt(oldArray[0]);
            } catch (NumberFormatException e) {
                logger.error("Problem parsing value returned for 'old_"
                        + kValueIdEventLogExpirationSelect + "'."
                        + " Value returned = " + oldArray[0]
                        + ". Defaulting to value = " + kNoExpiration    // 0
                        + " (Do Not Delete Event Log Entries).");
                oldVal = kNoExpiration;
            }
            // Nothing is written when the selection did not change. Choosing 0 only disables
            // truncation and leaves the stored period as it is; any other value writes the period
            // before enabling truncation, so truncation is switched on with the new period already
            // in place.
            if (oldVal != newVal) {
                if (newVal == kNoExpiration) {
                    // Turn off log truncation
                    setTruncationState(kEventLogEnableTruncationOid, false);
                } else {
                    setTruncationPeriod(kEventLogTruncationPeriodOid, newVal);
                    setTruncationState(kEventLogEnableTruncationOid, true);
                }
            }

        } else {
            logger.error("Expected value '" + "new_" + kValueIdEventLogExpirationSelect
                    + "'. None recieved.");
        }
    }

    /**
     * processEventLogSize()
     */
    private void processEventLogSize(Hashtable formValues) {
        // Handles the maximum event log size, written only when the submitted number differs from
        // the rendered one.
        String[] newArray = (String[]) formValues.get("new_" + kValueIdEventLogSize);
        String[] oldArray = (String[]) formValues.get("old_" + kValueIdEventLogSize);

        if ((newArray != null) && (oldArray != null)) {
            Integer newVal;
            Integer oldVal;
            // If either value fails to parse, the method returns and nothing is written.
            try {
                newVal = Integer.valueOf(newArray[0]);
                oldVal = Integer.valueOf(oldArray[0]);
            } catch (NumberFormatException e) {
                logger.error("Problem parsing value returned for 'new_" + kValueIdEventLogSize + "'. Value returned = " + newArray[0] + ".");
                return;
            }
            // Compared as ints, since two Integer objects with equal values need not be the same
            // reference.
            if (oldVal.intValue() != newVal.intValue()) {
                // The value has changed
                set(kEventLogSizeOid, newVal);
            }
        }
    }

    /**
     * processDataLoggingEnabledCheckbox()
     */
    private void processDataLoggingEnabledCheckbox(Hashtable formValues) {
        // Same handling as the event log checkbox, using the data log enable object.
        Boolean changedState = WebServerUtils.processCheckBox(formValues, kValueIdDataLoggingEnabledCheckBox);
        if (changedState != null) {
            setLoggingState(kDataLogEnableLoggingOid, changedState.booleanValue());
        }
    }

    /**
     * processDataLogExpirationControl
     */
    private void processDataLogExpirationControl(Hashtable formValues) {
        int oldVal = kNoExpiration;
        int newVal = kNoExpiration;

        String[] newArray = (String[]) formValues.get("new_" + kValueIdDataLogExpirationSelect);
        String[] oldArray = (String[]) formValues.get("old_" + kValueIdDataLogExpirationSelect);
        // Same rules as processEventLogExpirationControl, except that a missing field is not
        // logged.
        if ((newArray != null) && (oldArray != null)) {
            try {
                newVal = Integer.parseInt(newArray[0]);
            } catch (NumberFormatException e) {
                logger.error("Problem parsing value returned for 'new_"
                        + kValueIdDataLogExpirationSelect + "'."
                        + " Value returned = " + newArray[0]
                        + ". Defaulting to value = " + kNoExpiration
                        + " (Do Not Delete Data Log Entries).");
                newVal = kNoExpiration;
            }
            try {
                oldVal = Integer.parseInt(oldArray[0]);
            } catch (NumberFormatException e) {
                logger.error("Problem parsing value returned for 'old_"
                        + kValueIdDataLogExpirationSelect + "'."
                        + " Value returned = " + oldArray[0]
                        + ". Defaulting to value = " + kNoExpiration
                        + " (Do Not Delete Data Log Entries).");
                oldVal = kNoExpiration;
            }
            if (oldVal != newVal) {
                if (newVal == kNoExpiration) {
                    // Turn off log truncation
                    setTruncationState(kDataLogEnableTruncationOid, false);
                } else {
                    setTruncationPeriod(kDataLogTruncationPeriodOid, newVal);
                    setTruncationState(kDataLogEnableTruncationOid, true);
                }
            }

        }
    }

    /**
     * processDataLogRecordingInterval()
     */
    private void processDataLogRecordingInterval(Hashtable formValues) {
        // The new interval comes as separate minute and second fields, and the old one as a single
        // value.
        String[] minArray = (String[]) formValues.get("new_" + kValueIdDataLogRecordingIntervalMin);
        String[] secArray = (String[]) formValues.get("new_" + kValueIdDataLogRecordingIntervalSec);
        String[] oldArray = (String[]) formValues.get("old_" + kValueIdDataLogRecordingInterval);
        if ((minArray != null) && (secArray != null) && (oldArray != null)) {
            // The minute and second strings are combined by WebServerUtils into one Integer.
            Integer newVal = WebServerUtils.convertMinutesAndSecondsToSeconds(minArray[0], secArray[0]);
            // This parse is not wrapped in a try block, so a non-numeric old value propagates a
            // NumberFormatException out of doPost.
            Integer oldVal = Integer.valueOf(oldArray[0]);
            // Values below the minimum are raised to it: a posted 4 seconds becomes 10, which is
            // then written as 10000 ms.
            if (newVal.intValue() < kMinDataLogInterval) {
                newVal = kMinDataLogInterval;
            }
            int newMilliSec = newVal.intValue() * 1000;
            // The rate is written only when the new millisecond value is greater than the parsed
            // old_ value: against an old 30000, 20 seconds (20000) writes nothing and 60 seconds
            // (60000) writes 60000.
            if (newMilliSec > oldVal.intValue()) {
                setSampleRate(kDataLogSampleRateOid, newMilliSec);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Methods for interfacing with the Data Model //
    // ////////////////////////////////////////////////////////////////////////////

    private Boolean getTruncationState(ObjectId oid) {
        // Casts the raw data source value; get returns null on any read failure, and callers treat
        // that as unknown.
        return ((Boolean) get(oid));
    }

    /**
     * The boolean is boxed for set, and the success flag that set returns is discarded here, as in
     * the other setters.
     */
    private void setTruncationState(ObjectId oid, boolean truncationState) {
        set(oid, truncationState);
    }

    private Integer getTruncationPeriod(ObjectId oid) {
        // The ClassCastException this cast would raise if the object held another type is not
        // caught here.
        return ((Integer) get(oid));
    }

    private void setTruncationPeriod(ObjectId oid, int period) {
        set(oid, period);
    }

    private Integer getSampleRate(ObjectId oid) {
        // The value is in milliseconds, as doGet's division by 1000 and
        // processDataLogRecordingInterval's multiplication by 1000 both assume.
        return ((Integer) get(oid));
    }

    private void setSampleRate(ObjectId oid, int rate) {
        set(oid, rate);
    }

    private Boolean getLoggingState(ObjectId oid) {
        return ((Boolean) get(oid));
    }

    private void setLoggingState(ObjectId oid, boolean logEnabled) {
        set(oid, logEnabled);
    }


    /**
     * Shared by all instances; SetDataSource must be called before any request, because get and
     * set dereference it directly.
     */
    private static IDataSource dataSource = null;

    /**
     * Replaces the source used by every LogSettings instance and logs the new reference at debug
     * level.
     */
    public static void SetDataSource(IDataSource dataSrc) {
        logger.debug("SetDataSource: " + dataSrc);
        dataSource = dataSrc;
    }

    /**
     * Returns null for a null oid, or when the read throws InvalidObjectIdException or
     * CommunicationException, after logging the exception type and the oid; callers then fall back
     * to their defaults.
     */
    private Object get(ObjectId oid) {
        Object returnValue = null;
        if (null == oid) {
            return returnValue;
        }
        try {
            returnValue = dataSource.get(oid).getValue();
        } catch (InvalidObjectIdException ioe) {
            String errorMsg = "getObject: InvalidObjectIdException - " + oid.toString();
            logger.error(errorMsg);
        } catch (CommunicationException ce) {
            String errorMsg = "getObject: CommunicationException - " + oid.toString();
            logger.error(errorMsg);
        }
        return returnValue;
    }

    /**
     * Returns the data source's success flag, or false for a null oid or any exception; every
     * exception is logged and swallowed, so a failed write never aborts the rest of doPost.
     */
    private boolean set(ObjectId oid, Object value) {
        boolean returnValue = false;

        if (null == oid) {
            return returnValue;
        }

        try {
            returnValue = dataSource.set(oid, value).wasSuccessful();
        } catch (InvalidValueException ive) {
            String errorMsg = "setObject: InvalidValueException - " + oid.toString();
            logger.error(errorMsg);
        } catch (InvalidObjectIdException ioe) {
            String errorMsg = "setObject: InvalidObjectIdException - " + oid.toString();
            logger.error(errorMsg);
        } catch (CommunicationException ce) {
            String errorMsg = "setObject: CommunicationException - " + oid.toString();
            logger.error(errorMsg);
        } catch (Exception exc) {
            String errorMsg = "setObject: " + exc.toString() + " OID: " + oid.toString() + " ,VALUE: " + value.toString();
            logger.error(errorMsg);
        }
        return returnValue;
    }

}
