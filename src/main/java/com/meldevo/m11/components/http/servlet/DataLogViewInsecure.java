package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogRecord;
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

public class DataLogViewInsecure extends M11Servlet
{
	private static final int kNumberOfStaticColumns = 2;
	private static final int kTableWidthPixels = 800;
	
	private final String theResourceFile =
		"com.meldevo.m11.components.http.servlet.I18N.DataLogView";

	// Resource bundle keys
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kNoDataLogged = "NoDataLogged";
	private static final String kNoDataSelected = "NoDataSelected";
	private static final String kDataLogHeader = "DataLogHeader";
	private static final String kTimeColumnTitle = "TimeColumnTitle";
	private static final String kDateColumnTitle = "DateColumnTitle";
	private static final String kCharSet = "CharacterSet";
	

	// Oids whose titles and units are looked up in the resource bundle
	private static final ObjectId kMinVoltageOid    = MinimumLineVoltage.kOid;
	private static final ObjectId kMaxVoltageOid    = MaximumLineVoltage.kOid;
	private static final ObjectId kInputVoltageOid  = InputLineVoltage.kOid;
	private static final ObjectId kOutputVoltageOid = OutputLineVoltage.kOid;
	private static final ObjectId kBattVoltageOid   = BatteryVoltage.kOid;
	private static final ObjectId kOutputFreqOid    = OutputFrequency.kOid;
	private static final ObjectId kUPSLoadOid       = OutputLineLoad.kOid;
	private static final ObjectId kInternalTempOid  = InternalBatteryTemp.kOid;
	private static final ObjectId kTempProbe1Oid    = TempProbe1.kOid;
	private static final ObjectId kTempProbe2Oid    = TempProbe2.kOid;
	private static final ObjectId kHumidityProbe1Oid= HumidityProbe1.kOid;
	private static final ObjectId kHumidityProbe2Oid= HumidityProbe2.kOid;
	
	private static final String kTitleSuffix = ".title";
	private static final String kUnitsSuffix = ".units";
    
    // OID that stores the selected columns from Setup
    private static final ObjectId kColumnDisplayListOid = DataLogDisplayList.kOid;
    private static final String kNoSelection = "NoSelection";
    
    // Max columns supported by the implementation
    private static final int    kMaxDisplayableOids = 8;
    
    // Format pattern for the time column
    private static final String kTimeFormatPattern = "HH:mm:ss";
    
    // Array of all resource keys used by this servlet
	protected static final String[] theResourceKeys =
	{
		kTitleOfPage,
		kDataLogHeader,
		kNoDataLogged,
		kNoDataSelected,
		kTimeColumnTitle,
		kDateColumnTitle,
		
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

		kMinVoltageOid.toString() + kUnitsSuffix,
		kMaxVoltageOid.toString() + kUnitsSuffix,
		kInputVoltageOid.toString() + kUnitsSuffix,
		kOutputVoltageOid.toString() + kUnitsSuffix,
		kBattVoltageOid.toString() + kUnitsSuffix,
		kOutputFreqOid.toString() + kUnitsSuffix,
		kUPSLoadOid.toString() + kUnitsSuffix,
		kInternalTempOid.toString() + kUnitsSuffix,
		kTempProbe1Oid.toString() + kUnitsSuffix,
		kTempProbe2Oid.toString() + kUnitsSuffix,
		kHumidityProbe1Oid.toString() + kUnitsSuffix,
		kHumidityProbe2Oid.toString() + kUnitsSuffix,
		kCharSet
	};

  /**
   * The data log view is served with no security check.
   */
  public DataLogViewInsecure()
  {
    super();
    // Security type 0: no security required for this page
    setServletSecurityType(0);
  }

   /**
    * Returns the columns chosen in Setup, one object id string or "NoSelection" per display
    * column, or null when nothing is stored.
    */
   private Vector getSelectedOids()
   {
       return (Vector) get(kColumnDisplayListOid);
   }


