/*
 * Renders the data log as an HTML page. It first reads the list of selected display columns and
 * matches each selected ObjectId string to a column of the first log record. It then writes one
 * single-row table per record, holding a date cell, a time cell and eight value cells. When
 * nothing is selected or the log is empty, it writes a single full-width message cell instead.
 * Page text comes from the DataLogView resource through the locale keys, and POST requests are
 * handled the same way as GET.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.DataLogger.Logger.DataLogRecord;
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
import com.meldevo.m11.ds.services.dataLoggingGroup.GetLoggedData;
import com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor;
import com.meldevo.m11.ds.services.picard.DataLogDisplayList;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataLogBody extends M11Servlet {
	// Number of static columns (date and time)
	private static final int kNumberOfStaticColumns = 2;

	// Maximum table width percent
	private static final int kMaxTableWidthPct = 100;

	// Name of resource file
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N." + "DataLogView";

	// Resource keys
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kNoDataLogged = "NoDataLogged";
	private static final String kNoDataSelected = "NoDataSelected";
	private static final String kCharSet = "CharacterSet";

	private static final ObjectId kMinVoltageOid = MinimumLineVoltage.kOid;
	private static final ObjectId kMaxVoltageOid = MaximumLineVoltage.kOid;
	private static final ObjectId kInputVoltageOid = InputLineVoltage.kOid;
	private static final ObjectId kOutputVoltageOid = OutputLineVoltage.kOid;
	private static final ObjectId kBattVoltageOid = BatteryVoltage.kOid;

	private static final ObjectId kOutputFreqOid = OutputFrequency.kOid;
	private static final ObjectId kUPSLoadOid = OutputLineLoad.kOid;

	private static final ObjectId kInternalTempOid = InternalBatteryTemp.kOid;
	private static final ObjectId kTempProbe1Oid = TempProbe1.kOid;
	private static final ObjectId kTempProbe2Oid = TempProbe2.kOid;
	private static final ObjectId kHumidityProbe1Oid = HumidityProbe1.kOid;
	private static final ObjectId kHumidityProbe2Oid = HumidityProbe2.kOid;

	private static final ObjectId kColumnDisplayListOid = DataLogDisplayList.kOid;

	private static final String kNoSelection = "NoSelection";

	/**
	 * Fixed number of value cells in every row. Selections past the eighth entry are ignored, and
	 * unused slots print as blank cells.
	 */
	private static final int kMaxDisplayableOids = 8;

	// Time format used
	private static final String kTimeFormatPattern = "HH:mm:ss";

	/**
	 * These are the four keys that doGet reads through theLocale.getProperty, returned to the base
	 * class by getResourceKeys.
	 */
	protected static final String[] theResourceKeys = { kTitleOfPage, kNoDataLogged, kNoDataSelected, kCharSet };

	/**
	 * May return null when the display list is unset; doGet treats that the same as an empty
	 * selection.
	 */
	private Vector getSelectedOids() {
		return (Vector) get(kColumnDisplayListOid);
	}

	protected void doGet(final HttpServletRequest request, final HttpServletResponse response, Hashtable theCookies,
			LocaleData theLocale) throws ServletException, IOException {
		// Encodes the output with the charset named in the locale resource, the same value later
		// passed to WebSpec.Generator for the page header.
		PrintWriter pw = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), theLocale.getProperty(kCharSet)));

		// Print out the HTML start block
		pw.print("<html lang=\"");
		pw.print(theLocale.getLocale().toString());
		pw.println("\">");

		String charSet = theLocale.getProperty(kCharSet);
		WebSpec.Generator(theLocale.getProperty(kTitleOfPage), pw, charSet);

		Vector sel = getSelectedOids();

		// A null or empty selection skips the log entirely and prints only the NoDataSelected
		// message.
		if ((sel != null) && (sel.size() > 0)) {
			ILogAccessor logAccessor = (ILogAccessor) get(GetLoggedData.kOid);
			if ((logAccessor != null) && (logAccessor.getSize() > 0)) {
				// Called before the first getNext, so every record read below comes in reversed
				// order.
				logAccessor.reverseOrder();

				// Every cell gets 10 percent of the width: the 2 date/time cells plus the 8 value
				// cells give 10 × 10 = 100 percent.
				int columnPct = 10;

				DataLogRecord logRecord = null;
				String tempStringVal = null;
				Date tempDateVal = null;

				DateFormat logFormat = (DateFormat) DateFormat.getDateInstance(DateFormat.SHORT, theLocale.getLocale());
				DateFormat frontTime = new SimpleDateFormat(kTimeFormatPattern, theLocale.getLocale());

				int oidIndex = 0;
				int colIndex = 0;

				// Log record column for each displayed oid, -1 if none
				int[] dataColumnIndex = new int[kMaxDisplayableOids];

				// The column mapping is worked out once from the first record and reused for every
				// later row.
				try {
					logRecord = (DataLogRecord) logAccessor.getNext();

					for (oidIndex = 0; oidIndex < kMaxDisplayableOids; oidIndex++) {
						// Each slot starts at -1, so slots past sel.size() or holding kNoSelection
						// stay blank.
						dataColumnIndex[oidIndex] = -1;
						if (oidIndex < sel.size()) {
							String currentOidStr = (String) sel.elementAt(oidIndex);
							if (!currentOidStr.equals(kNoSelection)) {
								// Find out which column
								colIndex = 0;

								// Linear search that stops at the first matching column. For
								// example, with sel = ["A", "NoSelection"] and A at column 3, the
								// map becomes {3, -1, -1, -1, -1, -1, -1, -1}.
								while ((colIndex < logRecord.getNumCols()) && (dataColumnIndex[oidIndex] == -1)) {
									tempStringVal = logRecord.getDataLogColumnByCol(colIndex).getObjectId().toString();
									if (tempStringVal.equals(currentOidStr)) {
										dataColumnIndex[oidIndex] = colIndex;
									}
									colIndex++;
								}
							}
						}
					} // end for loop

				} catch (Exception e) {
					// No data logged
					outputColumnData(theLocale.getProperty(kNoDataLogged), kMaxTableWidthPct, pw);
				}

				// Ends when getNext returns null or throws.
				while (logRecord != null) {
					// for the first row (set of columns)
					pw.println("<table width=\"100%\" cellspacing=\"1\" cellpadding=\"0\" border=\"0\">");
					pw.println("<tr>");

					try {
						// A bad or missing date writes "err" in this cell only, and the rest of
						// the row still renders.
						tempDateVal = (Date) logRecord.getDate();
						tempStringVal = logFormat.format(tempDateVal);
						outputColumnData(tempStringVal, columnPct, pw);
					} catch (Exception e) {
						outputColumnData("err", columnPct, pw);
					}

					try {
						// The date is read again for the time cell, formatted as HH:mm:ss in the
						// request locale.
						tempDateVal = (Date) logRecord.getDate();
						tempStringVal = frontTime.format(tempDateVal);
						outputColumnData(tempStringVal, columnPct, pw);
					} catch (Exception e) {
						outputColumnData("err", columnPct, pw);
					}

					// Put out dynamic column entries
					for (oidIndex = 0; oidIndex < kMaxDisplayableOids; oidIndex++) {
						if (dataColumnIndex[oidIndex] == -1) {
							outputColumnData(" ", columnPct, pw);
						} else {
							// Reads the value by the column index that was found in the first
							// record.
							tempStringVal = logRecord.getValueByCol(dataColumnIndex[oidIndex]);
							outputColumnData(tempStringVal, columnPct, pw);
						}
					} // end for loop

					// end the first row
					pw.println("</tr>");

					// end the first table
					pw.println("</table>");

					// Get Next
					try {
						// An exception here ends the loop in the same way as a null record.
						logRecord = (DataLogRecord) logAccessor.getNext();
					} catch (Exception e) {
						logRecord = null;
					}
				} // end while loop
			} else {
				// Reached when the accessor is missing or reports a size of zero.
				outputColumnData(theLocale.getProperty(kNoDataLogged), kMaxTableWidthPct, pw);
			}

		} else {
			// Nothing selected for display
			outputColumnData(theLocale.getProperty(kNoDataSelected), kMaxTableWidthPct, pw);
		}

		pw.println("</body>");
		pw.println("</html>");
		// Closing the writer also closes the response output stream beneath it.
		pw.close();
	}

	/**
	 * Writes one grey table cell of the given percentage width, printing info exactly as given.
	 */
	private void outputColumnData(final String info, final int pct, final PrintWriter pw) {
		pw.print("<td bgcolor=\"#F0F0F0\" width=\"");
		pw.print(Integer.toString(pct));
		pw.print("%\" class=\"apcdatalogcell\">");
		pw.print(info);
		pw.println("</td>");
	}

	/**
	 * POST produces exactly the same page as GET.
	 */
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response, Hashtable theCookies,
			LocaleData theLocale) throws ServletException, IOException {
		doGet(request, response, theCookies, theLocale);
	}

	protected String[] getResourceKeys() {
		return theResourceKeys;
	}

	/**
	 * Base name of the resource bundle that supplies the texts for the keys above.
	 */
	protected String getResourceFilename() {
		return theResourceFile;
	}
}
