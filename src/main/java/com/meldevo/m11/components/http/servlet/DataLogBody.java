package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogRecord;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetLoggedData;
import com.meldevo.m11.ds.services.dataLoggingGroup.ILogAccessor;
import com.meldevo.m11.ds.services.picard.DataLogDisplayList;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Outputs the rows of the data log for the selected columns
 *
 * @see <a href="M11Servlet.html#theResourceKeys" target="_m11doc">Keys Used by Base Class</a>
 */

public class DataLogBody extends M11Servlet
{
	/**
	 * The two static columns are date and time.
	 */
	private static final int kNumberOfStaticColumns = 2;
	private static final int kMaxTableWidthPct = 100;

	/**
	 * Resource Filename
	 */
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.DataLogView";

	/**
	 * Title of Page Resource Key
	 */
	private static final String kTitleOfPage = "TitleOfPage";

	/**
	 * Data Not Logged Resource Key
	 */
	private static final String kNoDataLogged = "NoDataLogged";

	/**
	 * No Data Seleced Resource Key
	 */
	private static final String kNoDataSelected = "NoDataSelected";

	/**
	 * Character Set Resource Key
	 */
	private static final String kCharSet = "CharacterSet";

	private static final ObjectId kColumnDisplayListOid = DataLogDisplayList.kOid;

	private static final String kNoSelection = "NoSelection";

	/**
	 * Maximum number of displayable columns
	 */
	private static final int kMaxDisplayableOids = 8;

	/**
	 * Time pattern for display
	 */
	private static final String kTimeFormatPattern = "HH:mm:ss";

	/**
	 * A list of all "self-provided" resource keys used by this class.
	 *
	 * @see #kTitleOfPage
	 * @see #getResourceKeys()
	 */
	protected static final String[] theResourceKeys = {kTitleOfPage, kNoDataLogged, kNoDataSelected, kCharSet};

	/**
	 * Gets the list of oids selected for display
	 *
	 * @return A Vector of oid names
	 */
	private Vector getSelectedOids()
	{
		return (Vector)get(kColumnDisplayListOid);
	}