  protected void doGet(HttpServletRequest request,
                       HttpServletResponse response,
                       Hashtable params,
                       LocaleData resource)
                       throws ServletException, IOException
  {
    // Percentage width per cell. Ten columns (Date, Time and eight data columns) at 10% each fill
    // the 800 pixel table; the 100% message cells are this value times 10.
    final int kColumnWidth = 10;

    // Writes straight to the response stream; the close() at the end flushes the buffered output,
    // so omitting it can lose the page.
    PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(),
                                                             resource.getProperty(kCharSet)));

    // Open the html element with the locale's language
    out.print("<html lang=\"");
    out.print(resource.getLocale().toString());
    out.println("\">");

    // Get the character set for this locale
    String characterSet = resource.getProperty(kCharSet);

    // Page title and character set both come from the locale's resource bundle.
    WebSpec.Generator(resource.getProperty(kTitleOfPage), out, characterSet);

    // Generate the table header
    out.println("<table width=\"" +
                  Integer.toString(kTableWidthPixels) +
                  "\" border=\"0\" cellpadding=\"0\" cellspacing=\"1\" >");
    
    out.println(" <tr>");
       
    // Generate the column headers
    // The first and second columns are always Date and Time
    outputColumnHeader(resource.getProperty(kDateColumnTitle),
                       "", kColumnWidth, out);

    outputColumnHeader(resource.getProperty(kTimeColumnTitle),
                        "", kColumnWidth, out);
    // Get the selected OIDs from setup to be displayed in the log
    Vector selectedOids = getSelectedOids();

    // Set the column headings from the localized resource
    for (int col = 0; col < kMaxDisplayableOids; col++)
    {
        if ((selectedOids != null) && (col < selectedOids.size()))
        {
            // Each entry of the display list is assumed to be a String holding an object id or
            // "NoSelection"; any other type fails this cast.
            String oidString = (String)selectedOids.elementAt(col);

            if (oidString.equals(kNoSelection)) 
            {
                // Empty column was selected in setup
                outputColumnHeader(" ", " ", kColumnWidth, out);
            } 
            else 
            {
                // Keys are the object id string plus ".title" or ".units", matching the entries
                // built in theResourceKeys.
                outputColumnHeader(
                    resource.getProperty(oidString + kTitleSuffix),
                    resource.getProperty(oidString + kUnitsSuffix),
                    kColumnWidth, out);
            }
        }
        else
        {
            // Empty column was not selected in setup (default)
            outputColumnHeader(" ", " ", kColumnWidth, out);
        }
    }

	// Close the header row and the table
	out.println(" </tr>");
	out.println("</table>");

    // A null or empty display list skips reading the log and shows the "no data selected" message
    // in its place.
    if ((selectedOids != null) && (selectedOids.size() > 0))
    {
        // Get the data log contents from the data logging service
        ILogAccessor logAccessor = (ILogAccessor) get(GetLoggedData.kOid);

        // Reverse the collection so the newest values are first

        if (logAccessor != null && logAccessor.getSize() > 0)
        {
            // Must happen before the first getNext(), so that the record used to build the column
            // mapping, and the first row printed, is the most recent one.
            logAccessor.reverseOrder();

            DataLogRecord row = null;
            Object column = null;
            DateFormat dateFormatter =
                DateFormat.getDateInstance(DateFormat.SHORT,
                                           resource.getLocale());
            SimpleDateFormat timeFormatter  =
                new SimpleDateFormat(kTimeFormatPattern,
                                     resource.getLocale());

            // Holds, for each display column, the index of the matching column in the log records,
            // or -1 for a blank cell. The mapping is built once from the newest record and reused
            // for every later row, so all records are taken to share its column layout.
            int dataLogColIndex [] = new int[kMaxDisplayableOids];

            // Get the first (most recent) log record
            try
            {
                // If this throws, row stays null, the "no data" message is printed and the while
                // loop below is skipped. If it throws partway through the mapping loop, row is
                // already set, so the message is printed and the rows still follow.
                row = (DataLogRecord)logAccessor.getNext();

                // Map all the selected columns from setup to the actual columns
                // from the data logging service and store the actual column index

                for (int disCol = 0; disCol < kMaxDisplayableOids; disCol++)
                {
                    // Reset to -1 before any checks, so unselected, "NoSelection" and unmatched
                    // columns all print as blank cells.
                    dataLogColIndex[disCol] = -1;

                    if (disCol < selectedOids.size())
                    {
                        String oidString = (String)selectedOids.elementAt(disCol);

                        if (oidString.equals(kNoSelection))
                        {
                           continue;
                        }

                        for (int respCol = 0;
                             respCol < row.getNumCols() &&
                             dataLogColIndex[disCol] == -1;
                             respCol++)
                        {
                            // Only the first record column whose object id string matches is used;
                            // the loop condition stops the search once the slot is no longer -1.
                            if (row.getDataLogColumnByCol(respCol).getObjectId().toString().equals(oidString))
                            {
                                // This response column is the desired display column
                                dataLogColIndex[disCol] = respCol;
                            }
                        }
                    }
                }
            }
            catch (Exception E)
            {
                // no logged data
                outputColumnData(
                    resource.getProperty(kNoDataLogged), (kColumnWidth * 10), out);
            }

            // Output all the logged data
            while (row != null)
            {
                // create the table header
                out.println("<table width=\"" +
                            Integer.toString(kTableWidthPixels) +
                            "\" cellspacing=\"1\" cellpadding=\"0\" border=\"0\">");

                out.println("<tr>");

                // Print date column
                try
                {
                    // Date and time are formatted separately from the same value. A formatting
                    // failure prints "err" in that cell and the row still completes.
                    outputColumnData(
                        dateFormatter.format(row.getDate()), kColumnWidth, out);
                }
                catch (Exception Ex)
                {
                    outputColumnData("err", kColumnWidth, out);
                }

                // Print time column
                try
                {
                    outputColumnData(
                        timeFormatter.format(row.getDate()), kColumnWidth, out);
                }
                catch (Exception Ex)
                {
                    outputColumnData("err", kColumnWidth, out);
                }

                // Output the data in column order

                for (int col = 0; col < kMaxDisplayableOids; col++)
                {
                    if (dataLogColIndex[col] == -1)
                    {
                        // no data for this column
                        outputColumnData(" ", kColumnWidth, out);
                    }
                    else
                    {
                        outputColumnData(row.getValueByCol(dataLogColIndex[col]), kColumnWidth, out);
                    }
                }

                out.println("</tr>");
                out.println("</table>");

                try
                {
                    // Any exception while reading is treated as the end of the log, which ends the
                    // loop.
                    row = (DataLogRecord)logAccessor.getNext();
                }
                catch (Exception E)
                {
                    row = null;
                }
            }
        }
        else
        {
            // No logged data for this tag
            outputColumnData(
                resource.getProperty(kNoDataLogged), (kColumnWidth * 10), out);
        }
    }
    else
    {
        // Nothing to display
        outputColumnData(
            resource.getProperty(kNoDataSelected), (kColumnWidth * 10), out);
    }

    out.println("</body>");
    out.println("</html>");

    out.close();

  }

  /**
   * Writes one data cell. The value is printed as given, with no HTML escaping.
   */
  private void outputColumnData(String data, int width, PrintWriter out)
  {
     out.print("<td bgcolor=\"#F0F0F0\" width=\"");
     out.print(Integer.toString(width));
     out.print("%\" class=\"apcdatalogcell\">");
     out.print(data);
     out.println("</td>");
  }

  /**
   * Writes one header cell. Units are placed on a second line only when not null, so a blank " "
   * still adds a line break.
   */
  private void outputColumnHeader(String title, String units, int width,
                                  PrintWriter out)
  {
     out.print("<td bgcolor=\"#CCCCCC\" width=\"");
     out.print(Integer.toString(width));
     out.print("%\" class=\"apcdatalogheadercell\">");
     out.print(title);
     if (null != units)
     {
        out.print("<br>");
        out.print(units);
     }
     out.println("</td>");
  }

  /**
   * A POST builds the same page as a GET.
   */
  protected void doPost(HttpServletRequest request,
                        HttpServletResponse response,
                        Hashtable params,
                        LocaleData resource)
                        throws ServletException, IOException
  {
    // Posts are handled the same as gets
    doGet(request, response, params, resource);
  }


  /**
   * Returns array of all the resource keys used by this servlet.
   *
   * @return <I>String[]</I> array that contains all resource keys
   */
  protected String[] getResourceKeys()
  {
    return theResourceKeys;
  }

 /**
  * <p>Returns the name of the resource file for this servlet.</p>
  *
  * @return String containing the name of the resource file
  */
  protected String getResourceFilename()
  {
    return theResourceFile;
  }


}
