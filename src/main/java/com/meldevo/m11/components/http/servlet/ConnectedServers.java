/*
 * Renders a read-only page that lists the devices stored under ListOfDevices, one row per address,
 * showing the host name and the IP address as a link. doGet loads the localized texts only when
 * that list is present. It then builds a table with a spacer row, a header row and the address
 * rows, and writes it. When the list is absent, it writes a problem report instead. Any POST ends
 * in an error.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.components.webserver.html.NonBlankSpace;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcFont;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.http.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.apc.ApcStandardFont;
import com.meldevo.m11.components.webserver.html.table.Table;
import com.meldevo.m11.components.webserver.html.table.TableData;
import com.meldevo.m11.components.webserver.html.table.TableRow;
import com.meldevo.m11.components.webserver.html.util.Anchor;
import com.meldevo.m11.components.http.omaha.OmahaStdPages;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.powersource.dependentDevices.ListOfDevices;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.ServletException;

/** Displays all connected servers
 *
 *
 */
public class ConnectedServers extends M11Servlet {

	/**
	 * Bundle base name and the keys read by setupLanguage. kTableHeaderId yields a background
	 * color for the header row, not display text.
	 */
	private static final String kResourceFile =
			"com.meldevo.m11.components.http.I18N.OmahaUI";
	private static final String kHeaderId = "ConnectedServer.Header";
	private static final String kSubHeaderId = "ConnectedServer.SubHeader";
	private static final String kNoServersId = "ConnectedServer.NoServers";
	private static final String kNameHeadingId = "ConnectedServer.NameHeading";
	private static final String kIPHeadingId = "ConnectedServer.IPHeading";
	private static final String kErrorId = "ConnectedServer.Error";
	private static final String kNameHeaderId = "ConnectedServer.NameHeader";
	private static final String kIpHeaderId = "ConnectedServer.IpHeader";
	private static final String kTableHeaderId =
								"ConnectedServer.TableHeader";
	
	private String theHeaderText;
	private String theSubHeaderText;
	private String theNoServersText;
	private String theNameHeadingText;
	private String theIPHeadingText;
	private String theErrorText;
	private String theNameHeaderText;
	private String theIpHeaderText;
	/**
	 * A color string from the bundle, applied as the header row's background.
	 */
	private String theTableHeaderColor;
	
	protected void init( PageContext pageContext )
		throws ServletException  
	{
	}


	/**
	 * An empty vector still produces the page, with only the spacer and header rows. Each element
	 * must be an InetAddress, because it is cast without a check.
	 */
	protected void doGet( PageContext pageContext )
		throws ServletException, IOException
	{
		ApcPage page;
		
		Vector serverAddressList = (Vector)pageContext.get(ListOfDevices.kOid);

		if (null != serverAddressList) {
			setupLanguage(pageContext.getLocale());
						
			page = new ApcPage();
			ApcSectionHeader sectionHeader =
									new ApcSectionHeader(theHeaderText,
														theSubHeaderText);
			sectionHeader.setHelpId("ConnectedServers");
			page.add(sectionHeader);
			Table table = new Table();
			page.add(table);

			table.addRow(new TableRow(new TableData(new NonBlankSpace())));
			TableRow  tableRow = new TableRow();

			TableData tableDataName = new TableData();
			TableData tableDataIP = new TableData();

			table.setWidth("100%");
			table.setCellPadding("0");
			table.setCellSpacing("0");
			tableDataName.setAlignment("left");
			tableDataName.setVerticalAlignment("top");
			tableDataIP.setAlignment("left");
			tableDataIP.setVerticalAlignment("top");
			tableDataName.add(new ApcSectionLabel(theNameHeaderText));
			tableDataIP.add(new ApcSectionLabel(theIpHeaderText));
			tableRow.setBackgroundColor(theTableHeaderColor);
			tableRow.add(tableDataName);
			tableRow.add(tableDataIP);
			table.add(tableRow);

			// A new row and new cells are built for every address, with the same left and top
			// alignment as the header cells.
			for (int i=0; i < serverAddressList.size(); i++) {
					tableRow = new TableRow();
					tableDataName = new TableData();
					tableDataIP = new TableData();
					tableDataName.setAlignment("left");
					tableDataName.setVerticalAlignment("top");
					tableDataIP.setAlignment("left");
					tableDataIP.setVerticalAlignment("top");
					InetAddress addr =
						(InetAddress) serverAddressList.elementAt(i);
					// getHostName may do a reverse name lookup, so building each row can wait on
					// DNS. When no name is found, it returns the textual address.
					ApcStandardFont serverFont =
						new ApcStandardFont(addr.getHostName());
					ApcFont ipFont = new ApcFont();
					
					ipFont.add(new Text(addr.getHostAddress()));
					Anchor link = new Anchor();
					link.setTarget("_blank");
					link.setHypertextReference
							("http://" + addr.getHostAddress() +
									":" + 3052);
					link.add(ipFont);
					tableDataName.add(serverFont);
					tableDataIP.add(link);
					tableRow.add(tableDataName);
					tableRow.add(tableDataIP);
					table.add(tableRow);

			}
			pageContext.writeHTML(page);

		}
		else {
			pageContext.writeHTML(OmahaStdPages.GetProblemReport(theErrorText));
		}
	}


	/**
	 * Any POST throws InternalError, which is an Error rather than a ServletException.
	 */
	protected void doPost( PageContext pageContext )
		throws ServletException, IOException
	{
		throw new InternalError("POST is not supported");
	}
	
	/**
	 * resourceFileName is overwritten with each key just before its lookup, so the trace in the
	 * catch names the bundle or key that was missing. Loading stops at the first missing key, and
	 * the texts after it keep their earlier values.
	 */
	public void setupLanguage(Locale language) {
		String resourceFileName = kResourceFile;
                
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(
								       resourceFileName,
								       language);
			resourceFileName = kHeaderId;
			theHeaderText = bundle.getString(resourceFileName);
			resourceFileName = kSubHeaderId;
			theSubHeaderText = bundle.getString(resourceFileName);
			resourceFileName = kNoServersId;
			theNoServersText = bundle.getString(resourceFileName);
			resourceFileName = kNameHeadingId;
			theNameHeadingText = bundle.getString(resourceFileName);
			resourceFileName = kIPHeadingId;
			theIPHeadingText = bundle.getString(resourceFileName);
			resourceFileName = kErrorId;
			theErrorText = bundle.getString(resourceFileName);
			resourceFileName = kNameHeaderId;
			theNameHeaderText = bundle.getString(resourceFileName);
			resourceFileName = kIpHeaderId;
			theIpHeaderText = bundle.getString(resourceFileName);
			resourceFileName = kTableHeaderId;
			theTableHeaderColor = bundle.getString(resourceFileName);
		}
		catch (MissingResourceException ex) {
			DEBUG.Trace(  "Http cannot load a needed resource called: "
			            + resourceFileName);
			DEBUG.Log(  this.getClass().getName()
				  , "Malformed resource file"
				  , new StackTraceDebugModel(ex));
		}

	}
}
