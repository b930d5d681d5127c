/*
 * Renders and processes a web page for the data logger's settings: whether logging is on, how long
 * records are kept before truncation, the recording interval, and which parameter is shown in each
 * of eight chart columns. doGet reads each setting with get, emits form controls built mostly by
 * WebSpec, and shows a "value not found" row for any setting that comes back null. doPost reads
 * the submitted fields in a fixed order, writes each present value back with set, and redirects to
 * the same page with the session ID in the query string. The two halves share the field names,
 * kNoSelection and the column radio names, so renaming one side breaks the other.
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
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The purpose of the DataLogConfigure Servlet is to provide
 * customers with a friendly means to configure datalog timing
 * parameters.
 */
public class DataLogConfigure extends M11Servlet {
	/**
	 * Bundle base name handed out by getResourceFilename; its properties supply the texts looked
	 * up through LocaleData.
	 */
	private final String theResourceFile =
		"com.meldevo.m11.components.http.servlet.I18N.DataLogConfigure";
	/**
	 * Property keys for page texts; kEnableDataLogging, kDataLogExpiration and kRecordingInterval
	 * also serve as form field names, so the GET and POST sides must agree on them.
	 */
	private static final String kTitleOfPage =
		"TitleOfPage";
	private static final String kDataLogConfigurationHeader =
		"DataLogConfigurationHeader";
	private static final String kConfigureRecordingParametersSubHeader =
		"ConfigureRecordingParametersSubHeader";
	private static final String kEnableDataLogging =
		"EnableDataLogging";
	private static final String kEnableDataLoggingHelp =
		"EnableDataLogging.help";
	private static final String kDataLogExpiration =
		"DataLogExpiration";
	private static final String kDataLogExpirationHelp =
		"DataLogExpiration.help";
	private static final String kNoExpiration =
		"NoExpiration";
	private static final String k1DayExpiration =
		"1DayExpiration";
	private static final String k1WeekExpiration =
		"1WeekExpiration";
	private static final String k2WeekExpiration =
		"2WeekExpiration";
	private static final String k1MonthExpiration =
		"1MonthExpiration";
	private static final String k3MonthExpiration =
		"3MonthExpiration";
	private static final String k6MonthExpiration =
		"6MonthExpiration";
	private static final String k1YearExpiration =
		"1YearExpiration";
	private static final String kRecordingInterval =
		"RecordingInterval";
	private static final String kRecordingIntervalHelp =
		"RecordingInterval.help";
	private static final String kRecordingIntervalError =
		"RecordingInterval.error";
	private static final String kFilterChartSubHeader =
		"FilterChartSubHeader";
	private static final String kChartDescription =
		"ChartDescription";
	private static final String kParameterColumnTitle =
		"ParameterColumnTitle";
	private static final String kNoneRowTitle =
		"NoneRowTitle";
	private static final String kMinutesSeconds =
		"MinutesSeconds";
	private static final String kValueNotFound =
		"ValueNotFound";
	private static final String kApplyButton =
		"ApplyButton";
	private static final String kTitleSuffix =
		".title";
	/**
	 * Names the property holding the encoding used for both the response writer and the page head
	 * from WebSpec.Generator.
	 */
	private static final String kCharSet =
		"CharacterSet";
	/**
	 * Setting OIDs that the private getters and setters pass to get and set.
	 */
	private static final ObjectId kEnableLoggingOid =
		EnableLogging.kOid;
	private static final ObjectId kSampleRateOid =
		SampleRate.kOid;
	private static final ObjectId kEnableTruncationOid =
		EnableTruncation.kOid;
	private static final ObjectId kTruncationPeriodOid =
		TruncationPeriod.kOid;
	private static final ObjectId kListOfDataObjectsToLogOid =
		ListOfDataObjectsToLog.kOid;
	private static final ObjectId kColumnDisplayListOid =
		DataLogDisplayList.kOid;

