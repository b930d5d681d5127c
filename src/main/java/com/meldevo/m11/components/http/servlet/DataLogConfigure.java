/*
 * Renders and applies the data-logging settings page. On GET it builds an HTML form showing
 * whether logging is on, how long entries are kept, the sampling interval, and a grid that chooses
 * which logged values fill eight chart columns. On POST it reads the submitted form, writes each
 * setting back through set(), and redirects to the page again. Every setting is reached through
 * get() or set() keyed by an ObjectId, so the print methods only read settings and the process
 * methods only write them. During GET the expiration and interval printers must run before
 * showLogValuesMessage, because they leave the seconds values it checks in two static fields.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe1;
import com.meldevo.m11.ds.environment.humidity.HumidityProbe2;
import com.meldevo.m11.ds.environment.temperature.TempProbe1;
import com.meldevo.m11.ds.environment.temperature.TempProbe2;
import com.meldevo.m11.ds.powersource.battery.BatteryVoltage;
import com.meldevo.m11.ds.powersource.battery.InternalBatteryTemp;
import com.meldevo.m11.ds.powersource.input.InputLineVoltage;
import com.meldevo.m11.ds.powersource.input.MaximumLineVoltage;
import com.meldevo.m11.ds.powersource.input.MinimumLineVoltage;
import com.meldevo.m11.ds.powersource.output.OutputFrequency;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;
import com.meldevo.m11.ds.powersource.output.OutputLineVoltage;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.dataLoggingGroup.ListOfDataObjectsToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncationPeriod;
import com.meldevo.m11.ds.services.picard.DataLogDisplayList;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Settings are read and written with the inherited get and set calls keyed by ObjectId. The casts
 * at each call site (Boolean, Integer, Vector, String) are the only record here of what type each
 * key holds.
 */
public class DataLogConfigure extends M11Servlet
{

    /**
     * Base name of the localized text bundle, handed to the framework through getResourceFilename.
     */
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.DataLogConfigure";

    // Strings stored in properties file
    private static final String kTitleOfPage        = "TitleOfPage";
    private static final String kDataLogConfigurationHeader         = "DataLogConfigurationHeader";
    private static final String kConfigureRecordingParametersSubHeader  = "ConfigureRecordingParametersSubHeader";
    private static final String kEnableDataLogging  = "EnableDataLogging";
    private static final String kEnableDataLoggingHelp  = "EnableDataLogging.help";
    private static final String kDataLogExpiration  = "DataLogExpiration";
    private static final String kDataLogExpirationHelp  = "DataLogExpiration.help";
    private static final String kNoExpiration       = "NoExpiration";
    private static final String k1DayExpiration     = "1DayExpiration";
    private static final String k1WeekExpiration    = "1WeekExpiration";
    private static final String k2WeekExpiration    = "2WeekExpiration";
    private static final String k1MonthExpiration   = "1MonthExpiration";
    private static final String k3MonthExpiration   = "3MonthExpiration";
    private static final String k6MonthExpiration   = "6MonthExpiration";
    private static final String k1YearExpiration    = "1YearExpiration";
    private static final String kRecordingInterval  = "RecordingInterval";
    private static final String kRecordingIntervalHelp  = "RecordingInterval.help";
    private static final String kRecordingIntervalError  = "RecordingInterval.error";
    private static final String kFilterChartSubHeader   = "FilterChartSubHeader";
    private static final String kChartDescription       = "ChartDescription";
    private static final String kParameterColumnTitle   = "ParameterColumnTitle";
    private static final String kNoneRowTitle       = "NoneRowTitle";
    /**
     * Label handed to the minutes-and-seconds controls that printRecordingInterval builds.
     */
    private static final String kMinutesSeconds   = "MinutesSeconds";
    private static final String kValueNotFound      = "ValueNotFound";
    private static final String kApplyButton    = "ApplyButton";
    /**
     * Appended to an ObjectId's string form to build the key for that value's row title.
     * outputGridRow builds the same key with a literal ".title", so the two strings must stay
     * equal.
     */
    private static final String kTitleSuffix   = ".title";
    /**
     * Read twice in doGet: once to pick the writer's encoding and once to pass to
     * WebSpec.Generator. A null value means the writer uses the platform default encoding.
     */
    private static final String kCharSet       = "CharacterSet";
    private static final String kLogSizeWarning = "LogSizeWarning";

