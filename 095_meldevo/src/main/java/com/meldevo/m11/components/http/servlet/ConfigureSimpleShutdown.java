package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.SMTPMailer.RegisterForEvent;
import com.meldevo.m11.ds.services.SMTPMailer.UnregisterForEvent;
import com.meldevo.m11.ds.services.Security.http.AuthenticationFieldName;
import com.meldevo.m11.ds.services.Security.http.SecureFormHeader;
import com.meldevo.m11.ds.services.Security.http.SecurePageHeader;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;
import com.meldevo.m11.ds.services.eventLoggingGroup.ListOfEventsToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.UnRegisterEventToLog;
import com.meldevo.m11.ds.services.picard.CommandFileList;
import com.meldevo.m11.ds.services.shutdownGroup.capabilitiesGroup.OSshutdown;
import com.meldevo.m11.ds.services.shutdownGroup.shutdownerletGroup.DelayBeforeExecuting;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEventList;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.RegisterBroadcastEvent;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.UnregisterBroadcastEvent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
*This servlet provides a dynamic web page that represents a configuration of the SimpleShutdown functionality.  
*The functionality allows a user to change the current configuration and cause the
*addition/removal of subscriptions from the Simple Signalling Service.  The servlet takes a form post request as
*input and performs a redirect operation on the configured output stream to cause the web page to be re-displayed.
*/