	// Various OIDs used by this class
	private static final ObjectId kMinVoltageOid =
		MinimumLineVoltage.kOid;
	private static final ObjectId kMaxVoltageOid =
		MaximumLineVoltage.kOid;
	private static final ObjectId kInputVoltageOid =
		InputLineVoltage.kOid;
	private static final ObjectId kOutputVoltageOid =
		OutputLineVoltage.kOid;
	private static final ObjectId kBattVoltageOid =
		BatteryVoltage.kOid;
	private static final ObjectId kOutputFreqOid =
		OutputFrequency.kOid;
	private static final ObjectId kUPSLoadOid =
		OutputLineLoad.kOid;
	private static final ObjectId kInternalTempOid =
		InternalBatteryTemp.kOid;
	private static final ObjectId kTempProbe1Oid =
		TempProbe1.kOid;
	private static final ObjectId kTempProbe2Oid =
		TempProbe2.kOid;
	private static final ObjectId kHumidityProbe1Oid =
		HumidityProbe1.kOid;
	private static final ObjectId kHumidityProbe2Oid =
		HumidityProbe2.kOid;
	/**
	 * Sentinel for an empty chart column: it is the radio value of the None row and the default
	 * entry of the display list.
	 */
	private static final String kNoSelection =
		"NoSelection";