    // Attributes, observers,
    // these are rows dsCmdEntry of tables and columns
    private static final ObjectId  kEnableLoggingOid=           EnableLogging.kOid;
    /**
     * The sample rate is held in milliseconds. setSampleRate stores seconds times 1000, and
     * printRecordingInterval divides by 1000 to get seconds back.
     */
    private static final ObjectId  kSampleRateOid =          SampleRate.kOid;
    private static final ObjectId kEnableTruncationOid= EnableTruncation.kOid;
    /**
     * The period is in seconds and is matched exactly against the option values built in
     * printDataLogExpirationControl.
     */
    private static final ObjectId kTruncationPeriodOid= TruncationPeriod.kOid;
    /**
     * Read only when kGetDataObjectsFromDataLogger is true. It is expected to hold a Vector of
     * DataLogColumn entries.
     */
    private static final ObjectId kListOfDataObjectsToLogOid= ListOfDataObjectsToLog.kOid;
    /**
     * Holds a Vector of strings, one per chart column. Each string is either an ObjectId's
     * toString form or kNoSelection.
     */
    private static final ObjectId kColumnDisplayListOid= DataLogDisplayList.kOid; // related to rows in the table

    /**
     * These twelve values are offered as grid rows when the list is not taken from the data
     * logger. Each one also needs its ".title" key in theResourceKeys so its row gets a localized
     * name.
     */
    private static final ObjectId  kMinVoltageOid=              MinimumLineVoltage.kOid;
    private static final ObjectId  kMaxVoltageOid=              MaximumLineVoltage.kOid;
    private static final ObjectId  kInputVoltageOid=            InputLineVoltage.kOid;
    private static final ObjectId  kOutputVoltageOid=            OutputLineVoltage.kOid;
    private static final ObjectId  kBattVoltageOid=            BatteryVoltage.kOid;
    private static final ObjectId  kOutputFreqOid=              OutputFrequency.kOid;
    private static final ObjectId  kUPSLoadOid=                 OutputLineLoad.kOid;
    private static final ObjectId  kInternalTempOid=            InternalBatteryTemp.kOid;
    private static final ObjectId  kTempProbe1Oid=              TempProbe1.kOid;
    private static final ObjectId  kTempProbe2Oid=              TempProbe2.kOid;
    private static final ObjectId  kHumidityProbe1Oid=          HumidityProbe1.kOid;
    private static final ObjectId  kHumidityProbe2Oid=          HumidityProbe2.kOid;

    /**
     * Also posted as the value of the grid's leading "none" row, so a column whose none button is
     * chosen stores this same string.
     */
    private static final String     kNoSelection         = "NoSelection";  // value to store when user chooses not selecting a column

    // Constants
    private static final String     kColumnNamePrefix   = "DataLogDisplayColumn.";
    /**
     * Sets how many radio buttons each grid row gets and the length of the default list from
     * getSelectedOids. The posted names run from DataLogDisplayColumn.1 to DataLogDisplayColumn.8.
     */
    private static final int        kMaxDisplayableOids =  8;             // number of columns in the grid
    /**
     * A posted expiration of this value turns truncation off. It is also the value of the first
     * entry in the expiration list.
     */
    private static final int        kNoExpirationValue  = 0;  // no truncation

    private static final int        kSecondsPerDay      = 86400;
    /**
     * A 30-day month is 2,592,000 seconds, so the three-month option is 7,776,000 seconds.
     */
    private static final int        kSecondsPerMonth    = 3600 * 24 * 30;
    /**
     * A 365-day year is 31,536,000 seconds, and half of it, 15,768,000, is the six-month option.
     * All the option values fit well inside an int.
     */
    private static final int        kSecondsPerYear     = 3600 * 24 * 365;
    private static final int        kSecondsPerSixMonths= 3600 * 24 * 365 / 2;
    /**
     * Lower bound in seconds applied on POST. processRecordingInterval raises any smaller
     * submitted interval to this value.
     */
    private static final int        kMinDataLogInterval = 10;
    
    /**
     * With a one-week expiration (604,800 s), an interval of 24 s gives 25,200 entries, which is
     * above this limit, so the warning shows. An interval of 25 s gives 24,192 entries and no
     * warning.
     */
    private static final int        kMaxRecordsPerPurge = 24385;	//24385 records is the worst case limit for purging/truncation

