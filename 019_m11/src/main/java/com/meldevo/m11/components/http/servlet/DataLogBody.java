/*
 * Writes the table rows of the data log view as HTML in the locale's character set. It reads a
 * list of selected column ids and a log accessor through the base class get. It matches each of up
 * to eight selected ids against the columns of the first logged record to build a map from slot to
 * column. It then prints one single-row table per record, holding the date, the time and the eight
 * mapped values. When nothing is selected, or nothing is logged, it prints a single full-width
 * message cell instead.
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
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Provides the body rows for the data log view.
 */
public class DataLogBody extends M11Servlet
{
	// The width of a column in a table is always 10%, and the maximum width
	// of the table must be set 100%.
    private static final int kNumberOfStaticColumns = 2;
    /**
     * Width of a message cell that fills the whole row; at 10 per cent per cell, the date and time
     * cells plus eight data cells also add up to 100.
     */
    private static final int kMaxTableWidthPct = 100;
    
    
    // Indicate the resource file
    private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.DataLogView";

    // Keys for all the resources we'll need.
    private static final String kTitleOfPage = "TitleOfPage";
    private static final String kNoDataLogged = "NoDataLogged";
    private static final String kNoDataSelected = "NoDataSelected";
    private static final String kCharSet = "CharacterSet";

    // OIDs of all data that might be displayed on this page.
    private static final ObjectId kMinVoltageOid         = MinimumLineVoltage.kOid;
    private static final ObjectId kMaxVoltageOid         = MaximumLineVoltage.kOid;
    private static final ObjectId kInputVoltageOid       = InputLineVoltage.kOid;
    private static final ObjectId kOutputVoltageOid      = OutputLineVoltage.kOid;
    private static final ObjectId kBattVoltageOid        = BatteryVoltage.kOid;
    private static final ObjectId kOutputFreqOid         = OutputFrequency.kOid;
    private static final ObjectId kUPSLoadOid            = OutputLineLoad.kOid;
    private static final ObjectId kInternalTempOid       = InternalBatteryTemp.kOid;
    private static final ObjectId kTempProbe1Oid         = TempProbe1.kOid;
    private static final ObjectId kTempProbe2Oid         = TempProbe2.kOid;
    private static final ObjectId kHumidityProbe1Oid     = HumidityProbe1.kOid;
    private static final ObjectId kHumidityProbe2Oid     = HumidityProbe2.kOid;
    /**
     * Holds the ids chosen for display; getSelectedOids reads it as a Vector whose elements doGet
     * casts to String.
     */
    private static final ObjectId kColumnDisplayListOid  = DataLogDisplayList.kOid;
    
    /**
     * Value in the display list that marks an empty slot; such a slot gets no column and prints as
     * a blank cell.
     */
    private static final String kNoSelection = "NoSelection";
    /**
     * Number of data slots printed per row, however many ids are selected; list entries past the
     * eighth are ignored.
     */
    private static final int kMaxDisplayableOids = 8;
    
    /**
     * Fixed 24-hour time pattern, so only the date cell follows the locale's style.
     */
    private static final String kTimeFormatPattern = "HH:mm:ss";

    // Collapse all these keys into an array for the base class.
    protected static final String[] theResourceKeys =
    {
        kTitleOfPage,
        kNoDataLogged,
        kNoDataSelected,
        kCharSet
    };