	/**
	 * Process a GET. Outputs an HTML header and either the contents
	 * of a data log or a message indicating what is wrong.
	 *
	 * @param myRequest  servlet request object
	 * @param myResponse servlet response object
	 * @param thePageParameters hashtable of page parameters
	 * @param theData    localized resources
	 * @throws ServletException If an error occurs getting data or resources
	 * @throws IOException      If an error occurs getting data
	 */
	protected void doGet(HttpServletRequest myRequest, HttpServletResponse myResponse, Hashtable thePageParameters, LocaleData theData)
			 throws ServletException, IOException
	{
		PrintWriter out = myResponse.getWriter();

		/*
		 * Output legality information and the HTML header
		 */
		WebSpec.Doctype(out);

		out.print("<html lang=\"");
		out.print(theData.getResourcesLocale().toString());
		out.println("\">");

		WebSpec.Generator(theData.getProperty(kTitleOfPage), out, getCharacterEncoding(myRequest));

		/*
		 * Print out the data that is contained in the log
		 */
		Vector selectedOids = getSelectedOids();
		int selectedOidsCnt = 0;
 	 	// A null display list counts as zero selected columns.
 	 	if(selectedOids != null)
 	 		selectedOidsCnt = selectedOids.size();

		if((selectedOids != null) && (selectedOidsCnt > 0))
		{
			ILogAccessor myAccessor = (ILogAccessor)get(GetLoggedData.kOid);
			// A missing accessor and an empty log both show the no-data message.
			if(myAccessor==null || (myAccessor!=null && (myAccessor.getSize()<1)))
			{
				// A width of 100 makes the message fill the whole row.
				outputColumnData(theData.getProperty(kNoDataLogged), kMaxTableWidthPct, out);
			}
			else
			{
				/*
				 * Reverse the order of the logged records
				 */
				myAccessor.reverseOrder();

				// Ten columns (date, time and the eight data columns) at 10% each make up the full
				// table width.
				int colPct  = 10;

				DataLogRecord   currRecord = null;
				String          valueStr   = null;
				DateFormat      myFmt      = DateFormat.getDateInstance(DateFormat.SHORT, theData.getLocale());
				SimpleDateFormat timeFmt = new SimpleDateFormat(kTimeFormatPattern,theData.getLocale());

				// colIndex maps each display slot to a record column; -1 marks a blank slot.
				int[] colIndex = new int[kMaxDisplayableOids];

				try
				{
					// Column positions are taken from the first record only and reused for every
					// later row.
					currRecord = (DataLogRecord)myAccessor.getNext();
		            for(int j=0; j<kMaxDisplayableOids; j++)
		            {
	            	    colIndex[j] = -1;
			            if(selectedOids!=null && j < selectedOids.size())
			            {
							//Find the record column that holds this oid
		            	    String oid = (String)selectedOids.elementAt(j);
							int col = 0;
							// A NoSelection entry stays at -1 and shows as a blank cell.
							if(!oid.equals(kNoSelection))
							{
				            	while(col < currRecord.getNumCols() && colIndex[j]==-1)
				            	{
				            		if(currRecord.getDataLogColumnByCol(col).getObjectId().toString().equals(oid))
				            		{
					            		colIndex[j] = col;
				            		}
				            		col++;
				            	}
							}
			            }
		            }
				}
				catch(Exception currErr)
				{
					// If the mapping fails, the message is shown, but currRecord may still be set,
					// so rows can follow it.
					outputColumnData(theData.getProperty(kNoDataLogged), kMaxTableWidthPct, out);
				}


				// Each record is written as its own one-row table.
				while(currRecord!=null)
				{
					out.println("<table width=\"100%\" cellspacing=\"1\" cellpadding=\"0\" border=\"0\">");
					out.println("<tr>");

					//Date
			        try
			        {
				        valueStr = myFmt.format(currRecord.getDate());
				        outputColumnData(valueStr, colPct, out );
			        }
			        catch(Exception err)
			        {
				        // A date that cannot be formatted shows "err" instead of ending the page.
				        outputColumnData("err", colPct, out );
			        }

					//Time
			        try
			        {
				        valueStr = timeFmt.format(currRecord.getDate());
				        outputColumnData(valueStr, colPct, out );
			        }
			        catch(Exception err)
			        {
				        outputColumnData("err", colPct, out );
			        }


					for(int i=0; i < kMaxDisplayableOids; i++)
					{
						// Every row always has eight data cells, so the columns line up even when
						// fewer OIDs are selected.
						if(colIndex[i]==-1)
						{
		           			outputColumnData(" ", colPct, out);
						}
						else
						{
		           			valueStr   = currRecord.getValueByCol(colIndex[i]);
		           			outputColumnData(valueStr, colPct, out);
						}

					}

					out.println("</tr>");
					out.println("</table>");

					try
					{
						// Any exception from getNext ends the loop, just as a null record does.
						currRecord = (DataLogRecord)myAccessor.getNext();
					}
					catch(Exception ignore)
					{
						currRecord = null;
					}

				}

			}
		}
		else //selected cnt < 1
		{
			outputColumnData(theData.getProperty(kNoDataSelected), kMaxTableWidthPct, out);
		}

		out.println("</body>");
		out.println("</html>");

		out.close();
	} /* end doGet */

	/**
	 * Writes one table cell whose width is given as a percentage; the text is written without
	 * escaping.
	 */
	private void outputColumnData(String myName, int myWidth, PrintWriter myOut)
	{
		myOut.print("<td bgcolor=\"#F0F0F0\" width=\"");
		myOut.print(Integer.toString(myWidth));
		myOut.print("%\" class=\"apcdatalogcell\">");
		myOut.print(myName);
		myOut.println("</td>");
	}

	/**
	 * Process a POST
	 *
	 * @param request  servlet request object
	 * @param response servlet response object
	 * @param current_page_data hashtable of output information
	 * @param data    localized resources
	 * @throws ServletException If an error occurs getting data or resources
	 * @throws IOException      If an error occurs getting data
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response, Hashtable current_page_data, LocaleData data)
			 throws ServletException, IOException { doGet(request, response, current_page_data, data); }

	/**
	 * Access to resource keys
	 * @return resource keys
	 */
	protected String[] getResourceKeys() { return theResourceKeys; }

	/**
	 * Access to resource file
	 * @return resource file
	 */
	protected String getResourceFilename() { return theResourceFile; }

} /* end implementation of class DataLogBody */