    /**
     * Every localized key the page reads, returned to the framework by getResourceKeys. Adding a
     * new page string or a new grid row means adding its key here.
     */
    protected static final String[] theResourceKeys = {
        DataLogConfigure.kTitleOfPage,
        DataLogConfigure.kDataLogConfigurationHeader,
        DataLogConfigure.kConfigureRecordingParametersSubHeader,
        DataLogConfigure.kEnableDataLogging,
        DataLogConfigure.kEnableDataLoggingHelp,
        DataLogConfigure.kDataLogExpiration,
        DataLogConfigure.kDataLogExpirationHelp,
        DataLogConfigure.kNoExpiration,
        DataLogConfigure.k1DayExpiration,
        DataLogConfigure.k1WeekExpiration,
        DataLogConfigure.k2WeekExpiration,
        DataLogConfigure.k1MonthExpiration,
        DataLogConfigure.k3MonthExpiration,
        DataLogConfigure.k6MonthExpiration,
        DataLogConfigure.k1YearExpiration,
        DataLogConfigure.kRecordingInterval,
        DataLogConfigure.kRecordingIntervalHelp,
        DataLogConfigure.kRecordingIntervalError,
        DataLogConfigure.kMinutesSeconds,
        DataLogConfigure.kFilterChartSubHeader,
        DataLogConfigure.kChartDescription,
        DataLogConfigure.kParameterColumnTitle,
        DataLogConfigure.kNoneRowTitle,

        DataLogConfigure.kMinVoltageOid.toString()+kTitleSuffix,
        DataLogConfigure.kMaxVoltageOid.toString()+kTitleSuffix,
        DataLogConfigure.kInputVoltageOid.toString()+kTitleSuffix,
        DataLogConfigure.kOutputVoltageOid.toString()+kTitleSuffix,                  
        DataLogConfigure.kBattVoltageOid.toString()+kTitleSuffix,
        DataLogConfigure.kOutputFreqOid.toString()+kTitleSuffix,
        DataLogConfigure.kUPSLoadOid.toString()+kTitleSuffix,
        DataLogConfigure.kInternalTempOid.toString()+kTitleSuffix,
        DataLogConfigure.kTempProbe1Oid.toString()+kTitleSuffix,
        DataLogConfigure.kTempProbe2Oid.toString()+kTitleSuffix,
        DataLogConfigure.kHumidityProbe1Oid.toString()+kTitleSuffix,
        DataLogConfigure.kHumidityProbe2Oid.toString()+kTitleSuffix,
        DataLogConfigure.kValueNotFound,		
        DataLogConfigure.kApplyButton,		
        DataLogConfigure.kLogSizeWarning,		        
        DataLogConfigure.kCharSet        
    };

    // If kGetDataObjectsFromDataLogger then get the list of possible data objects available for
    // data logging from the DataLogModule, otherwise display all possibilities for user to choose.
    private static boolean kGetDataObjectsFromDataLogger    = false;
        
    /**
     * Emitted both as the JavaScript function header and as the apply button's handler, so the
     * string must include the parentheses.
     */
    private static String kOnClickValidationFunction = "validateForm()";
    private static String kFormName    = "datalogconfigure";
    /**
     * Both fields are static, so they are shared by every request this class serves. Each holds
     * the last value stored by any GET, not only the current one.
     */
    private static int theRecordingInterval = 0; // temp variable to hold value local between printRecordingInterval and showLogValuesMessage
    private static int theExpirationPeriod  = 0; // temp variable to hold value local between printDataLogExpirationControl and showLogValuesMessage,

    /**
     * Lists the ObjectIds offered as grid rows, in display order. With the flag false, as it is
     * set, the twelve fixed values are returned. With the flag true, the list is taken from each
     * DataLogColumn in the logger's stored vector. A missing vector then yields an empty list, so
     * the grid shows only the none row.
     */
    private Vector getColumnOids(){
        Vector theColumnOids = new Vector();
        // Get the list of possible data objects available for data logging from the DataLogModule.
        if( kGetDataObjectsFromDataLogger == true)
        {
            Vector dataLogColumns = (Vector) get(DataLogConfigure.kListOfDataObjectsToLogOid);
            if( null != dataLogColumns){
                Enumeration it = dataLogColumns.elements();
                while( it.hasMoreElements()){
                    DataLogColumn column = (DataLogColumn) it.nextElement();
                    theColumnOids.add( column.getObjectId());
                }
            }
            else{ // no data logging columns defined
                return theColumnOids;
            }
        }
        else{
            theColumnOids.add(kMinVoltageOid);
            theColumnOids.add(kMaxVoltageOid);
            theColumnOids.add(kInputVoltageOid); 
            theColumnOids.add(kOutputVoltageOid);
            theColumnOids.add(kBattVoltageOid);  
            theColumnOids.add(kOutputFreqOid);
            theColumnOids.add(kUPSLoadOid);
            theColumnOids.add(kInternalTempOid);
            theColumnOids.add(kTempProbe1Oid);
            theColumnOids.add(kTempProbe2Oid);
            theColumnOids.add(kHumidityProbe1Oid);
            theColumnOids.add(kHumidityProbe2Oid);
        }
        return theColumnOids;
    }
    
    // *****************************************************************************************************
    //
    //
    //                               getfunctions get the values local to this servlet's context
    //
    //
    // *****************************************************************************************************

    private Boolean getLoggingState()
    {
      // Returns null when no value is stored. Both callers check for null before using the value.
      return (Boolean) get(DataLogConfigure.kEnableLoggingOid);
    }

    private void setLoggingState(boolean aState)
    {
    	set(DataLogConfigure.kEnableLoggingOid, new Boolean(aState));
    }