public class ConfigureSimpleShutdown extends M11Servlet
	{
	 //File that specifies the keys that must be defined by the ConfigureSimpleShutdown ResourceFile 
	private final String theResourceFile = "com.meldevo.m11.components.http.servlet.I18N."+
	                                               "ConfigureSimpleShutdown";
														
	private static final String kTitleOfPage                   = "TitleOfPage";
	private static final String kHeaderBar                     = "HeaderBar";
   private static final String kEmailSubHeader                = "EmailSubHeader";
	private static final String kEnableEmail                   = "EnableEmail.label";
	private static final String kEnableEmailHelp               = "EnableEmail.help";
	private static final String kNotificationSubHeader         = "NotificationSubHeader";
	private static final String kNotifyConnectedUsers          = "NotifyConnectedUsers.label";
	private static final String kNotifyConnectedUsersHelp      = "NotifyConnectedUsers.help";
	private static final String kNotifyConfiguredUsers         = "NotifyConfiguredUsers.label"; 
	private static final String kNotifyConfiguredUsersHelp     = "NotifyConfiguredUsers.help"; 
	private static final String kEnableRepeatNotifications     = "EnableRepeatNotifications.label";
	private static final String kEnableRepeatNotificationsHelp = "EnableRepeatNotifications.help";
	private static final String kRepeatNotification            = "RepeatNotification.label";
	private static final String kRepeatNotificationHelp        = "RepeatNotification.help";	
	private static final String kCommandFileSubHeader          = "CommandFileSubHeader";
	private static final String kEnableCommandFile             = "EnableCommandFile.label";
	private static final String kEnableCommandFileHelp         = "EnableCommandFile.help";
   private static final String kChooseCommandFile             = "ChooseCommandFile.label";
   private static final String kChooseCommandFileHelp         = "ChooseCommandFile.help";
   private static final String kCommandFileDuration           = "CommandFileDuration.label";
   private static final String kCommandFileDurationHelp       = "CommandFileDuration.help";
	private static final String kEventLoggingSubHeader         = "EventLoggingSubHeader";
	private static final String kEnableLogging                 = "EnableLogging.label";
	private static final String kEnableLoggingHelp             = "EnableLogging.help";
	private static final String kMinutesSeconds                = "MinutesSeconds";
	private static final String kMinutes                       = "Minutes";
	private static final String kSeconds                       = "Seconds";
	private static final String kPercent                       = "Percent";
	private static final String kValueNotFound                 = "ValueNotFound";
	private static final String kApplyButton                   = "ApplyButton";
	private static final String kCharSet                       = "CharacterSet";
	
	/**
	 * Handed to the superclass by getResourceKeys as the keys the resource file is expected to
	 * define.
	 */
	private static final String[] theResourceKeys = new String[] {
                                       kTitleOfPage,
                                       kHeaderBar,
                                       kEmailSubHeader,
                                       kEnableEmail,
                                       kEnableEmailHelp,
                                       kNotificationSubHeader,
                                       kNotifyConnectedUsers,
                                       kNotifyConnectedUsersHelp,
                                       kNotifyConfiguredUsers,
                                       kNotifyConfiguredUsersHelp,
                                       kEnableRepeatNotifications,
                                       kRepeatNotification,
                                       kRepeatNotificationHelp,
                                       kCommandFileSubHeader,
                                       kEnableCommandFile,
                                       kEnableCommandFileHelp,
                                       kChooseCommandFile,
                                       kChooseCommandFileHelp,
                                       kCommandFileDuration,
                                       kCommandFileDurationHelp,
                                       kEventLoggingSubHeader,
                                       kEnableLogging,
                                       kEnableLoggingHelp,
                                       kMinutesSeconds,
                                       kMinutes,
                                       kSeconds,
                                       kApplyButton,
                                       kCharSet,
                                       kValueNotFound};
                                       
	/**
	 * These are the form field names, written by the setup methods and read back by the process
	 * methods. Changing one renames the field on both sides. "All" is the connected-users box and
	 * "Some" is the configured-users box.
	 */
	private static final String kNotifySelect             = "NotifySelect";
   private static final String kNotifyDisableValue       = "Disable";
   private static final String kNotifyAllValue           = "All";
   private static final String kNotifySomeValue          = "Some";
   private static final String kNotifyRepeatEnable       = "NotifyRepeatEnable";
   private static final String kNotifyRepeatInterval     = "NotifyRepeatInterval";
   private static final String kEmailEnable              = "EmailEnable";
   private static final String kCommandFileEnable        = "CommandFileEnable";
   private static final String kCommandFileName          = "CommandFileName";
   private static final String kCommandFileDurationValue = "CommandFileDuration";
   private static final String kLogEnable                = "LogEnable";
	/**
	 * Every registration made by this page is keyed on the ShutdownStarting event.
	 */
	private static final ObjectId kShutdownStartingOid    = ShutdownStarting.kOid;
	/**
	*Sets the servlet's security type to be secure.
	*/
	
	public ConfigureSimpleShutdown()
		{
		super();
		setServletSecurityType(2);
		}
	/**
	*Generates a dynamic web page that re-presents the current configuration of the SimpleShutdown.  
	*Every service (email,Notify,CommandFile,Event Logging) is 
	*represented in some way.
	*@param  the HttpServletRequest object that encapsulates the originating request.
	*@param  the HttpServletResponse object that has an output stream associated with it. The servlet
	*writes to this stream.
	*@param  the parameters, defined on the query string, that are associated with the request.
	*@param  the locale information that is to be used by the servlet to determine the string values
	*to be represented on the HTML page.
	*@exception  the parent of this function defines the types of exceptions that are thrown.
	*/

	protected void doGet(HttpServletRequest request, HttpServletResponse response,Hashtable parameters,LocaleData ld)
		throws ServletException,IOException
		{
		boolean defaultParamHelp = parameterHelp();
		// The writer encodes with the same locale charset that is passed to WebSpec.Generator, so
		// the declared and actual encodings agree.
		PrintWriter out          = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), ld.getProperty(kCharSet)));

		//write the beginning of the web page
		out.print("<html lang=\"");
		out.print(ld.getLocale().toString());
		out.println("\">");
		String charSet = ld.getProperty(kCharSet);
		WebSpec.Generator(ld.getProperty(kTitleOfPage),out,charSet);
		out.println((String)get(SecurePageHeader.kOid,getSessionID()));
		String targetURL = (String) request.getServletPath();
		// The form targets this servlet's own path, so Apply posts back to doPost.
		out.println((String) get(SecureFormHeader.kOid,targetURL));
		WebSpec.HeaderBar(ld.getProperty(kHeaderBar),
		                  "/contexthelp?page=SimpleSignaling.htm",out);
		
		//add all the checkbox/radiobutton checks and settings
		//call appropriate methods
		setupEmailFields(ld,defaultParamHelp,out);
		setupNotificationFields(ld,defaultParamHelp,out);
		setupCommandFileFields(ld,defaultParamHelp,out);  
		setupEventLoggingFields(ld,defaultParamHelp,out);

		//close table
		WebSpec.BlankRow(out);
		// The setup methods only append rows; the table they fill is closed here, after the Apply
		// button.
		WebSpec.ApplyButton(ld.getProperty(kApplyButton),out);
		WebSpec.ShorterBlankRow(out);   
		out.println("<tr>");
		out.println("<td colspan=\"6\" bgcolor=\"#FFFFFF\">&nbsp;</td></tr>");
		out.println("</table>");

		//write out the end of the form
		out.println("</form>");
		out.println("</body>");
		out.println("</html>");
		// Closing flushes the encoded output; without it, buffered HTML could be lost.
		out.close();
		}
	/**
	*Accepts a form post of information, discussed in the doGet function, that represents a configuration
	*change the user wishes to apply.  It then performs a redirect that re-displays the web page with the
	*new configuration.
	*@param  the HttpServletRequest object that encapsulates the originating request.
	*@param  the HttpServletResponse object that has an output stream associated with it. The servlet
	*writes to this stream.
	*@param  the values of the input fields passed in the form post as a broken down hashtable.
	*@param  the locale information that is to be used by the servlet to determine the string values
	*to be represented on the HTML page.
	*@exception  the parent of this function defines the types of exceptions that are thrown.
	*/
	
	protected void doPost(HttpServletRequest request,HttpServletResponse response,Hashtable postFieldData,LocaleData ld)
		throws ServletException,IOException
		{
		// Each section reads its current registration and sends its own sets independently of the
		// others.
		processEmailAction(postFieldData);
		processNotificationAction(postFieldData);
		processCommandFileAction(postFieldData);
		processLoggingAction(postFieldData);
		// This is the name of the query parameter that carries the session id. For example, a name
		// of sid and a session of abc give /simpleshutdownsettings?sid=abc.
		String sessionID = (String)get(AuthenticationFieldName.kOid);
		String sessionIDString = sessionID+"="+getSessionID();
		// Redirecting after the post makes a browser refresh reload the page instead of
		// resubmitting the form.
		response.sendRedirect("/simpleshutdownsettings?"+sessionIDString);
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
	/**
	*Sets up the web page fields that correspond to the Notification Group functionality.
	*@param  the locale data used to retrieve the string value of the index.
	*@param  determines if html help is generated by this function call.
	*@param  the stream used to write the HTML to.
	*/ 
	
	private void setupNotificationFields(LocaleData ld, boolean defaultParamHelp,PrintWriter out)
		{		
		// When nothing is registered, both boxes stay unchecked, repeat stays off and the interval
		// stays at -1.
		BroadcastEvent event        = getNotificationInformation();
		int broadCasterMode         = 0;
		boolean notifyConnectedUser = false;
		boolean notifyPayloadUser   = false;		
		boolean enableRepeat        = false;
		int interval                = -1;
		
		//event == null if the notification functionality has not been configured.
		//else lets pull out some information
		if (null != event)
		  {
		  // Any type other than 1, 2 or 3 leaves both notification boxes unchecked.
		  broadCasterMode = event.getBroadcastType();
		  //1 = configured users, 2 = connected users, 3 = both
		  switch(broadCasterMode)
		    {
		    case 1:
		       {
		       notifyPayloadUser = true;
		       break;		       
		       }
		    
		    case 2:
		       {
		       notifyConnectedUser = true;
		       break;		       
		       }
		       
		    case 3:
		       {
		       notifyConnectedUser = true;
		       notifyPayloadUser   = true;
		       break;		       
		       }		       
		    }
		  interval = event.getPeriodicInterval();		   
		  // Only a positive interval counts as repeating. The 0 stored when repeat is off shows
		  // the box unchecked.
		  if (interval > 0)
		    {
		    enableRepeat= true;
		    }		  
		  }

		WebSpec.SubHeaderBar(ld.getProperty(kNotificationSubHeader),out);
		WebSpec.BlankRow(out);
		WebSpec.MakeLabelAndCheckBox(ld.getProperty(kNotifyConnectedUsers),
		                             kNotifyAllValue,
		                             notifyConnectedUser,
		                             ld.getProperty(kNotifyConnectedUsersHelp),
		                             defaultParamHelp,
		                             out);
		WebSpec.BlankRow(out);
		WebSpec.MakeLabelAndCheckBox(ld.getProperty(kNotifyConfiguredUsers),
		                             kNotifySomeValue,
		                             notifyPayloadUser,
		                             ld.getProperty(kNotifyConfiguredUsersHelp),
		                             defaultParamHelp,
		                             out);
		WebSpec.BlankRow(out);		                             
		WebSpec.MakeLabelAndCheckBox(ld.getProperty(kEnableRepeatNotifications),
		                             kNotifyRepeatEnable,
		                             enableRepeat,
		                             ld.getProperty(kEnableRepeatNotificationsHelp),
		                             defaultParamHelp,
		                             out);
		WebSpec.BlankRow(out);		                             
		WebSpec.MakeMinutesAndSecondsControls(ld.getProperty(kRepeatNotification),
		                                      kNotifyRepeatInterval,
                                            ld.getProperty(kMinutesSeconds),
		                                      interval,
		                                      ld.getProperty(kRepeatNotificationHelp),
		                                      defaultParamHelp,
		                                      out);
		WebSpec.BlankRow(out);
		}
	
  /**
	*Sets up the web page fields that correspond to the Email Group functionality.
	*@param  the locale data used to retrieve the string value of the index.
	*@param  determines if html help is generated by this function call.
	*@param  the stream used to write the HTML to.
	*/ 
		
  private void setupEmailFields(LocaleData ld,boolean defaultParamHelp,PrintWriter out)
		{
		java.lang.Boolean emailEnable       = new java.lang.Boolean(isEmailEnabled());

		WebSpec.SubHeaderBar(ld.getProperty(kEmailSubHeader),out);
		WebSpec.BlankRow(out);
		WebSpec.MakeLabelAndCheckBox(ld.getProperty(kEnableEmail),
		                             kEmailEnable,
		                             emailEnable.booleanValue(),
		                             ld.getProperty(kEnableEmailHelp),
		                             defaultParamHelp,out);
		WebSpec.BlankRow(out);                             
		}
  /**
	*Sets up the web page fields that correspond to the Command File Group functionality.
	*@param  the locale data used to retrieve the string value of the index.
	*@param  determines if html help is generated by this function call.
	*@param  the stream used to write the HTML to.
	*/ 
		
  private void setupCommandFileFields(LocaleData ld,boolean defaultParamHelp,PrintWriter out)
		{
		java.lang.Boolean enableCommand     = new java.lang.Boolean(false);
		String commandFileName              = null;
		// Stays -1 when no command file is registered.
		int commandFileDuration             = -1;
		
		CommandFile commandFile = getCommandFileInformation();
		if (null != commandFile)
		  {
		  enableCommand       = new java.lang.Boolean(true);
		  commandFileDuration = commandFile.getPeriodicInterval();
		  String tempCommand  = commandFile.getPath();
		  File comFile        = new File(tempCommand);
		  // Shown as an absolute path, so it can match list entries and is accepted back by
		  // isOfferedCommandFile.
		  commandFileName     = comFile.getAbsolutePath();
		  }
		WebSpec.SubHeaderBar(ld.getProperty(kCommandFileSubHeader),out);
		WebSpec.BlankRow(out);
		WebSpec.MakeLabelAndCheckBox(ld.getProperty(kEnableCommandFile),
		                             kCommandFileEnable,
		                             enableCommand.booleanValue(),
		                             ld.getProperty(kEnableCommandFileHelp),
		                             defaultParamHelp,out);
		WebSpec.BlankRow(out);
		
		//create the command file list
		Object comFileList = get(CommandFileList.kOid);
		java.util.Vector fileNames = null;
		if (null == comFileList)
		  {
		  fileNames = new Vector();
		  }
		else
		  {
		  fileNames = (Vector)comFileList;
		  }
		
		// With nothing registered, an unlocalized placeholder goes in front and is selected. For
		// example, [a, b] becomes [placeholder, a, b] with position 0.
		if (null == commandFileName)
		  {
		  String FirstChoice ="select command file";
		  fileNames.add(0,FirstChoice);
		  }
		// A registered file missing from the list is appended so it can still be shown selected.
		// For example, [a, b] with c registered becomes [a, b, c] and position 2.
		int position = fileNames.indexOf(commandFileName);
		if ((-1 == position) && (null != commandFileName))
		  {
		  //we are going to force the add
		  fileNames.add(commandFileName);
		  position =  fileNames.indexOf(commandFileName);
		  }
		else if ((-1 == position) && (null == commandFileName))
		  {
		  //no command file configured, select the first entry
		  position = 0;
		  }
		// The same Vector serves as labels and values, so the posted value is the path text
		// itself.
		WebSpec.MakeLabelAndControl(ld.getProperty(kChooseCommandFile),
		                  "",
		                  fileNames,
		                  fileNames,
		                  position,
		                  kCommandFileName,
		                  ld.getProperty(kChooseCommandFileHelp),
		                  defaultParamHelp,
		                  out);						                
		WebSpec.BlankRow(out);
		WebSpec.MakeMinutesAndSecondsControls(ld.getProperty(kCommandFileDuration),
		                                      kCommandFileDurationValue,
		                                      ld.getProperty(kMinutesSeconds),
		                                      commandFileDuration,
		                                      ld.getProperty(kCommandFileDurationHelp),
		                                      defaultParamHelp,out);
		WebSpec.BlankRow(out);
		}
  /**
	*Sets up the web page fields that correspond to the Event Logger Group functionality.
	*@param  the locale data used to retrieve the string value of the index.
	*@param  determines if html help is generated by this function call.
	*@param  the stream used to write the HTML to.
	*/ 
		
  private void setupEventLoggingFields(LocaleData ld,boolean defaultParamHelp,PrintWriter out)
		{
		Boolean logEnable       = new Boolean(isEventLoggingEnabled());
		WebSpec.SubHeaderBar(ld.getProperty(kEventLoggingSubHeader),out);
		WebSpec.BlankRow(out);
		WebSpec.MakeLabelAndCheckBox(ld.getProperty(kEnableLogging),
		                             kLogEnable,
		                             logEnable.booleanValue(),
		                             ld.getProperty(kEnableLoggingHelp),
		                             defaultParamHelp,out);
		WebSpec.BlankRow(out);                             
		}
  /**
	*Looks up the value associated to the ShutdownStarting object type in the email event
	*registration table.
	*@return  true if the ShutdownStarting type is in the table and false if the object type is not present.
	*/

  private boolean isEmailEnabled()
		{
		boolean retValue = false;
		// The registrations come back as an Enumeration that can be walked only once. A null
		// result means email is reported as off.
		Enumeration events = (Enumeration)get(EventRegistrationList.kOid);
		ObjectId oid  = null;
		if (null != events)
		  {
		  while(events.hasMoreElements())
		    {
		    oid         = (ObjectId)events.nextElement();
		    if (oid.equals(kShutdownStartingOid))
		      {
		      retValue = true;
		      break;
		      }
		    }
		  }
		return retValue;
		}

  /**
	*Looks up the value associated to the ShutdownStarting object type in the event logging
	*registration table.
	*@return  true if the ShutdownStarting type is in the table and false if the object type is not present.
	*/
	
  private boolean isEventLoggingEnabled()
		{
		boolean retValue = false; 
	  Object listOfEvents = get(ListOfEventsToLog.kOid);
		// The table is keyed by oid strings, so the lookup uses toString. Only the presence of the
		// key matters, not its value.
		Hashtable registeredEvents = toHashtable((Vector)listOfEvents);
		if ((null != registeredEvents) && (registeredEvents.containsKey(kShutdownStartingOid.toString())) )
		  {
	  	retValue = true; 
		  }
		return retValue;
		}
		
	/**
	*Looks up the command file for the ShutdownStarting object in the command file registration table.
	*@return  the command file if registered and null otherwise.
	*/
	
  private CommandFile getCommandFileInformation()
		{
		CommandFile file = null;
		Hashtable comFiles = (Hashtable)get(ListOfCommandObjects.kOid);
		if  (null != comFiles)
		  {
		  // Keyed by the string form of the event oid. The value is a Vector of CommandFile
		  // objects and only the first is used; an empty Vector makes firstElement throw
		  // NoSuchElementException.
		  Vector comList = (Vector)comFiles.get(kShutdownStartingOid.toString()); 
		  if (null != comList)
		    {
		    file = (CommandFile)comList.firstElement();
		    }
		  }
		return file;
		}
		
	/**
	*Looks up the BroadcastEvent object in the broadcast registration list.
	*@return  the object if registered and null otherwise.
	*/
	
  private BroadcastEvent getNotificationInformation()
		{
		BroadcastEvent event = null;
		Iterator notificationObjects = (Iterator)get(BroadcastEventList.kOid);
		if (null != notificationObjects)
		  {		  
		  // This is a probe holding only the ShutdownStarting oid. The registered instance found
		  // is returned, not the probe, so its interval and broadcast type are available.
		  BroadcastEvent eventSearch = new BroadcastEvent(kShutdownStartingOid);
		  do
		    {
		    BroadcastEvent tempEvent = null;
		    if (notificationObjects.hasNext())
		      {
		      tempEvent =  (BroadcastEvent)notificationObjects.next();
		      } 
		    else 
		      {
		      break;
		      }
		    if (tempEvent.equals(eventSearch))
		      {
		      event = tempEvent;
		      break;
		      }   		      
		    }
		    while(true);
		  }
		return event;
		}
			
	/**
	*Transforms an array of variable bindings into a Hashtable that is easier to read.
	*@param  the Vector of variable bindings.
	*@return  the hashtable of variable bindings.
	*/
	
	private Hashtable toHashtable(Vector vec)
		{
		// A null Vector yields an empty table, never null.
		Hashtable table = new Hashtable();
		VariableBinding temp = null;
		if (null != vec)
		  {
		  int theSize = vec.size();
		  for(int i =0;i<theSize;i++)
		    {
		    temp = (VariableBinding)vec.elementAt(i);
		    // A later binding with the same oid replaces an earlier one. A null value from
		    // getValue would make Hashtable.put throw NullPointerException.
		    String oid = temp.getObjectId().toString();		    
		    table.put(oid,temp.getValue());
		    }
		  }
		return table;
		}
	/**
	*Processes the email functionality changes and makes sets over the APA, if needed.
	*@param  the hashtable that holds the HTML checkbox/radio button values.
	*/
	
	private void processEmailAction(Hashtable parameters)
		{
		// A null result means the box did not change, so no registration is sent.
		java.lang.Boolean enableEmail = WebSpec.processCheckBox(parameters,kEmailEnable);
		if (null != enableEmail)
		  {
		  if (enableEmail.equals(Boolean.FALSE))
		    {
		    set(UnregisterForEvent.kOid, kShutdownStartingOid);
		    }
		  else
		    {
		    set(RegisterForEvent.kOid,kShutdownStartingOid);
		    }
		  }
		return;
		}  
	/**
	*Processes the event logging functionality changes and makes sets over the APA, if needed.
	*@param  the hashtable that holds the HTML checkbox/radio button values.
	*/
	
	private void processLoggingAction(Hashtable parameters)
		{
		int eventToLog = 1;
		java.lang.Boolean logEventAction  = WebSpec.processCheckBox(parameters,kLogEnable);
		if (null != logEventAction)
		  {
		  ObjectId oidForAction = UnRegisterEventToLog.kOid;
		  if (logEventAction.equals(Boolean.TRUE))
		    {      
		    oidForAction = RegisterEventToLog.kOid;
		    }
		  // Register and unregister both carry the ShutdownStarting oid bound to 0.
		  VariableBinding vb = new VariableBinding(kShutdownStartingOid,new Integer(0));
		  set(oidForAction,vb);
		  }
		return;
		}
	/**
	*Processes the command file functionality changes and makes sets over the APA, if needed.
	*@param  the hashtable that holds the HTML checkbox/radio button values.
	*/
	
	private void processCommandFileAction(Hashtable parameters)
		{
		int importance = 1;
	  
		//ok lets process the checkbox data
		java.lang.Boolean enableCommand  = WebSpec.processCheckBox(parameters,kCommandFileEnable);

		//ok lets figure out what file the user picked and for how long
		String commandFilePath           = WebSpec.getNewValue(parameters,kCommandFileName);
		Integer duration                 = WebSpec.processMinutesAndSeconds(parameters,kCommandFileDurationValue);
		
		//if the checkbox did not change and was previously off, ignore the file and duration fields
		if (null == enableCommand)
		  {
		  // The box did not change and was previously off, so edits to the file or duration fields
		  // are discarded rather than registering a file for a disabled feature.
		  if (WebSpec.getOldCheckBoxValue(parameters,kCommandFileEnable).equals(Boolean.FALSE))
		    {
		    commandFilePath = null;
		    duration        = null;
		    }
		  }
		if (null == enableCommand && null == commandFilePath && null == duration)
		  {
		  return;
		  }
		
		//ok modify the command file that is currently in use
		CommandFile file = getCommandFileInformation();
		//only accept a command file that is one of the choices offered on the page
		if (null != commandFilePath && !isOfferedCommandFile(commandFilePath,file))
		  {
		  commandFilePath = null;
		  }
		 //ok we need to register an event
		if (null != enableCommand && enableCommand.equals(Boolean.FALSE))
		  {
		  //ok lets unregister the file
		  set(UnRegisterCommandToExecute.kOid,file);
		  //ok lets unset the duration
		  VariableBinding temp = new VariableBinding(OSshutdown.kOid,
		                                             new Integer(0));
		  set(DelayBeforeExecuting.kOid,temp);
		  }
		else
		  {
		  // Fields that were not posted fall back to the current registration, so a change to the
		  // duration alone keeps the existing path.
		  if (null == commandFilePath && null != file)
		    {
		    commandFilePath = file.getPath();
		    }
		  if (null == duration)
		    {
		    if (null != file)
		      {
		      duration = new Integer(file.getPeriodicInterval());
		      }
		    else
		      {
		      duration = new Integer(-1);
		      }
		    }
		  // Registration happens only when both a path and a duration are known, and -1 means no
		  // duration. For example, if the box is newly checked, a path is chosen, the duration
		  // field is unchanged and nothing is registered, the duration falls back to -1 and no set
		  // is made.
		  if ((null != commandFilePath) && (-1 != duration.intValue()))
		    {
		    // The same duration is used as the command file's interval and as the delay set
		    // against OSshutdown.
		    file = new CommandFile(commandFilePath,kShutdownStartingOid,0,
                             duration.intValue());
		    set(RegisterCommandToExecute.kOid,file);
		    VariableBinding temp = new VariableBinding(OSshutdown.kOid,
		                                               new Integer(duration.intValue()));
		    set(DelayBeforeExecuting.kOid,temp);
		    }
		  }
		}
	
	/**
	*Determines if the path is one of the command file choices presented on the web page.
	*@param  the command file path selected by the user.
	*@param  the command file currently registered, or null.
	*@return  true if the path is in the command file list or is the currently registered file.
	*/

	private boolean isOfferedCommandFile(String path,CommandFile current)
		{
		Object comFileList = get(CommandFileList.kOid);
		// The instanceof test also covers a null or non-Vector result from get.
		if ((comFileList instanceof Vector) && ((Vector)comFileList).contains(path))
		  {
		  return true;
		  }
		if (null != current && null != current.getPath())
		  {
		  String currentPath = current.getPath();
		  // The page shows the absolute form of the registered path, so both the raw and the
		  // absolute form must be accepted for an unchanged selection to post back.
		  if (path.equals(currentPath) || path.equals(new File(currentPath).getAbsolutePath()))
		    {
		    return true;
		    }
		  }
		return false;
		}

	/**
	*Processes the Notify functionality changes and makes sets over the APA, if needed.
	*@param  the hashtable that holds the HTML checkbox/radio button values.
	*/

	private void processNotificationAction(Hashtable parameters)
		{
		int defaultPayload        = 1;
	  BroadcastEvent event       = getNotificationInformation();
	  Boolean someSelected       = WebSpec.processCheckBox(parameters,kNotifySomeValue);
		Boolean allSelected        = WebSpec.processCheckBox(parameters,kNotifyAllValue);
		Boolean repeatSelected     = WebSpec.processCheckBox(parameters,kNotifyRepeatEnable);
		Integer interval           = WebSpec.processMinutesAndSeconds(parameters,kNotifyRepeatInterval);		
		
		//fall back to the previous checkbox values when a checkbox did not change
		if (null == someSelected)
		  {
		  someSelected = WebSpec.getOldCheckBoxValue(parameters,kNotifySomeValue);
		  if (null == someSelected)
		    {
		    someSelected = Boolean.FALSE;
		    }
		  }
		if (null == allSelected)
		  {
		  allSelected = WebSpec.getOldCheckBoxValue(parameters,kNotifyAllValue);
		  if (null == allSelected)
		    {
		    allSelected = Boolean.FALSE;
		    }		    
		  }
		// Unchecking repeat sends an interval of 0 whatever the interval field holds.
		if (null != repeatSelected)
		  {
		  if (repeatSelected.equals(Boolean.FALSE))
		    {
		    interval = new Integer(0);
		    }
		  }
		else 
		  {
		  // Repeat unchanged and previously off: a posted interval is forced to 0 so it cannot
		  // switch repeating on. If no interval was posted, it falls through to the registered
		  // value below.
		  java.lang.Boolean oldCheckValue = WebSpec.getOldCheckBoxValue(parameters,kNotifyRepeatEnable);
		  if (null != oldCheckValue && oldCheckValue.equals(Boolean.FALSE) && null != interval)
		    {
		    interval = new Integer(0);
		    }
		  }
		// No usable interval was posted: keep the registered interval, or 0 when nothing is
		// registered.
		if (null == interval)
		  {
		  if (null == event)
		    {
		    interval = new Integer(0);
		    }
		  else
		    {
		    interval = new Integer(event.getPeriodicInterval());
		    }
		  }
		// With both boxes off, the registration is removed if one exists and nothing else is set.
		if (someSelected.equals(Boolean.FALSE) && allSelected.equals(Boolean.FALSE))
		  {
		  //remove the object from the notification service everywhere
		  //make sure that it exists first
		  if (null != event)
		    {
		    set(UnregisterBroadcastEvent.kOid,event);
		    }
		  return ;
		  }
		// After the check above, at least one box is on. 1 means configured users only, 2
		// connected users only, and 3 both.
		int timeVal   = interval.intValue();
		//1 = configured users, 2 = connected users, 3 = both
		int broadcast =  2;
		if (someSelected.equals(Boolean.TRUE) && allSelected.equals(Boolean.TRUE))
		  {
		  broadcast = 3;
		  }
	  else if (someSelected.equals(Boolean.TRUE) && allSelected.equals(Boolean.FALSE))
	    {
	    broadcast = 1;
	    }
	  else if (someSelected.equals(Boolean.FALSE) && allSelected.equals(Boolean.TRUE))
	    {
	    broadcast = 2;
	    }

		Object newObject = new BroadcastEvent(kShutdownStartingOid,timeVal,broadcast);
		if (null == event)
		  {
		  //ok the notification is not currently being used
		  set(RegisterBroadcastEvent.kOid,newObject);
		  }
		else 
		  {
		  //do we need to set time value over the APA
		  if ((event.getPeriodicInterval() != timeVal) ||
		      (event.getBroadcastType() != broadcast))
		    {
		    //ok the broadcast events do not match
		    set(RegisterBroadcastEvent.kOid,newObject);
		    }
		  }
		}
	}
