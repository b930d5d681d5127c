/*
 * Provides a page for choosing how long event log entries are kept before truncation. The page is
 * guarded by servlet security type 2. doGet renders a selection list of fixed periods, measured in
 * seconds, inside the secure page and form headers, and preselects the stored setting. doPost
 * reads the submitted choice from the context, stores the truncation period and the enable flag
 * through the private helpers, and redirects back to the page with the session ID. A period of
 * zero means truncation is disabled.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.eventLoggingGroup.TruncationPeriod;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventLogConfigure extends M11Servlet
{
	//
	// Define Resource Filename here
	//
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.EventLogConfigure";

	 //
	//  These are from the resource file.
	//
	private static final String kTitleOfPage		= "TitleOfPage";
	private static final String kEventLogConfigurationHeader			= "EventLogConfigurationHeader";
	private static final String kConfigureRecordingParametersSubHeader = "ConfigureRecordingParametersSubHeader";
	private static final String kEventLogExpiration 					= "EventLogExpiration";
	private static final String kEventLogExpirationHelp 				= "EventLogExpiration.help";
	private static final String kNoExpiration			= "NoExpiration";
	private static final String k1DayExpiration			= "1DayExpiration";
	private static final String k1WeekExpiration		= "1WeekExpiration";
	private static final String k2WeekExpiration		= "2WeekExpiration";
	private static final String k1MonthExpiration		= "1MonthExpiration";
	private static final String k3MonthExpiration		= "3MonthExpiration";
	private static final String k6MonthExpiration		= "6MonthExpiration";
	private static final String k1YearExpiration		= "1YearExpiration";
	private static final String kValueNotFound			= "ValueNotFound";
	private static final String kApplyButton			= "ApplyButton";

	private static final String kCharSet = "CharacterSet";
	//
	//  These are the object ID's associated with this Servlet
	//
	private static final ObjectId kEnableTruncationOid    = EnableTruncation.kOid;
	private static final ObjectId kTruncationPeriodOid     = TruncationPeriod.kOid;

	//
	//  These are internal constants.
	//
	private final static int kSecondsPerDay   = (24*60*60);
	/**
	 * A month is counted as 30 days, so one month is 2,592,000 seconds and six months are
	 * 15,552,000 seconds. A year, at 365 days, is 31,536,000 seconds, which still fits in an int.
	 */
	private final static int kSecondsPerMonth = (30*kSecondsPerDay);

	//
	//  This is the array of keys for the resources in this file.  This must include
	//  all resources pulled from this file
	//
	protected static final String [] theResourceKeys = { kTitleOfPage,
													   kEventLogConfigurationHeader,
													   kConfigureRecordingParametersSubHeader,
													   kEventLogExpiration, kEventLogExpirationHelp,
													   kNoExpiration, k1DayExpiration, k1WeekExpiration, k2WeekExpiration,
													   k1MonthExpiration, k3MonthExpiration, k6MonthExpiration, k1YearExpiration,
													   kValueNotFound, kApplyButton,
													   kCharSet };

    /**
     * Set in the constructor, so the level is already in place before either doGet or doPost runs.
     */
    public EventLogConfigure( )
    {
    	//
    	//  Set the access level required for this page.
    	//
    	setServletSecurityType( 2 );
    }

    //
    //  Helper Methods
    //
    private Boolean getTruncationState()
    {
    	// Returns null when no value is stored. A stored value of another type throws
    	// ClassCastException here.
    	return (Boolean) (get( kEnableTruncationOid ));
    }

    private void setTruncationState( boolean state )
    {
    	set( kEnableTruncationOid, new Boolean(state) );
    }

    private Integer getTruncationPeriod()
    {
    	return (Integer) (get( kTruncationPeriodOid ));
    }

    private void setTruncationPeriod( int value )
    {
    	set( kTruncationPeriodOid, new Integer(value) );
    }

	protected void doGet( HttpServletRequest request,
			   				HttpServletResponse response,
			   				Hashtable context,
							LocaleData locData )
					throws ServletException, IOException
	{
		//
		//  Basic Setup Stuff
		//
		boolean helpMode = parameterHelp();
		// The writer encodes in the resource CharacterSet. An unknown name throws
		// UnsupportedEncodingException before any output.
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), locData.getProperty(kCharSet)));

		out.print("<html lang=\"");
		out.print(locData.getLocale().toString());
		out.println("\">");
		//
		//  Start building the page
		//
		String characterSet = locData.getProperty(kCharSet);
		WebSpec.Generator(locData.getProperty(kTitleOfPage), out, characterSet);

		// The secure page header is fetched for the current session ID. The form header is fetched
		// with this servlet's path, and the form it opens is closed by the </form> printed at the
		// end.
		out.println((String) get(SecurePageHeader.kOid, getSessionID()));
		String path = request.getServletPath();
		out.println((String) get(SecureFormHeader.kOid, path));

		WebSpec.HeaderBar(locData.getProperty(kEventLogConfigurationHeader),
							"/contexthelp?page=Events.htm#Actions",
							out);

		WebSpec.SubHeaderBar(locData.getProperty(kConfigureRecordingParametersSubHeader), out );
		WebSpec.BlankRow(out);

		printEventLogExpirationControl( out, locData, helpMode );
		WebSpec.BlankRow( out );

		//
		//  Provide a button to implement the changes.
		//
		WebSpec.ApplyButton(locData.getProperty(kApplyButton), out);
		WebSpec.BlankRow(out);
		//
		//  Close Up Shop
		//
		WebSpec.ShorterBlankRow(out);
		out.println(" </table>");
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
		out.close( );
   	}

	/**
	 * Stores the submitted choice first and then redirects. A browser refresh after the redirect
	 * therefore repeats only the GET, not the change.
	 */
	protected void doPost( HttpServletRequest request,
						   HttpServletResponse response,
						   Hashtable context,
						   LocaleData locData )
	throws ServletException, IOException
	{

		//
		//  Handle the Event Log Expiration Control
		//
		processEventLogExpirationControl( context, locData );

		//
		//   Redirect back to this page with the session ID appended.
		//
		String authenticationFieldName = (String) (get (AuthenticationFieldName.kOid));
		// Yields a query string of the form fieldName=sessionID, built from the stored
		// authentication field name.
		String sessionArray = authenticationFieldName + "=" + getSessionID();
		response.sendRedirect("/eventlogconfigure?"+sessionArray);
	}

	protected String[] getResourceKeys( )
	{
		return theResourceKeys;
	}

	protected String getResourceFilename( )
	{
 		return theResourceFile;
	}

	/**
	 * Both stored values are needed to pick the preselected option. If either is missing, a
	 * ValueNotFound row is shown in place of the control.
	 */
	private void printEventLogExpirationControl( PrintWriter out,
				  								 LocaleData locData,
				  								 boolean helpMode )
	{
		Boolean truncationEnabled = getTruncationState();
		Integer truncationPeriod  = getTruncationPeriod();

		if ( truncationEnabled != null && truncationPeriod != null )
		{
			//
			//  Build up the selection list and pick the initial one based on the configuration
			//
			Vector periods = new Vector( );

			// The periods and periodnames lists run in parallel: index i of one pairs with index i
			// of the other. The case indices in the switch below depend on this order, so any
			// reordering must change all three together.
			periods.add( new Integer( 0 ) );
			periods.add( new Integer( kSecondsPerDay ) );
			periods.add( new Integer( 7*kSecondsPerDay ) );
			periods.add( new Integer( 14*kSecondsPerDay ) );
			periods.add( new Integer( kSecondsPerMonth ) );
			periods.add( new Integer( 3*kSecondsPerMonth ) );
			periods.add( new Integer( 6*kSecondsPerMonth ) );
			periods.add( new Integer( 365*kSecondsPerDay ) );

			Vector periodnames = new Vector();

			periodnames.add( locData.getProperty( kNoExpiration ) );
			periodnames.add( locData.getProperty( k1DayExpiration ) );
			periodnames.add( locData.getProperty( k1WeekExpiration ) );
			periodnames.add( locData.getProperty( k2WeekExpiration ) );
			periodnames.add( locData.getProperty( k1MonthExpiration ) );
			periodnames.add( locData.getProperty( k3MonthExpiration ) );
			periodnames.add( locData.getProperty( k6MonthExpiration ) );
			periodnames.add( locData.getProperty( k1YearExpiration ) );

			// Index 0, No expiration, is kept when truncation is disabled or when the stored
			// period matches no listed value. For example, a period of 172800 seconds (2 days) is
			// shown as No expiration.
			int current = 0;

			if ( truncationEnabled.booleanValue() )
			{
				// These case labels are legal because kSecondsPerDay and kSecondsPerMonth are
				// static final ints with constant initializers, which makes each product a
				// compile-time constant.
				switch( truncationPeriod.intValue( ) )
				{
					case kSecondsPerDay:      	current = 1;    break;
					case 7*kSecondsPerDay:    	current = 2;    break;
					case 14*kSecondsPerDay:   	current = 3;    break;
					case kSecondsPerMonth:    	current = 4;    break;
					case 3*kSecondsPerMonth:  	current = 5;    break;
					case 6*kSecondsPerMonth:  	current = 6;    break;
					case 365*kSecondsPerDay: 	current = 7;    break;
				}
			}

			// Option values are the periods in seconds. The control is named EventLogExpiration,
			// and doPost reads the selection back under "new.EventLogExpiration".
			WebSpec.MakeLabelAndControl( locData.getProperty( kEventLogExpiration ),
										 "", periodnames, periods, current,
										 "EventLogExpiration",
										 locData.getProperty( kEventLogExpirationHelp ),
										 helpMode, out );

		}
		else
		{
			WebSpec.MakeLabelAndValue( locData.getProperty( kEventLogExpiration ),
										locData.getProperty( kValueNotFound ),
										null, locData.getProperty( kEventLogExpirationHelp ), helpMode, out );
		}

		WebSpec.BlankRow(out);
	}

	/**
	 * A value of 0 only clears the enable flag and leaves the stored period as it was. Any nonzero
	 * value writes the period first and then sets the flag.
	 */
	private void processEventLogExpirationControl( Hashtable context, LocaleData locData )
	{
		int value = 0;
		String optionVals[] = (String[]) context.get("new.EventLogExpiration");

		try
		{
			// Only NumberFormatException is caught, so non-numeric input such as "abc" becomes 0
			// and disables truncation.
			value = Integer.parseInt( optionVals[0] );
		}
		catch( NumberFormatException e )
		{
			value = 0;
		}

		// Any nonzero number is stored, including ones missing from the list. Such a value later
		// displays as No expiration because the switch finds no match for it.
		if ( 0 == value )
		{
			setTruncationState( false );
		}
		else
		{
 			setTruncationPeriod( value );
			setTruncationState( true );
		}
	}
}