    private Boolean getTruncationState()
    {
    	// A null result means the value is missing. printDataLogExpirationControl needs both this
    	// state and the period before it shows the list.
    	return (Boolean) get(DataLogConfigure.kEnableTruncationOid);
    }

    private void setTruncationState(boolean aState)
    {
    	set(DataLogConfigure.kEnableTruncationOid, new Boolean(aState));
    }
  
    private Integer getTruncationPeriod()
    {
    	// Holds the expiration period in seconds; null means it is missing.
    	return (Integer) get(DataLogConfigure.kTruncationPeriodOid);
    }
    
    private void setTruncationPeriod(Integer aPeriod)
    {
    	set(DataLogConfigure.kTruncationPeriodOid, aPeriod);
    }

    private Integer getSampleRate()
    {
      // Holds milliseconds. A null value makes the interval row show the not-found text instead of
      // the controls.
      return (Integer) get(DataLogConfigure.kSampleRateOid);
    }
    
    private void setSampleRate( int aSeconds)
    {
    	set( DataLogConfigure.kSampleRateOid, new Integer( aSeconds) );
    }
    
    /**
     * Stores a shallow copy, so later changes to the caller's vector do not alter the stored list.
     */
    private void setSelectedOids( Vector selectedOids)
    {
        set( DataLogConfigure.kColumnDisplayListOid, selectedOids.clone() );
    }

    /**
     * Returns the stored column list as it is, without copying. When nothing is stored, it returns
     * eight kNoSelection entries so every grid column starts on the none row. The list's size
     * decides how many columns processSelectionGrid reads back.
     */
    private Vector getSelectedOids(){
        // make vector of strings of column values 
        Vector displayedColumns = (Vector) get( DataLogConfigure.kColumnDisplayListOid);
        
        // if no columns are stored, return a list with no selection for every column
        if( displayedColumns == null){
            displayedColumns = new Vector();
            for( int i = 0; i < kMaxDisplayableOids; i++){
                displayedColumns.add( (Object) kNoSelection); // kNoSelection means no selection
            }
            return displayedColumns;
        }
        return displayedColumns;
    }

    // *****************************************************************************************************
    //
    //
    //                               Implemented Methods invoked by Framework
    //
    //
    // *****************************************************************************************************

