package com.meldevo.m11.components.http.servlet;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*The ContextHelp class is a specialized servlet that redirects help requests to a help file.  The
*help directory is read from the locale resources and the file name is taken from the page parameter.
*/

public class ContextHelp extends M11Servlet
	{
	 //File that specifies the keys that must be defined by the ContextHelp ResourceFile 
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N."+
	                                               "ContextHelp";
														
	private static final String kHelpDirectory = "HelpDirectory";
   private static final String kCharSet        = "CharacterSet";
   protected final static String[] theResourceKeys = new String[] {kHelpDirectory,
                                                                   kCharSet};

	public ContextHelp()
		{
		super();
		setServletSecurityType(0);
		}
		
	protected void doGet(HttpServletRequest request, HttpServletResponse response,Hashtable parameters,LocaleData ld)
		throws ServletException,IOException
		{
		int proxyPort                   = 0;
	  String fullPageString           = null;
	  String tempLocation             = null;
		
	  tempLocation = ld.getProperty(kHelpDirectory);
	  String location = tempLocation;
	  // Parameter values are String arrays and only the first is used. A request without page
	  // makes pageName null and throws NullPointerException.
	  String[] pageName = (String[])parameters.get("page");
	  String tempLoca = pageName[0];
		// For example, a directory of /help and the page SimpleSignaling.htm give
		// /help//SimpleSignaling.htm.
		fullPageString = location+"//"+tempLoca;

		response.sendRedirect(fullPageString);
		}
	
	protected void doPost(HttpServletRequest request,HttpServletResponse response,Hashtable postFieldData,LocaleData ld)
		throws ServletException,IOException
		{
		//handle a post the same way as a get
		doGet(request,response,postFieldData,ld);
		}
	/**
	*A function that returns the from the resource key defined by this servlet.  Used by the super class.
	*@return  the resource keys defined by this servlet.
	*/

	protected String[] getResourceKeys()    
		{
		return theResourceKeys;
		}
	/**
	*A function that returns the the resource file name defined by this servlet.  Used by the super class.
	*@return  the resource file name defined by this servlet.
	*/

	protected String getResourceFilename()  
		{
		return theResourceFile;
		}
	}