    private Vector getSelectedOids()
    {
      Vector selectedOids;
      
      // The result may be null; doGet treats a null list and an empty list alike.
      selectedOids  = (Vector) get(kColumnDisplayListOid);

      return selectedOids;
    }
    protected void doGet
    (
        HttpServletRequest req, 
        HttpServletResponse rsp,
        Hashtable thisServletHashtable,
        LocaleData thisServletLocaleData
    ) throws ServletException, IOException
    {
        // The writer encodes with the CharacterSet property, the same string later passed to
        // WebSpec.Generator as the page encoding.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(rsp.getOutputStream(), thisServletLocaleData.getProperty(kCharSet)));
        out.print("<html lang=\"");
        out.print(thisServletLocaleData.getLocale().toString());
        out.println("\">");
        
        String charEncoding = thisServletLocaleData.getProperty(kCharSet);
        
        // We choose to use the helper class WebSpec
        // to help us output some sensible content.
        WebSpec.Generator(thisServletLocaleData.getProperty(kTitleOfPage), out, charEncoding);

        // Access the logged data.
        Vector selectedOids = getSelectedOids();
        // Three outcomes: no selected ids prints the NoDataSelected message, a null or empty
        // accessor prints NoDataLogged, and otherwise the records are printed.
        if( (selectedOids != null) && (selectedOids.size() > 0) )
          {
            ILogAccessor raceTimeAccessor = (ILogAccessor) get(GetLoggedData.kOid);
            if ((raceTimeAccessor != null) && (raceTimeAccessor.getSize() > 0))
            {
              // Reverses the accessor before the first getNext, so records are read in the
              // opposite of their stored order.
              raceTimeAccessor.reverseOrder();
              
              // Every date, time and data cell gets 10 per cent, so two fixed cells plus
              // kMaxDisplayableOids cells fill 100 per cent.
              int column_width = 10;
              int col;
              
              DataLogRecord dataLogRecord = null;
              Object colObject = null;
              
              // Uses the SHORT date style of the page's locale.
              DateFormat mediumDateFormat = 
            		  DateFormat.getDateInstance(DateFormat.SHORT, thisServletLocaleData.getLocale());
              SimpleDateFormat timeFormat = 
            		  new SimpleDateFormat(kTimeFormatPattern, thisServletLocaleData.getLocale());
              
              String cell_content;
              
              // Maps each display slot to a column index in the record, or to -1 when the slot has
              // nothing to show.
              int [] selectedOidCols = new int[kMaxDisplayableOids];
              
              int data_col_num;
              
              try
              {
                // The first record serves twice: its columns build the slot map, and it is also
                // the first row printed. The map is then reused for every later record, which are
                // read as having the same column layout.
                dataLogRecord = (DataLogRecord) raceTimeAccessor.getNext();

                // Find the DataColumn for all of the Oids that are currently selected.
                for( col = 0; col < kMaxDisplayableOids; col++)
                {
                  // A slot stays -1 when it lies past the end of the selected list, holds
                  // NoSelection, or matches no column; for example, ids X, NoSelection, Y, with Y
                  // in column 0 and X in column 2, give 2, -1, 0, and then -1 for the other five
                  // slots.
                  selectedOidCols[col] = -1;

                  if(col < selectedOids.size())
                  {
                    String selected_oid = (String)selectedOids.elementAt(col);

                    if(!selected_oid.equals(kNoSelection))
                    {
                      // The loop stops at the first matching column, because its condition checks
                      // that the slot is still -1; ids are compared as strings against
                      // ObjectId.toString.
                      for( data_col_num = 0; 
                           ( data_col_num < dataLogRecord.getNumCols() ) &&
                           (selectedOidCols[col] == -1);
                           data_col_num++
                          )
                      {
                        if(dataLogRecord.getDataLogColumnByCol(data_col_num).getObjectId().toString().equals(selected_oid))
                        {
                          selectedOidCols[col] = data_col_num;
                        }
                      }
                    }
                  }
                }
              }
              catch ( Exception ex )
              {
                // If reading the first record or building the map throws, the NoDataLogged message
                // is printed, and the row loop still runs if a record was already read.
                String message = thisServletLocaleData.getProperty(kNoDataLogged);
                outputColumnData(message, kMaxTableWidthPct, out);
              }
              
              // Display a row for each logged record.
              while (dataLogRecord != null)
              {
                // Start a table
                out.println("<table width=\"100%\" cellspacing=\"1\" cellpadding=\"0\" border=\"0\">");

                // Start a row
                out.println("<tr>");

                // A date that cannot be formatted prints err, so the row keeps its two leading
                // cells and its columns stay aligned.
                try
                {
                  cell_content = mediumDateFormat.format(dataLogRecord.getDate());
                  outputColumnData(cell_content, column_width, out);
                }
                catch ( Exception ex )
                {
                  outputColumnData("err", column_width, out);
                }

                try
                {
                  cell_content = timeFormat.format(dataLogRecord.getDate());
                  outputColumnData(cell_content, column_width, out);
                }
                catch ( Exception ex )
                {
                  outputColumnData("err", column_width, out);
                }

                // All eight slots are printed, blank for -1, so every row has ten cells.
                for( col = 0; col < kMaxDisplayableOids; col++)
                {
                  if( (selectedOidCols[col] == -1) )
                  {
                    outputColumnData(" ", column_width, out);
                  }
                  else
                  {
                    cell_content = dataLogRecord.getValueByCol(selectedOidCols[col]);
                    outputColumnData(cell_content, column_width, out);
                  }
                }

                out.println("</tr>");

                // Finish a table
                out.println("</table>");

                try
                {
                  // A failing getNext is treated like the end of the log: the record becomes null
                  // and the loop stops.
                  dataLogRecord = (DataLogRecord) raceTimeAccessor.getNext();
                }
                catch ( Exception ex )
                {
                  dataLogRecord = null;
                }
              }
            }
            else
            {
              // Nothing has been logged.  Display a message.
              String message = thisServletLocaleData.getProperty(kNoDataLogged);

              // A single 100 per cent cell carries the message in place of the rows.
              outputColumnData(message, kMaxTableWidthPct, out);
            }
          }
          else
          {
            // There have been no data items selected for display in the log region.  Display a message.
            String message = thisServletLocaleData.getProperty(kNoDataSelected);

            outputColumnData(message, kMaxTableWidthPct, out);
        }

        // Finish the HTML.
        out.println("</body>");
        out.println("</html>");

        // Close the stream.
        out.close();

    }  //end doGet

    /**
     * Writes one table cell with a grey background, the given width in per cent and a fixed CSS
     * class; the content is printed as it comes, so messages and logged values go into the HTML
     * unchanged.
     */
    private void outputColumnData(String content, int widthPct, PrintWriter out  )
    {
    			out.print("<td bgcolor=\"#F0F0F0\" width=");
                out.print("\"");
                out.print(Integer.toString(widthPct));
                out.print("%");
                out.print("\" class=\"");
                out.print("apcdatalogcell");
                out.print("\">");

                out.print(content);

                out.println("</td>");
    }
    
    protected void doPost
    (
        HttpServletRequest req, 
        HttpServletResponse rsp,
        Hashtable thisServletHashtable,
        LocaleData thisServletLocaleData
    ) throws ServletException, IOException
    {
        // POST requests get the same rows as GET.
        doGet(req, rsp, thisServletHashtable, thisServletLocaleData);

    }  //end doPost


    /** Returns the keys of the resources this page needs. */
    protected String[] getResourceKeys()
    {
        return theResourceKeys;
    }

    /** Returns the filename */
    protected String getResourceFilename()
    {
        return theResourceFile;
    }
}