    /**
     * This constructor sets the security type the framework uses for this servlet.
     */
    public DataLogConfigure() {
       setServletSecurityType(2);
    }

    
    //----------------------------------------------------------------------------
    // Name: doGet
    //
    // Description:  a user uses this page to configure data logging and to
    // choose which logged values are displayed in the chart columns
    //----------------------------------------------------------------------------
    protected void doGet(HttpServletRequest request, HttpServletResponse response,
                               Hashtable params, LocaleData localeData)
                               throws ServletException, IOException
    {


        String value;
        // The help flag is passed to each print method along with that row's localized help text.
        boolean help = parameterHelp();

        //   1. Begin printing html page: access the response output stream
        PrintWriter out;
        // The writer encodes the text in the charset the page declares, or in the platform default
        // when no charset is given.
        String pageCharSet = localeData.getProperty(kCharSet);
        // An unknown charset name makes OutputStreamWriter throw UnsupportedEncodingException, an
        // IOException, before any output is written.
        out = new PrintWriter(pageCharSet == null
                ? new OutputStreamWriter(response.getOutputStream())
                : new OutputStreamWriter(response.getOutputStream(), pageCharSet));

        //   Print page header
        out.print("<html lang=\"");
        // The lang attribute uses Locale.toString, for example "en_US".
        out.print(localeData.getLocale().toString());
        out.println("\">");

        String charSet = localeData.getProperty(kCharSet);
        value = localeData.getProperty(kTitleOfPage);
        WebSpec.Generator(value, out, charSet);
        // The page header is fetched per session id. The form header on the next step is fetched
        // keyed by the servlet path.
        value = (String)get(SecurePageHeader.kOid, getSessionID());
        out.println( value );

        // (2.) Print page frame header
        String pageName = request.getServletPath();
        value = (String)get(SecureFormHeader.kOid, pageName);
        out.println(value);

        // (4.) Page Header
        // HeaderBar(value, linkName, out)
        value = localeData.getProperty(kDataLogConfigurationHeader);
        // The header's help link points into the data log help page at the ConfigureLog anchor.
        WebSpec.HeaderBar(value, "/contexthelp?page=DataLog.htm#ConfigureLog", out);

        // (5.) Sub Header
        // SubHeaderBar(value, out)
        value = localeData.getProperty(kConfigureRecordingParametersSubHeader);
        WebSpec.SubHeaderBar(value, out);

        WebSpec.BlankRow(out);

        // (6.) Enable Data Logging check box
        printEnableDataLoggingCheckBox( out, localeData, help);

        // (7.) Data Log Expiration combo box with help
        printDataLogExpirationControl( out, localeData, help);

        // (8.) Recording Interval can display minutes and seconds – the minimum interval is 10 seconds
        printRecordingInterval( out, localeData, help);

        //    (a) Display a warning sentence if the log's size may grow to be too large.
        if( showLogValuesMessage() == true)
        {
            // This row is printed only after the three controls because showLogValuesMessage reads
            // the static values that printRecordingInterval and printDataLogExpirationControl have
            // just stored. Calling it earlier would test the previous request's values.
            out.println("<tr bgcolor=\"#F7F3F7\">");

            out.println("  <td bgcolor=\"#FFFFFF\" colspan=\"2\" height=\"6\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
            out.println("  <td width=\"15\"><img src=\"/images/invis.gif\" width=\"1\" height=\"1\"></td>");
            out.print("  <td width=\"100%\" colspan=\"3\" class=\"apccontentlabel\">");
            value = localeData.getProperty(kLogSizeWarning);
            out.print(value);
            out.println("</td>");
            out.println("</tr>");
            WebSpec.BlankRow(out);
        }

        // (9.) Sub Header
        // SubHeaderBar(value, out)
        value = localeData.getProperty(kFilterChartSubHeader);
        WebSpec.SubHeaderBar(value, out);
        
        value = localeData.getProperty(kChartDescription);
        WebSpec.LongAnswer(value, out);
        WebSpec.BlankRow(out);

        // Wind up with the footer
        out.println(" </table>");

        // (10.) Output the column parameter names and buttons
        printSelectionGrid( out, localeData, help);

        
        // The apply button comes after the grid. Its handler is the validateForm script that
        // printRecordingInterval already wrote into the page.
        printApplyButton( out, localeData, help);
        
        // -- Page and Document End --
        out.println("</form>");
        out.println("</body>");
        out.println("</html>");
        // Closing the PrintWriter flushes the encoded text and closes the response stream.
        out.close();
    }

    // Store the submitted settings and redirect back to this page
    protected void doPost(HttpServletRequest request, HttpServletResponse response,
                               Hashtable params, LocaleData localeData)
                               throws ServletException, IOException
    {
        // The first three process methods leave a setting unchanged when its field is absent from
        // the post. The grid is different: any column with no posted value becomes kNoSelection.
        processEnableDataLoggingCheckbox( params);
        processDataLogExpirationControl( params, localeData);
        processRecordingInterval( params);
        processSelectionGrid( params);

        // The redirect makes the browser fetch the page again with GET, which reprints the stored
        // values. The session id is carried in the query under the field name stored for
        // AuthenticationFieldName.
        String authFieldName = (String) get(AuthenticationFieldName.kOid);
        String authParameter = authFieldName + "=" + getSessionID();
        response.sendRedirect("/datalogconfigure?" + authParameter);
    }

    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }

    protected String getResourceFilename()
    {
        return theResourceFile;
    }

