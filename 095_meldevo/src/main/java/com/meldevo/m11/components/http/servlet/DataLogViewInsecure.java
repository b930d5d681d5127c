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
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DataLogViewInsecure extends M11Servlet {

	private static final int kNumberOfStaticColumns = 2;
	private static final int kTableWidthPixels = 800;
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.DataLogView";
	
	// Resource Keys
	private static final String kTitleOfPage          = "TitleOfPage";
	private static final String kNoDataLogged      = "NoDataLogged";
	private static final String kNoDataSelected      = "NoDataSelected";
	private static final String kDataLogHeader        = "DataLogHeader";
	private static final String kTimeColumnTitle        = "TimeColumnTitle";
	private static final String kDateColumnTitle   = "DateColumnTitle";

	private static final String kCharSet           = "CharacterSet";
			
	// Object Identifiers for various body elements
	private static final ObjectId kMinVoltageOid      = MinimumLineVoltage.kOid;
	private static final ObjectId kMaxVoltageOid      = MaximumLineVoltage.kOid;
	private static final ObjectId kInputVoltageOid    = InputLineVoltage.kOid;
	private static final ObjectId kOutputVoltageOid   = OutputLineVoltage.kOid;
	private static final ObjectId kBattVoltageOid     = BatteryVoltage.kOid;
	private static final ObjectId kOutputFreqOid      = OutputFrequency.kOid;
	private static final ObjectId kUPSLoadOid         = OutputLineLoad.kOid;
	private static final ObjectId kInternalTempOid    = InternalBatteryTemp.kOid;
	private static final ObjectId kTempProbe1Oid      = TempProbe1.kOid;
	private static final ObjectId kTempProbe2Oid      = TempProbe2.kOid;
	private static final ObjectId kHumidityProbe1Oid  = HumidityProbe1.kOid;
	private static final ObjectId kHumidityProbe2Oid  = HumidityProbe2.kOid;

	private static final String kTitleSuffix    = ".title";
	private static final String kUnitsSuffix    = ".units";

	private static final ObjectId kColumnDisplayListOid = DataLogDisplayList.kOid;	

	
	private static final String kNoSelection			= "NoSelection";
	
	private static final int kMaxDisplayableOids = 8;
	
 	private static final String kTimeFormatPattern = "HH:mm:ss";



	/* local array of all resource keys */
	protected static final String[] theResourceKeys = {
		kTitleOfPage,
		kDataLogHeader,
		kNoDataLogged,
		kNoDataSelected,
		kTimeColumnTitle,
		kDateColumnTitle,
		    
		kMinVoltageOid    +    kTitleSuffix,
		kMaxVoltageOid    +    kTitleSuffix,
		kInputVoltageOid  +    kTitleSuffix,
		kOutputVoltageOid +    kTitleSuffix,
		kBattVoltageOid   +    kTitleSuffix,
		kOutputFreqOid    +    kTitleSuffix,
		kUPSLoadOid       +    kTitleSuffix,
		kInternalTempOid  +    kTitleSuffix,
		kTempProbe1Oid    +    kTitleSuffix,
		kTempProbe2Oid    +    kTitleSuffix,
		kHumidityProbe1Oid+    kTitleSuffix,
		kHumidityProbe2Oid+    kTitleSuffix,

		kMinVoltageOid    +    kUnitsSuffix,
		kMaxVoltageOid    +    kUnitsSuffix,
		kInputVoltageOid  +    kUnitsSuffix,
		kOutputVoltageOid +    kUnitsSuffix,
		kBattVoltageOid   +    kUnitsSuffix,
		kOutputFreqOid    +    kUnitsSuffix,
		kUPSLoadOid       +    kUnitsSuffix,
		kInternalTempOid  +    kUnitsSuffix,
		kTempProbe1Oid    +    kUnitsSuffix,
		kTempProbe2Oid    +    kUnitsSuffix,
		kHumidityProbe1Oid+    kUnitsSuffix,
		kHumidityProbe2Oid+    kUnitsSuffix,
		kCharSet
	};
	

	// Default Constructor
	public  DataLogViewInsecure() {
		super();
		setServletSecurityType(0);
	}


	private Vector getSelectedOids() {
		return (Vector)get(kColumnDisplayListOid);
	}



	protected void doGet(HttpServletRequest req, HttpServletResponse resp, Hashtable map,
						 LocaleData localeData) throws ServletException, IOException
	{

		int r = 0;
		// Ten percent per cell fills the row: 2 date/time columns plus 8 value columns at 10% each
		// is 100%.
		int cellWidth=10;

		// The writer wraps the response stream directly and is closed at the end of the page.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), localeData.getProperty(kCharSet)));

		// Generate HTML header  
		out.print("<html lang=\"");
		out.print(localeData.getLocale().toString());
		out.println("\">");

                String charSet = localeData.getProperty(kCharSet);

		// page header
		WebSpec.Generator(localeData.getProperty(kTitleOfPage), out, charSet);
		

		// data log column header
		out.println ("<table width=\"" +  Integer.toString(kTableWidthPixels) + "\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" >");

		// add a fixed header row for Date and Time columns
		out.println(" <tr>");
		// An empty subtitle still emits the line break, so these headers take the same two lines
		// as the value headers.
		outputColumnHeader(localeData.getProperty(kDateColumnTitle),"",cellWidth, out);
		outputColumnHeader(localeData.getProperty(kTimeColumnTitle),"",cellWidth, out);

		// get column display oids string table
		Vector columnList = getSelectedOids();
		// Exactly kMaxDisplayableOids header cells are always written; missing, null or extra
		// entries beyond the list become blank cells, so headers and data rows keep the same
		// count.
		int oidIndex = 0;
		for ( oidIndex=0;oidIndex<kMaxDisplayableOids; oidIndex++) {
			if (  (null != columnList)        &&
				  (  oidIndex < (columnList.size() )  ) )
			{
				String  rawOid = (String)columnList.elementAt(oidIndex);

				// A NoSelection entry keeps its slot as an empty column instead of shifting later
				// columns left.
				if( rawOid.equals(kNoSelection) ) {
					outputColumnHeader(" "," ",cellWidth, out);
				}
				else {
					// Title and units are looked up with the same suffixes used to build
					// theResourceKeys.
					outputColumnHeader (localeData.getProperty(rawOid+kTitleSuffix),localeData.getProperty(rawOid+kUnitsSuffix),cellWidth, out);
				}
			
			} else {
				outputColumnHeader(" "," ",cellWidth, out);
			}
			
		}
		out.println(" </tr>");

		// end column headings
		out.println("</table>");

		/*** data log records table ***********/
		// do we have columns?
		if ( null != columnList && columnList.size() > 0 ) {

			// The log accessor is read in place: it is reversed here and then walked by getNext,
			// so each request changes its state before reading.
			ILogAccessor lren = (ILogAccessor) this.get( GetLoggedData.kOid );
			// do we have a data log?
			if ( lren != null && lren.getSize() > 0 ) {

				// reverse the record order of the data log
				lren.reverseOrder();
				// convert next() from a throw/boolean to null test
				DataLogRecord datalogrecord = null;
				DateFormat dfmt=DateFormat.getDateInstance(DateFormat.SHORT, localeData.getLocale());
				// we want 24hour HH:mm:ss time. DateFormat has 12/24 
				// hour control only when set to a short/medium but both at the same time
				// and for short it is HH:mm
				DateFormat tfmt=new SimpleDateFormat(kTimeFormatPattern,localeData.getLocale());

				int[] colmap = new int[kMaxDisplayableOids] ;
				// Column positions are found from the first record only and reused for every later
				// record, so all records are taken to share that record's column layout.
				try {
						// read the first record
						datalogrecord = (DataLogRecord) lren.getNext();
						// map selected oids to the record's columns
						for(oidIndex=0;oidIndex<kMaxDisplayableOids;oidIndex++) {
							// A value of -1 marks a slot with no matching data column; such slots
							// print as blank cells in every row.
							colmap[oidIndex]=-1;
							// do we have a potential oid at this index?
							if( oidIndex < columnList.size() ) {
								String rawOid = (String)columnList.elementAt(oidIndex);
								// and make sure it isn't a NoSelection oid
								if ( ! rawOid.equals(kNoSelection) ) {
									// for each data log column look for an oid match
									for(	r=0;
											(r<datalogrecord.getNumCols()) && (colmap[oidIndex]==-1);
											r++)
									{
										// A selection matches a data column when the column's
										// ObjectId string equals the stored string exactly; the
										// inner loop stops at the first match.
										if ( datalogrecord.getDataLogColumnByCol(r).getObjectId().toString().equals(rawOid) ) {
											colmap[oidIndex]=r;
										}
										
									}
								}
							}
						}
				
				

				} catch (Exception e) {
					// no data log and trying to advance to first record causes exception,
					// use this to notify no log
					outputColumnData(localeData.getProperty(kNoDataLogged),kTableWidthPixels/8, out);
				}

				
				// process records
				while( datalogrecord != null  ) {
					// data record table
					out.println("<table width=\""
								+  Integer.toString(kTableWidthPixels)
								+ "\" cellspacing=\"1\" cellpadding=\"0\" border=\"0\">");
					out.println("<tr>");
					// get the date and time out of this record
					try {
						// Date and time are formatted in separate tries so one failing still
						// leaves the other cell and keeps the row at its full cell count.
						String date = dfmt.format(datalogrecord.getDate());
						// <td>
						outputColumnData(date,cellWidth, out);
					} catch (Exception e) {
						outputColumnData("err",cellWidth, out);
					}
					try {
						String time = tfmt.format(datalogrecord.getDate());
						// <td>
						outputColumnData(time,cellWidth, out);
					} catch (Exception e) {
						outputColumnData("err",cellWidth, out);
					}
					// process record value columns
					for(oidIndex=0;oidIndex<kMaxDisplayableOids;oidIndex++) {
						// no valid column nr for this slot
						if( colmap[oidIndex]==-1 ) {
							// output blank cell
							outputColumnData(" ",cellWidth, out);
						} else {
                            outputColumnData(datalogrecord.getValueByCol(colmap[oidIndex]),
                                    cellWidth,out);
						}
					}
					// end data record row
					out.println("</tr>");
					// end data record table
					out.println("</table>");
					// Running out of records is signalled by an exception, which ends the loop by
					// setting the record to null.
					try {
						// advance
						datalogrecord = (DataLogRecord) lren.getNext();
					} catch (Exception e) {
						// no more records to process
						datalogrecord = null;
					}

								  

				} // datalog record processing while


			
			} else {
				// <td>no log</td>
				outputColumnData(localeData.getProperty(kNoDataLogged),kTableWidthPixels/8, out);
			}

		} else {
			// <td>no columns selected</td>
			outputColumnData(localeData.getProperty(kNoDataSelected),kTableWidthPixels/8, out);
		}

		
		out.println("</body>");
		out.println("</html>");
		out.close();

	}


	/**
	 * Writes one data cell; the text is printed into the HTML as given.
	 */
	private void outputColumnData(String columnData,int cellWidth, PrintWriter out) {
		// <td>
		out.print("<td bgcolor=\"#F0F0F0\" width=\"");
		out.print(Integer.toString(cellWidth));
		out.print("%\" class=\"apcdatalogcell\">");
		out.print(columnData);
		out.println("</td>");
	}	

	

	private void outputColumnHeader(String columnTitle,String columnSubtitle, int cellWidth, PrintWriter out) {

		// used by both dynamic and static columns
		// <td>
		out.print("<td bgcolor=\"#CCCCCC\" width=\"");
		out.print(Integer.toString(cellWidth));
		out.print("%\" class=\"apcdatalogheadercell\">");
		out.print(columnTitle);
		// Only null skips the break; an empty string still adds it.
		if (null != columnSubtitle) {
			out.print("<br>");
			out.print(columnSubtitle);
		}
		out.println("</td>");
	}

	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp, Hashtable map,
						  LocaleData localeData) throws ServletException, IOException
	{
	
		// POST renders the same page as GET; request parameters are not read.
		doGet(req, resp, map, localeData);

	}
	

	/**
	 * Every key this page reads from the resource file is listed here, including per-object title
	 * and units keys.
	 */
	protected String[] getResourceKeys()
	{
		return theResourceKeys;
	}

	protected String getResourceFilename() {
		return theResourceFile;
	}

}