	/**
	 * The following string is used as a prefix to every display column radio button name.
	 */
	private static final String kColumnNamePrefix =
		"DataLogDisplayColumn.";
	/**
	 * Number of chart columns; each column is one radio group, and the default display list has
	 * this many entries.
	 */
	private static final int kMaxDisplayableOids = 8;
	private static final int kNoExpirationValue = 0;
	private static final int kSecondsPerDay = 60 * 60 * 24;
	/**
	 * Thirty days, 2592000 seconds, equal to the kSecondsPerDay * 30 offered in the expiration
	 * list, so a stored one-month period is shown selected again.
	 */
	private static final int kSecondsPerMonth = (int) (30 * 24 * 60 * 60);
	private static final int kSecondsPerYear = kSecondsPerDay * 365;
	/**
	 * 15768000 seconds is 182.5 days; the same constant is offered in the list and matched in the
	 * switch, so this choice round-trips.
	 */
	private static final int kSecondsPerSixMonths = 15768000;
	/**
	 * Smallest recording interval in seconds; processRecordingInterval raises anything lower to
	 * this.
	 */
	private static final int kMinDataLogInterval = 10;
	/**
	 * Every key the page reads from LocaleData, including one "<oid>.title" key per chart
	 * parameter that outputGridRow looks up for row labels.
	 */
	protected static final String theResourceKeys[] = {
		kTitleOfPage,
		kDataLogConfigurationHeader,
		kConfigureRecordingParametersSubHeader,
		kEnableDataLogging,
		kEnableDataLoggingHelp,
		kDataLogExpiration,
		kDataLogExpirationHelp,
		kNoExpiration,
		k1DayExpiration,
		k1WeekExpiration,
		k2WeekExpiration,
		k1MonthExpiration,
		k3MonthExpiration,
		k6MonthExpiration,
		k1YearExpiration,
		kRecordingInterval,
		kRecordingIntervalHelp,
		kRecordingIntervalError,
		kMinutesSeconds,
		kFilterChartSubHeader,
		kChartDescription,
		kParameterColumnTitle,
		kNoneRowTitle,
		kMinVoltageOid.toString() + kTitleSuffix,
		kMaxVoltageOid.toString() + kTitleSuffix,
		kInputVoltageOid.toString() + kTitleSuffix,
		kOutputVoltageOid.toString() + kTitleSuffix,
		kBattVoltageOid.toString() + kTitleSuffix,
		kOutputFreqOid.toString() + kTitleSuffix,
		kUPSLoadOid.toString() + kTitleSuffix,
		kInternalTempOid.toString() + kTitleSuffix,
		kTempProbe1Oid.toString() + kTitleSuffix,
		kTempProbe2Oid.toString() + kTitleSuffix,
		kHumidityProbe1Oid.toString() + kTitleSuffix,
		kHumidityProbe2Oid.toString() + kTitleSuffix,
		kValueNotFound,
		kApplyButton,
		kCharSet
	};
	/**
	 * Selects where the grid rows come from; as initialized it is false, so getColumnOids returns
	 * the fixed list.
	 */
	private static boolean kGetDataObjectsFromDataLogger = false;
	/**
	 * Includes the parentheses because the same text is printed as the script's function
	 * declaration and passed as the Apply button's click handler.
	 */
	private static String kOnClickValidationFunction =
		"validateForm()";
	/**
	 * Used both for the script's document["/datalogconfigure"] form lookup and as the redirect
	 * target in doPost.
	 */
	private static String kFormName =
		"datalogconfigure";
	/**
	 * Lists the OIDs offered as grid rows: either the objects the logger records, taken from the
	 * list of DataLogColumn entries (empty if that list is null), or the twelve fixed power and
	 * environment OIDs.
	 */
	private Vector getColumnOids() {
		Vector result = new Vector();
		if (kGetDataObjectsFromDataLogger) {
			Vector dataLogOids =
				(Vector) get(kListOfDataObjectsToLogOid);
			if (null != dataLogOids) {
				for (Enumeration e = dataLogOids.elements();
					 e.hasMoreElements();) {
					result.add(
						((DataLogColumn) e.nextElement()).getObjectId());
				}
			} else {
				return result;
			}
		} else {
			result.add(kMinVoltageOid);
			result.add(kMaxVoltageOid);
			result.add(kInputVoltageOid);
			result.add(kOutputVoltageOid);
			result.add(kBattVoltageOid);
			result.add(kOutputFreqOid);
			result.add(kUPSLoadOid);
			result.add(kInternalTempOid);
			result.add(kTempProbe1Oid);
			result.add(kTempProbe2Oid);
			result.add(kHumidityProbe1Oid);
			result.add(kHumidityProbe2Oid);
		}
		return (result);
	}
	/**
	 * Each getter casts get's result, and the print methods treat a null as "value not found".
	 */
	private Boolean getLoggingState() {
		Boolean result =
			(Boolean) get(kEnableLoggingOid);
		return result;
	}
	private void setLoggingState(boolean state) {
		set(kEnableLoggingOid, new Boolean(state));
	}
	private Boolean getTruncationState() {
		Boolean result =
			(Boolean) get(kEnableTruncationOid);
		return result;
	}
	private void setTruncationState(boolean state) {
		set(kEnableTruncationOid, new Boolean(state));
	}
	private Integer getTruncationPeriod() {
		Integer result =
			(Integer) get(kTruncationPeriodOid);
		return result;
	}
	private void setTruncationPeriod(Integer period) {
		set(kTruncationPeriodOid, period);
	}
	private Integer getSampleRate() {
		Integer result =
			(Integer) get(kSampleRateOid);
		return result;
	}
	private void setSampleRate(int rate) {
		set(kSampleRateOid, new Integer(rate));
	}
	/**
	 * Stores a shallow copy, so later changes to the caller's Vector do not reach the stored list.
	 */
	private void setSelectedOids(Vector cloneme) {
		set(kColumnDisplayListOid, cloneme.clone());
	}
	/**
	 * Falls back to eight kNoSelection entries when nothing is stored, so a fresh page has every
	 * column unset and the POST loop still reads eight fields.
	 */
	private Vector getSelectedOids() {
		Vector result =
			(Vector) get(kColumnDisplayListOid);
		if (null == result) {
			result = new Vector();
			for (int i = 0; i < kMaxDisplayableOids; i++) {
				result.add(kNoSelection);
			}
		}
		return (result);
	}
	/**
	 * This constructor is used to set the Security type for this servlet
	 */
	public DataLogConfigure() {
		super();
		setServletSecurityType(2);
	}
	/**
	 * doGet is called when a user is visiting the page. It prints the
	 * data log configuration form: recording parameters and the
	 * chart column selection grid.
	 *
	 * @param  request the client's request
	 * @param  response the client's response
	 * @param  arguments and parameters that came in on the request line of
	 * 		the incoming URL.
	 * @param data the locale data used for the page texts
	 *
	 * @exception ServletException If some unexpected servlet error occurs.
	 * @exception IOException      If an I/O error occurs.
	 */
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable arguments,
		LocaleData data)
		throws ServletException, IOException {
		// Computed once and passed to every print method, which forward it to the WebSpec control
		// builders.
		boolean parameterHelp = parameterHelp();
		// The writer uses the locale's charset so localized texts are encoded as the page
		// declares.
		PrintWriter out =
			new PrintWriter(new OutputStreamWriter(response.getOutputStream(), data.getProperty(kCharSet)));
		out.print("<html lang=\"");
		out.print(data.getLocale().toString());
		out.println("\">");
		String charset = data.getProperty(kCharSet);
		WebSpec.Generator(data.getProperty(kTitleOfPage), out, charset);
		// The page header is fetched by session ID and the form header by servlet path, so the
		// posted form returns to this servlet.
		out.println(
			(String) get(SecurePageHeader.kOid, getSessionID()));
		String servletName = request.getServletPath();
		out.println(
			(String) get(SecureFormHeader.kOid, servletName));
		WebSpec.HeaderBar(
			data.getProperty(kDataLogConfigurationHeader),
			"/contexthelp?page=DataLog.htm#ConfigureLog",
			out);
		WebSpec.SubHeaderBar(
			data.getProperty(kConfigureRecordingParametersSubHeader),
			out);
		// Rows come in this order: logging checkbox, expiration, interval, then the chart
		// description.
		WebSpec.BlankRow(out);
		printEnableDataLoggingCheckBox(out, data, parameterHelp);
		printDataLogExpirationControl(out, data, parameterHelp);
		printRecordingInterval(out, data, parameterHelp);
		WebSpec.SubHeaderBar(
			data.getProperty(kFilterChartSubHeader),
			out);
		WebSpec.LongAnswer(data.getProperty(kChartDescription), out);
		WebSpec.BlankRow(out);
		// Closes the parameter table; the grid and Apply button each print a complete table of
		// their own after it.
		out.println(" </table>");
		// The radio grid and Apply button must come before </form> so that their values are
		// posted.
		printSelectionGrid(out, data, parameterHelp);
		printApplyButton(out, data, parameterHelp);
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
		out.close();
	}
	/**
	 * doPost is called when a user has submitted data log configuration
	 * changes. It stores them and redirects back to the page.
	 *
	 * @param request the client's request
	 * @param response the client's response
	 * @param  arguments and parameters that came in on the request line of
	 * 		the incoming URL.
	 * @param data the locale data used for the page texts
	 *
	 * @exception ServletException If some unexpected servlet error occurs.
	 * @exception IOException If an I/O error occurs.
	 */
	protected void doPost(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable arguments,
		LocaleData data)
		throws ServletException, IOException {
		// Each process step changes a setting only when its field is present, so a partial post
		// leaves the other settings as they were.
		processEnableDataLoggingCheckbox(arguments);
		processDataLogExpirationControl(arguments, data);
		processRecordingInterval(arguments);
		processSelectionGrid(arguments);
		// Builds e.g. "/datalogconfigure?NAME=ID" from the authentication field name and session
		// ID, keeping the session after the redirect.
		String cookieName =
			(String) get(AuthenticationFieldName.kOid);
		String modifiedResource =
			cookieName + "=" + getSessionID();
		modifiedResource = kFormName + "?" + modifiedResource;
		response.sendRedirect("/" + modifiedResource);
	}
	/**
	 * Supplies the key list and bundle name that describe where the page texts come from.
	 */
	protected String[] getResourceKeys() {
		return (theResourceKeys);
	}
	protected String getResourceFilename() {
		return (theResourceFile);
	}
	private void printApplyButton(
		PrintWriter out,
		LocaleData data,
		boolean parameterHelp) {
		out.println(
			"<table border=\"0\" bgcolor=\"#FFFFFF\""
				+ " width=\"100%\" cellspacing=\"0\" cellpadding=\"0\">");
		WebSpec.BlankRow(out);
		// The button calls validateForm(), which printRecordingInterval emits, so both must stay
		// on the page together.
		WebSpec.ValidatingButton(
			data.getProperty(kApplyButton),
			kOnClickValidationFunction,
			out);
		WebSpec.BlankRow(out);
		out.println("</table>");
	}
	private void printSelectionGrid(
		PrintWriter out,
		LocaleData data,
		boolean parameterHelp) {
		out.println(
			"<table border=\"0\" bgcolor=\"#FFFFFF\""
				+ " width=\"100%\" cellspacing=\"3\" cellpadding=\"0\">");
		// Read once so every row marks its checked radios against the same list.
		Vector selectedOids = getSelectedOids();
		outputGrayBar(data.getProperty(kParameterColumnTitle), out);
		// The None row comes first, so a column can be cleared by choosing kNoSelection.
		outputGridRow(data, kNoSelection, out, selectedOids);
		for (Enumeration columnOids = getColumnOids().elements();
			 columnOids.hasMoreElements();
		) {
			outputGridRow(
				data,
				((ObjectId) columnOids.nextElement()).toString(),
				out,
				selectedOids);
		}
		out.println("</table>");
	}
	private void printEnableDataLoggingCheckBox(
		PrintWriter out,
		LocaleData data,
		boolean parameterHelp) {
		Boolean state = getLoggingState();
		// A null state gives a read-only "value not found" row in place of the checkbox, so no
		// field is posted and the state stays unchanged.
		if (null != state) {
			WebSpec.MakeLabelAndCheckBox(
				data.getProperty(kEnableDataLogging),
				kEnableDataLogging,
				state,
				data.getProperty(kEnableDataLoggingHelp),
				parameterHelp,
				out);
		} else {
			WebSpec.MakeLabelAndValue(
				data.getProperty(kEnableDataLogging),
				data.getProperty(kValueNotFound),
				null,
				data.getProperty(kEnableDataLoggingHelp),
				parameterHelp,
				out);
		}
		WebSpec.BlankRow(out);
	}
	private void printDataLogExpirationControl(
		PrintWriter out,
		LocaleData data,
		boolean parameterHelp) {
		Boolean enablevalue = getTruncationState();
		Integer durationvalue = getTruncationPeriod();
		// The control is shown only when both truncation settings are readable; otherwise one
		// read-only row stands in for it.
		if (enablevalue != null && durationvalue != null) {
			int currentduration = 0;
			// labels and values are parallel: index n of each describes the same choice, and the
			// switch below returns that index.
			Vector labels = new Vector();
			labels.add(data.getProperty(kNoExpiration));
			labels.add(data.getProperty(k1DayExpiration));
			labels.add(data.getProperty(k1WeekExpiration));
			labels.add(data.getProperty(k2WeekExpiration));
			labels.add(data.getProperty(k1MonthExpiration));
			labels.add(data.getProperty(k3MonthExpiration));
			labels.add(data.getProperty(k6MonthExpiration));
			labels.add(data.getProperty(k1YearExpiration));
			Vector values = new Vector();
			values.add(new Integer(kNoExpirationValue));
			values.add(new Integer(kSecondsPerDay));
			values.add(new Integer(kSecondsPerDay * 7));
			values.add(new Integer(kSecondsPerDay * 14));
			values.add(new Integer(kSecondsPerDay * 30));
			values.add(new Integer(kSecondsPerDay * 90));
			values.add(new Integer(kSecondsPerSixMonths));
			values.add(new Integer(kSecondsPerDay * 365));
			// Disabled truncation always selects index 0, "no expiration", whatever period is
			// stored.
			if (enablevalue.booleanValue()) {
				int value = durationvalue.intValue();
				switch (value) {
					case (60 * 60 * 24) :
						currentduration = 1;
						break;
					case (60 * 60 * 24 * 7) :
						currentduration = 2;
						break;
					case (60 * 60 * 24 * 7 * 2) :
						currentduration = 3;
						break;
					// Example: a stored period of 2592000 equals kSecondsPerMonth, giving index 4,
					// the one-month label.
					case (kSecondsPerMonth) :
						currentduration = 4;
						break;
					case (kSecondsPerMonth * 3) :
						currentduration = 5;
						break;
					case (kSecondsPerSixMonths) :
						currentduration = 6;
						break;
					case (kSecondsPerYear) :
						currentduration = 7;
						break;
					// A period that matches no listed choice also shows as index 0.
					default :
						currentduration = 0;
				}
			}
			WebSpec.MakeLabelAndControl(
				data.getProperty(kDataLogExpiration),
				"",
				labels,
				values,
				currentduration,
				kDataLogExpiration,
				data.getProperty(kDataLogExpirationHelp),
				parameterHelp,
				out);
		} else {
			WebSpec.MakeLabelAndValue(
				data.getProperty(kDataLogExpiration),
				data.getProperty(kValueNotFound),
				null,
				data.getProperty(kDataLogExpirationHelp),
				parameterHelp,
				out);
		}
		WebSpec.BlankRow(out);
	}
	private void printRecordingInterval(
		PrintWriter out,
		LocaleData data,
		boolean parameterHelp) {
		// The script reads fields named new.minute.RecordingInterval, new.second.RecordingInterval
		// and new.EnableDataLogging, so these names must match the fields the WebSpec controls
		// produce.
		out.println("<SCRIPT Language=\"JavaScript\">");
		out.println("<!--");
		out.println("");
		out.println("function getSelectValue(selectObject) {");
		// Returns the option's visible text, not its value, so the checks below compare that text
		// with 0 using JavaScript's loose equality.
		out.println("  return selectObject.options[selectObject.selectedIndex].text");
		out.println("}");
		out.println("");
		out.print("function ");
		out.print(kOnClickValidationFunction);
		out.println(" {");
		out.println("    var ok_to_submit = true");
		out.println("    var this_form = document[\"/" + kFormName + "\"]");
		out.println(
			"    var minutes_control = this_form[\"new.minute."
				+ kRecordingInterval
				+ "\"]");
		out.println("    var minutes = getSelectValue(minutes_control)");
		out.println(
			"    var seconds_control = this_form[\"new.second."
				+ kRecordingInterval
				+ "\"]");
		out.println("    var seconds = getSelectValue(seconds_control)");
		out.println(
			"    var enabled = this_form[\"new." + kEnableDataLogging + "\"].checked");
		out.println("    if (enabled) {");
		// Only a 0:00 interval with logging enabled is blocked; any nonzero time passes here, and
		// the server still raises it to at least ten seconds.
		out.println("        if (minutes == 0) {");
		out.println("            if (seconds == 0) {");
		out.println("                ok_to_submit = false");
		out.print("                alert(\"");
		out.print(data.getProperty(kRecordingIntervalError));
		out.println("\")");
		out.println("            }");
		out.println("        }");
		out.println("    }");
		out.println("    return ok_to_submit");
		out.println("}");
		out.println("//-->");
		out.println("</SCRIPT>");
		// Integer division drops any sub-second remainder: 10500 ms is shown as 10 seconds.
		Integer intervalvalueInMS = getSampleRate();
		if (intervalvalueInMS != null) {
			// The sample rate is stored in milliseconds; the controls show seconds
			Integer intervalvalue =
				new Integer(intervalvalueInMS.intValue() / 1000);
			WebSpec.MakeMinutesAndSecondsControls(
				data.getProperty(kRecordingInterval),
				kRecordingInterval,
				data.getProperty(kMinutesSeconds),
				intervalvalue.intValue(),
				data.getProperty(kRecordingIntervalHelp),
				parameterHelp,
				out);
		} else {
			WebSpec.MakeLabelAndValue(
				data.getProperty(kRecordingInterval),
				data.getProperty(kValueNotFound),
				null,
				data.getProperty(kRecordingIntervalHelp),
				parameterHelp,
				out);
		}
		WebSpec.BlankRow(out);
	}
	private void processSelectionGrid(Hashtable arguments) {
		Vector result = new Vector();
		// The bound comes from the stored list, eight entries by default, and field names count
		// from 1, e.g. DataLogDisplayColumn.1 for index 0.
		for (int i = 0; i < getSelectedOids().size(); i++) {
			String[] theValue =
				(String[]) arguments.get(
					kColumnNamePrefix + Integer.toString(1 + i));
			// A column with no submitted radio is stored as kNoSelection, so every index gets an
			// entry and the list keeps its size.
			if (null != theValue) {
				result.add(i, theValue[0]);
			} else {
				result.add(i, kNoSelection);
			}
		}
		setSelectedOids(result);
	}
	/**
	 * A null from processCheckBox leaves logging unchanged; otherwise the result is stored as
	 * given.
	 */
	private void processEnableDataLoggingCheckbox(Hashtable arguments) {
		Boolean enable =
			WebSpec.processCheckBox(arguments, kEnableDataLogging);
		if (null != enable) {
			setLoggingState(enable.booleanValue());
		}
	}
	/**
	 * The submitted value is the seconds count from the values list; Integer.parseInt throws
	 * NumberFormatException for non-numeric text.
	 */
	private void processDataLogExpirationControl(Hashtable arguments, LocaleData data) {
		String result = WebSpec.getNewValue(arguments, kDataLogExpiration);
		if (null != result) {
			int newDuration = Integer.parseInt(result);
			// Zero turns truncation off and leaves the stored period as it was, so the old period
			// remains stored while truncation is disabled.
			if (kNoExpirationValue == newDuration) {
				setTruncationState(false);
			} else {
				// The period is stored before truncation is turned on.
				setTruncationPeriod(new Integer(newDuration));
				setTruncationState(true);
			}
		}
	}
	private void processRecordingInterval(Hashtable arguments) {
		Integer interval =
			WebSpec.processMinutesAndSeconds(
				arguments,
				kRecordingInterval);
		if (null != interval) {
			// Example: 0 minutes 5 seconds gives 5, raised to 10, stored as 10000 ms.
			if (interval.intValue() < kMinDataLogInterval) {
				interval = new Integer(kMinDataLogInterval);
			}
			// Stored in milliseconds; printRecordingInterval divides by 1000 to show it again.
			setSampleRate(interval.intValue() * 1000);
		}
	}
	/**
	 * Prints the grid's header row: a spacer cell, the parameter label, then "Col 1" to "Col 8".
	 */
	private void outputGrayBar(String paramlabel, PrintWriter out) {
		out.println("<tr> ");
		out.println("<td bgcolor=\"#FFFFFF\" nowrap>&nbsp;&nbsp;</td>");
		out.print(
			"<td nowrap width =\"28%\" bgcolor=\"#CCCCCC\" class=\"apcchartvalue\">&nbsp;&nbsp;");
		out.println(paramlabel);
		out.println("</td>");
		for (int i = 0; i < kMaxDisplayableOids; i++) {
			out.print(
				"<td nowrap width =\"9%\" bgcolor=\"#CCCCCC\""
					+ " align=\"center\" class=\"apcchartvalue\">");
			out.println("Col "+Integer.toString(i+1));
			out.println("</td>");
		}
	}
	/**
	 * Prints one grid row for one parameter: its label, then one radio per column, all carrying
	 * that parameter's OID string as their value.
	 */
	private void outputGridRow(
		LocaleData data,
		String oidString,
		PrintWriter out,
		Vector selectedOids) {
		out.println("<tr>");
		out.println("<td bgcolor=\"#FFFFFF\"><img src=\"/images/invis.gif\"></td>");
		out.println(
			"<td nowrap width =\"28%\" bgcolor=\"#F7F3F7\" class=\"apcchartvalue\"> &nbsp;");
		String oidTitle = null;
		// The None row uses its own text; other rows look up "<oid>.title".
		if (oidString.equals(kNoSelection)) {
			oidTitle = data.getProperty(kNoneRowTitle);
		} else {
			oidTitle = data.getProperty(oidString+kTitleSuffix);
		}
		// A missing title falls back to the raw OID string, so the row still has a label.
		if (null == oidTitle) {
			oidTitle = oidString;
		}
		out.println(oidTitle + "</td>");
		for (int i = 0; i < kMaxDisplayableOids; i++) {
			out.println(
				"<td nowrap width =\"9%\""
				+" align=\"center\" bgcolor=\"#F7F3F7\"> ");
			// Radios in column i+1 of every row share one name, so each column has exactly one
			// choice, which doPost reads back as that column's entry.
			out.println(
				"<input type=\"radio\" name=\""
					+ kColumnNamePrefix
					+ Integer.toString(1+i)
					+ "\"");
			out.println(
				" value=\""
				+ oidString
				+ "\"");
			// The bound check keeps a stored list shorter than eight from being indexed past its
			// end; those columns show nothing checked.
			if (i < selectedOids.size()) {
				String selectedOid = (String)selectedOids.elementAt(i);
				if(selectedOid.equals(oidString)){
					out.println(" CHECKED ");
				}
			}
			out.println(">");
			out.println("</td>");
		}
		out.println("</tr>");
	}
}