    /**
     * Prints the apply button in its own full-width table between blank rows, with
     * kOnClickValidationFunction as its handler.
     */
    private void printApplyButton( PrintWriter out, LocaleData localeData, boolean help)
    {
        out.println("<table border=\"0\" bgcolor=\"#FFFFFF\" width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
        WebSpec.BlankRow(out);
        
        String value = localeData.getProperty(kApplyButton);
        WebSpec.ValidatingButton( value, kOnClickValidationFunction, out);
        
        WebSpec.BlankRow(out);
        out.println("</table>");
    }
    
    
    /**
     * Builds a leading none row, then one row per candidate value, each with eight radio buttons.
     * Buttons in the same column share a name, so each column holds a single choice. Which button
     * starts checked comes from getSelectedOids.
     */
    private void printSelectionGrid( PrintWriter out, LocaleData localeData, boolean help)
    {
        out.println("<table border=\"0\" bgcolor=\"#FFFFFF\" width=\"100%\" cellspacing=\"3\" cellpadding=\"0\">");
        String column;

        Vector displayedColumns = getSelectedOids();

        String value = localeData.getProperty(kParameterColumnTitle);
        outputGrayBar( value, out);

        // note, any printed representations of Oids will do, but perhaps we will interpret them in the future
        column = kNoSelection;
        outputGridRow( localeData, column, out, displayedColumns);

        Enumeration itColumns = getColumnOids().elements();
        while( itColumns.hasMoreElements())
        {
            // Row values use the ObjectId's toString form. That is the same string
            // processSelectionGrid stores and outputGridRow compares against.
            column = ((ObjectId)itColumns.nextElement()).toString();
            outputGridRow( localeData, column, out, displayedColumns);
        }
        out.println("</table>");
    }

    /**
     * The field name here is the same string as kEnableDataLogging, which
     * processEnableDataLoggingCheckbox reads back. When the stored state is missing, the localized
     * not-found text is shown in place of the checkbox.
     */
    private void printEnableDataLoggingCheckBox( PrintWriter out, LocaleData localeData, boolean help)
    {
        String value = localeData.getProperty(kEnableDataLogging);
        String helpValue = localeData.getProperty(kEnableDataLoggingHelp);
        String attrName = "EnableDataLogging";
        // get enable data logging state from data log configuration module

        Boolean enabled = getLoggingState();
        
        if( null != enabled ){
            WebSpec.MakeLabelAndCheckBox( value, attrName, enabled, helpValue, help, out);
        }
        else{
            String notFound = localeData.getProperty(kValueNotFound);
            WebSpec.MakeLabelAndValue( value, notFound, null, helpValue, help, out);
        }
        WebSpec.BlankRow(out);
    }

    
    // Process the desired duration for log entry expiration (possibly no expiration)
    private void printDataLogExpirationControl( PrintWriter out, LocaleData localeData, boolean help)
    {
        String value = localeData.getProperty(kDataLogExpiration);
        String helpValue = localeData.getProperty(kDataLogExpirationHelp);
        String attrName = "DataLogExpiration";

        // get truncation period from data log configuration module
        Boolean enabled = getTruncationState();
        Integer result = getTruncationPeriod();

        if( enabled != null && result != null )
        {
            int  intResult = result.intValue();
            int selected_index = 0;
            Vector displayStrings = new Vector();
            displayStrings.add( localeData.getProperty(kNoExpiration) );
            displayStrings.add( localeData.getProperty(k1DayExpiration) );
            displayStrings.add( localeData.getProperty(k1WeekExpiration) );
            displayStrings.add( localeData.getProperty(k2WeekExpiration) );
            displayStrings.add( localeData.getProperty(k1MonthExpiration) );
            displayStrings.add( localeData.getProperty(k3MonthExpiration) );
            displayStrings.add( localeData.getProperty(k6MonthExpiration) );
            displayStrings.add( localeData.getProperty(k1YearExpiration) );

            // value is going to be in seconds and will be compared to value in web page
            Vector values = new Vector();
            // Position i here pairs with position i in displayStrings, so both lists must be
            // edited together.
            values.add(new Integer(0));
            values.add(new Integer(kSecondsPerDay));
            values.add(new Integer(7 * kSecondsPerDay));
            values.add(new Integer(2 * 7 * kSecondsPerDay));
            values.add(new Integer(kSecondsPerMonth));
            values.add(new Integer(3 * kSecondsPerMonth));
            values.add(new Integer(kSecondsPerSixMonths));
            values.add(new Integer(kSecondsPerYear));

           if( enabled.booleanValue() == true){
                theExpirationPeriod = intResult; 
            } else{
                theExpirationPeriod = 0;
            }
            
            if( enabled.booleanValue() == true ){ // see which index to highlight, if enabled is false, just show "no expiration" time
                // The case labels are the same compile-time constants used to build the values
                // list, so a period saved from this list always maps back to its own entry. Keep
                // the two in step when adding options.
                switch ( intResult )
                {
                  case kSecondsPerDay:
                    selected_index = 1;
                    break;
                  case 7 * kSecondsPerDay:
                    selected_index = 2;
                    break;
                  case 2 * 7 * kSecondsPerDay:
                    selected_index = 3;
                    break;
                  case kSecondsPerMonth:
                    selected_index = 4;
                    break;
                  case 3 * kSecondsPerMonth:
                    selected_index = 5;
                    break;
                  case kSecondsPerSixMonths:
                    selected_index = 6;
                    break;
                  case kSecondsPerYear:
                    selected_index = 7;
                    break;
                  // A period not on the list, such as ten days (864,000 s), shows as no expiration
                  // even though truncation is on. theExpirationPeriod still carries the real
                  // period.
                  default:
                    selected_index = 0;
                    break;
                }
            }

            WebSpec.MakeLabelAndControl(value, "", displayStrings, values, selected_index,
                       attrName, helpValue, help, out);
        }
        else
        {
            String notFound = localeData.getProperty(kValueNotFound);
            WebSpec.MakeLabelAndValue(value, notFound, null, helpValue, help, out);
        }
        WebSpec.BlankRow(out);
    }

    // Process the desired data sample rate – the subcomponents may not be zero and the period is at least 10 seconds
    private void printRecordingInterval( PrintWriter out, LocaleData localeData, boolean help)
    {
        // Writes the validation script first and then the minutes-and-seconds controls. The script
        // blocks submission only when the logging box is checked and both minutes and seconds read
        // 0. Other intervals under 10 seconds pass the script and are raised to 10 on POST.
        String value = localeData.getProperty(kRecordingInterval);
        String helpValue = localeData.getProperty(kRecordingIntervalHelp);
        String attrName = "RecordingInterval";

        out.println("<SCRIPT Language=\"JavaScript\">");
        out.println("<!--");
        out.println("");

        out.println("function getSelectValue(selectObject) {");
        // Returns the option's text, not its value. JavaScript's == turns the text "0" into the
        // number 0, so the zero test works on the visible label.
        out.println("  return selectObject.options[selectObject.selectedIndex].text");
        out.println("}");
        out.println("");

        out.print("function "); out.print( kOnClickValidationFunction); out.println(" {");
        out.println("    var ok_to_submit = true");
        // The script finds the form and its fields by these exact names. Renaming the form or the
        // fields where they are emitted would break the check.
        out.println("    var this_form = document[\"/datalogconfigure\"]");        
        out.println("    var minutes_control = this_form[\"new.minute.RecordingInterval\"]");
        out.println("    var minutes = getSelectValue(minutes_control)");
        out.println("    var seconds_control = this_form[\"new.second.RecordingInterval\"]");
        out.println("    var seconds = getSelectValue(seconds_control)");
        out.println("    var enabled = this_form[\"new.EnableDataLogging\"].checked");
        out.println("    if (enabled) {");
        out.println("        if (minutes == 0) {");
        out.println("            if (seconds == 0) {");
        out.println("                ok_to_submit = false");
        out.print("                alert(\""); out.print(localeData.getProperty(kRecordingIntervalError)); out.println("\")");
        out.println("            }");
        out.println("        }");
        out.println("    }");
        out.println("    return ok_to_submit");
        out.println("}");
        out.println("//-->");
        out.println("</SCRIPT>");

        Integer dataLogRate = getSampleRate();
        if( dataLogRate != null){
            // Integer division drops any sub-second part: 15,500 ms becomes 15 s. A stored 90,000
            // ms is passed to the controls as 90 total seconds.
            int logRate_InSeconds = dataLogRate.intValue()/1000; // store the seconds parameter in temp variable while in scope.
            // This static field is what showLogValuesMessage divides by. When the rate is missing,
            // the field is not reset.
            theRecordingInterval = logRate_InSeconds; // save this value
            WebSpec.MakeMinutesAndSecondsControls(value, attrName, 
                                                  localeData.getProperty(kMinutesSeconds), 
                                                  logRate_InSeconds, 
                                                  localeData.getProperty(kRecordingIntervalHelp), help, out);
        }
        else{
            String notFound = localeData.getProperty(kValueNotFound);
            WebSpec.MakeLabelAndValue( value, notFound, null, helpValue, help, out);
        }
        WebSpec.BlankRow(out);
    }

    /**
     * Builds the new column list from the posted radio groups DataLogDisplayColumn.1 to N, where N
     * is the size of the currently stored list (eight by default). A column with no posted value
     * becomes kNoSelection. Otherwise the first posted string is stored as it is.
     */
    private void processSelectionGrid( Hashtable params)
    {
        // record the oid selected for each column
        Vector newSelectedOids = new Vector();

        // getSelectedOids is called again on each pass. Its size cannot change during the loop
        // because the new list is stored only afterwards.
        for( int i = 0; i < getSelectedOids().size(); i++)
        {
            String parameterName = kColumnNamePrefix+Integer.toString( i+1);
            // Parameters map each name to a String array, as in a servlet parameter map, and only
            // the first entry is used.
            String[] paramValues = (String[])params.get( parameterName);
            
            if( paramValues != null) {
                // Adding at index i when the list already has i entries appends, so position i
                // always holds column i+1.
                newSelectedOids.add( i, paramValues[0]);
            } else {
                // Nothing selected for this column, fill in the no selection value
                newSelectedOids.add( i, kNoSelection);
                
            }  
        }
        setSelectedOids( newSelectedOids);
    }
    /**
     * A null result means no checkbox state was recovered from the post, so the stored state is
     * kept.
     */
    private void processEnableDataLoggingCheckbox( Hashtable params)
    {
        Boolean enabledLoggingState = WebSpec.processCheckBox( params, kEnableDataLogging);
        if( null != enabledLoggingState)
        {
            setLoggingState( enabledLoggingState);
        }
    }

    private void processDataLogExpirationControl( Hashtable params, LocaleData localeData)
    {
        // The posted value is one of the second values from the expiration list.
        String value = WebSpec.getNewValue(params, kDataLogExpiration); // get the seconds of truncation allowed for log entries, 0 means no expiration
        if( null != value)
        {
            // Text that is not a number makes parseInt throw NumberFormatException.
            int newValue = Integer.parseInt( value);

            // Choosing no expiration only turns truncation off and keeps the old period.
            // printDataLogExpirationControl still shows index 0 because truncation is off.
            if( kNoExpirationValue == newValue)
              setTruncationState( false); // disable truncation
            else
            {
              setTruncationPeriod( new Integer( newValue)); // store the user's desired value
              setTruncationState( true); // enable the truncation, so that the new value will take effect
            }
        }
    }
    /**
     * The posted minutes and seconds are treated as a total in seconds, and anything under 10 is
     * raised to 10. For example, 0 min 5 s is stored as 10,000 ms, and 2 min 30 s gives 150 s,
     * stored as 150,000 ms.
     */
    private void processRecordingInterval( Hashtable params)
    {
        Integer result = WebSpec.processMinutesAndSeconds( params, kRecordingInterval) ;
        if( null != result)
        {
            if( result.intValue() < kMinDataLogInterval)
            {
              result = new Integer(kMinDataLogInterval);  // setting to minimum allowed sample rate
            }
            int newIntervalSeconds = result.intValue();
            // store the new sample rate
            setSampleRate( newIntervalSeconds * 1000);
        }
    }
    
    /**
     * Header row: a blank indent cell, the label cell at 28% width, then eight cells labelled Col
     * 1 to Col 8 at 9% each. That makes 28 + 8 × 9 = 100%, matching the cells outputGridRow
     * prints.
     */
    private void outputGrayBar( String aColumnParameter, PrintWriter out)
    {
        out.println("<tr> ");
        out.println("<td bgcolor=\"#FFFFFF\" nowrap>&nbsp;&nbsp;</td>");
        out.print("<td nowrap width =\"28%\" bgcolor=\"#CCCCCC\" class=\"apcchartvalue\">&nbsp;&nbsp;"); out.println(aColumnParameter); out.println("</td>");

        // ...prepare one column per available display parameter for this grid.
        for( int i = 0; i < kMaxDisplayableOids; i++){
            out.print("<td nowrap width =\"9%\" bgcolor=\"#CCCCCC\" align=\"center\" class=\"apcchartvalue\">");
            out.println( "Col "+ Integer.toString( i+1));
            out.println("</td>");
        }
    }

    /**
     * Prints one grid row: a title cell, then eight radio buttons, each named for its column and
     * carrying columnName as its value. The title comes from the "<columnName>.title" property,
     * and the none row uses kNoneRowTitle. A missing property falls back to the raw name.
     */
    private void outputGridRow( LocaleData localeData, String columnName, PrintWriter out, Vector oidsCurrentlyDisplayed)
    {
        out.println("<tr>");
        
        // mini-column for text indenting
        out.println("<td bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\"></td>");

        out.println("<td nowrap width =\"28%\" bgcolor=\"#F7F3F7\" class=\"apcchartvalue\"> &nbsp;");

        // get the title of this ObjectId, which is a column in the table
        String columnTitleStr = null;
        if( columnName.equals( kNoSelection)){
            columnTitleStr = localeData.getProperty( kNoneRowTitle);
        } else {
            columnTitleStr = localeData.getProperty( columnName + ".title");
        }
        if( columnTitleStr == null){ // just in case
            columnTitleStr = columnName;
        }
        out.println( columnTitleStr + "</td>");

        // ...prepare one column per available display parameter for this grid.
        for( int i = 0; i < kMaxDisplayableOids; i++){
            out.println("<td nowrap width =\"9%\" align=\"center\" bgcolor=\"#F7F3F7\"> ");
            out.println("<input type=\"radio\" name=\""+ kColumnNamePrefix + Integer.toString( i+1)+ "\"");
            out.println(            " value=\""+ columnName + "\"");
            // select if current value matches
            if( i < oidsCurrentlyDisplayed.size() && ((String)oidsCurrentlyDisplayed.elementAt(i)).equals( columnName))
              out.println(" CHECKED ");
              out.println(">");
            out.println("</td>");
        }
        out.println("</tr>");
    }


    // if the truncation_period_seconds divided by sample_rate_seconds is greater than kMaxRecordsPerPurge,
    // or there is no expiration, display a warning message to the user that too many logged values could
    // be kept in the log.
    private boolean showLogValuesMessage()
    {
        boolean value = false;

        float expected_max_log_entries = 0.0f;

        Boolean enableendLoggingState = getLoggingState();
        // calculate for the max number of logged values in the expected lifetime of the log
        if( 0 != theRecordingInterval &&
            enableendLoggingState != null && enableendLoggingState)
        {
            // The division is on ints, so the quotient is truncated before the float comparison.
            // One year (31,536,000 s) at 10 s gives 3,153,600 and warns, while one day (86,400 s)
            // at 10 s gives 8,640 and does not. An expiration of 0, from no expiration or
            // truncation off, always warns.
            if( (theExpirationPeriod / theRecordingInterval) > (float) kMaxRecordsPerPurge ||
                theExpirationPeriod == 0)
                // we can display a warning message
                value = true;
        }
        return value;
    }
}
