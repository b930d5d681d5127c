package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class displays the About page of the protected system.
 */
public class PSAbout extends M11Servlet
{
	// Resource file for the Display class
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N.PSAbout";

	/*
	 * I18N Resource strings
	 */
	private static final String kTitleOfPage = "TitleOfPage";
	private static final String kOSInformationHeader = "OSInformationHeader";
	private static final String kProtectedSystemInformationSubHeader = "ProtectedSystemInformationSubHeader";
	private static final String kServerName = "ServerName";
	private static final String kServerNameHelp = "ServerName.help";
	private static final String kOperatingSystem = "OperatingSystem";
	private static final String kOperatingSystemHelp = "OperatingSystem.help";
	private static final String kValueNotFound = "ValueNotFound";
	private static final String kCharSet = "CharacterSet";	

	/** Resource keys that apply to this class */
	private static final String theResourceKeys[] =
	{
		kTitleOfPage,
		kOSInformationHeader,
		kProtectedSystemInformationSubHeader,
		kServerName,
		kServerNameHelp,
		kOperatingSystem,
		kOperatingSystemHelp,
		kValueNotFound,
		kCharSet
	};

	/**
	 * Implements a Get method for displaying the About page.
	 * 
	 * @param request reference to the current HttpServletRequest.
	 * @param response reference to the current HttpServletResponse.
	 * @param values reference to the current Hashtable.
	 * @param resources reference to the current LocaleData.
	 * 
	 * @throws ServletException for servlet related exceptions.
	 * @throws IOException for others.
	 */
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable values,
		LocaleData resources)
		throws ServletException, IOException
	{
		// Determine if help should be included
		boolean includeHelp = parameterHelp();

		// Get a print writer for the response header
		PrintWriter out = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), resources.getProperty(kCharSet)));

		// Emit the HTML headers
		out.print("<html lang=\"");
		// The locale's string form goes into the lang attribute, e.g. "en_US"; it is printed
		// without escaping.
		out.print(resources.getLocale().toString());
		out.println("\">");

		// Get character set from resources
		String charset = resources.getProperty(kCharSet);

		// Emit the standard component header
		WebSpec.Generator(resources.getProperty(kTitleOfPage), out, charset);
			
		// Generate the header and sub header.
		WebSpec.HeaderBar(resources.getProperty(kOSInformationHeader),
				"/contexthelp?page=ProtectedSystem.htm#About", out);
		WebSpec.SubHeaderBar(resources.getProperty(kProtectedSystemInformationSubHeader), out);
			
		// Add a blank row to the form
		WebSpec.BlankRow(out);

		/*
		 * Make server name and help text
		 */
		String servername = request.getServerName();
		// The server name comes from the request, so it is the host name the client used, which
		// may differ from the machine's own name.
		WebSpec.MakeLabelAndValue(
				resources.getProperty(kServerName),
				servername,
				null,
				resources.getProperty(kServerNameHelp),
				includeHelp,
				out);

		/*
		 * Get operating system information and add to page
		 */
		String operatingSysteminfo = null;

		// Each property is read in its own guarded block so that a failure reading one still lets
		// the others be tried; a failed read leaves the text as it was.
		try
		{
			String osname = System.getProperty("os.name");
			if (null != osname)
			{
				operatingSysteminfo = osname;
			}
		}
		catch (Exception e){}

		// If "os.name" was null, operatingSysteminfo is still null here and string concatenation
		// yields "null" followed by the version, so the row is still shown.
		try
		{
			String osver = System.getProperty("os.version");
			if (null != osver)
			{
				// Appends after a space, e.g. "Linux" becomes "Linux 5.4".
				operatingSysteminfo += " " + osver;
			}
		}
		catch (Exception e){}

		try
		{
			String osarch = System.getProperty("os.arch");
			if (null != osarch)
			{
				// The architecture goes in parentheses, e.g. "Linux 5.4 (amd64)".
				operatingSysteminfo += " (" + osarch + ")";
			}
		}
		catch (Exception e){}

		// The operating system row is left out only when all three properties were null or
		// unreadable.
		if (null != operatingSysteminfo)
		{
			WebSpec.MakeLabelAndValue(
					resources.getProperty(kOperatingSystem),
					operatingSysteminfo,
					null,
					resources.getProperty(kOperatingSystemHelp),
					includeHelp,
					out);
		}
		WebSpec.BlankRow(out);
		// Close the HTML form
		out.println("</table>");
		// The page is closed here without a form end tag because this page has no form.
		out.println("</body>");
		out.println("</html>");
		// Closing the writer flushes the buffered page and also closes the response output stream,
		// so nothing can be written after this.
		out.close();
	}

	/**
	 * Implements a Post method.
	 * 
	 * Works exactly like the Get method.
	 * 
	 * @param request reference to the current HttpServletRequest.
	 * @param response reference to the current HttpServletResponse.
	 * @param values reference to the current Hashtable.
	 * @param resources reference to the current LocaleData.
	 * 
	 * @throws ServletException for servlet related exceptions.
	 * @throws IOException for others.
	 */
	protected void doPost(
		HttpServletRequest request,
		HttpServletResponse response,
		Hashtable values,
		LocaleData resources)
		throws ServletException, IOException
	{
		// POST renders the same read-only page; the submitted values are ignored.
		doGet(request, response, values, resources);
	}

	/**
	 * This method is invoked by the LocaleJanitor class to get the
	 * set of resource keys needed by this servlet.
	 * 
	 * @return List of resource keys used by this servlet.
	 */
	protected String[] getResourceKeys()
	{
		// This array is returned as is, so a caller that changes it changes the keys for every
		// request.
		return theResourceKeys;
	}

	/**
	 * This method is invoked by the LocaleJanitor class to get the name of
	 * the resource file used by this servlet.
	 * 
	 * @return name of this servlet's resource file.
	 */
	protected String getResourceFilename()
	{
		return theResourceFile;
	
	}
}
