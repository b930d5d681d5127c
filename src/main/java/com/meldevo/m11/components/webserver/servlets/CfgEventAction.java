package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.ds.actions.FlexActions;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.m11.ds.services.commandExecution.CommandExecution;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import com.meldevo.m11.ds.services.messageBroadcastGroup.UnRegisterRecipientForNotification;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;

/** 
 * This Servlet is the entry point for post of configuration information
 * related to events and one of the actions associated with an event. 
 * Examples: logging events, configuring shutdown, etc. This
 * servlet checks the appropriate post variables and applies them 
 * to the event descriptor.  The data that is needed is a list of
 * events (which is the HTML representation) and the action plus
 * any options needed by the action. An HTML page is not returned 
 * from this Servlet. 
 */
public class CfgEventAction extends M11Servlet {
	private static final long serialVersionUID = 8862693718362408544L;

	/**
     * The logger
     */
    private static final Logger	logger = Logger.getLogger(CfgEventAction.class);


	/**
	 * Web page variable name for the action of the POST
	 */
	private static final String kAction = "Action";

	/**
	 * Web page variable name for the event of the POST
	 */
	private static final String kEvent = "Event";
	
	/**
	 * Web page variable name for the data parameters of the POST
	 */
	private static final String kData = "Data";

	/**
	 * Web page variable name for the log action to configure to the event
	 */
	private static final String kLogEvent = "LogEvent";


	/* (non-Javadoc)
     * @see com.meldevo.m11.components.webserver.servlets.M11Servlet#init(PageContext)
     */
    protected void init(PageContext iPageContext) throws ServletException {
    }

    /**
     * 
     * @param iPageContext Wrapper to access servlet environment.
     * 
     * @throws ServletException thrown when html servlet exception occurs.
     * @throws IOException thrown when an i/o error occurred.
     */
    protected void doGet(PageContext iPageContext) throws ServletException, IOException {
    	// GET is not handled by this servlet, only POST.
    }

    /**
     * 
     * @param iPageContext Wrapper to access servlet environment.
     * 
     * @throws ServletException thrown when html servlet exception occurs.
     * @throws IOException thrown when an i/o error occurred.
     */
    protected void doPost(PageContext iPageContext) throws ServletException, IOException {
    	
    	// Actions are matched without regard to case. An unknown action is only logged, and no
    	// branch writes a page in reply.
    	String tAction = iPageContext.getPostQueryValue(kAction);
    	
    	if( tAction.equalsIgnoreCase(kLogEvent) ) {
    		ConfigLogging(iPageContext);
    	} else if ( tAction.equalsIgnoreCase("UserNotification") ) {
    		ConfigNotification(iPageContext);
    	} else if( tAction.equalsIgnoreCase("RunCommandFile") ) {
    		ConfigRunCommandFile(iPageContext);
    	} else if( tAction.equalsIgnoreCase("ShutdownSystem") ) {
    		ConfigShutdown(iPageContext);
    	} else {
    		logger.info("Invalid action: " + tAction);
    	}
    }
    
    /**
     * 
     * @param iPageContext Wrapper to access servlet environment.
     * 
     * @return boolean true if the variables were set all set and no errors, otherwise false.
     */
    public static boolean ConfigLogging(PageContext iPageContext) {
    	
    	// The result is that of the last set on an event that allows logging. False therefore
    	// means either that no event allowed it or that the last set failed; earlier failures are
    	// only logged.
    	boolean tHasSucceeded = false;
    	int tLogData = 0;
    	VariableBinding tOmahaVarBinding = null;
    	Vector tDescriptors = ParseEvents(iPageContext);
    	Hashtable tDataHashTable = PageContext.parsePostedData(iPageContext.getPostQueryValue(kData));
    	
    	
    	
    	// Only an "Enabled" value of "Yes", in any case, registers the events. Any other value, or
    	// no parsed data, unregisters them.
    	if( tDataHashTable != null &&
    		((String)tDataHashTable.get("Enabled")).equalsIgnoreCase("Yes") ) 
	    {
    		tLogData = 1;
    	}
    	
    	ObjectId tOid = null;
    	if( tLogData != 0 ) {
    		tOid = EventLoggingGroup.RegisterEventToLog.getObjectId();
    	} else {
    		tOid = EventLoggingGroup.UnRegisterEventToLog.getObjectId();
    	}
    	
    	Enumeration tDescEnum = tDescriptors.elements();
    	while( tDescEnum.hasMoreElements() ) {
	    	IFlexEventDescriptor tDesc = (IFlexEventDescriptor)tDescEnum.nextElement();
	    	// The binding carries the event id and a constant 0. Whether this registers or
	    	// unregisters is decided by tOid alone.
	    	tOmahaVarBinding = new VariableBinding(tDesc.getObjectId(),Integer.valueOf(0));
	    	
	    	// Events that do not allow the Log action are skipped without a log line.
	    	if ( tDesc.isFlexEventActionAllowed( FlexActions.Log.getObjectId() ) ) {
	    		tHasSucceeded = iPageContext.set(tOid,tOmahaVarBinding);
	   	        if( tHasSucceeded ) {
	   	        	logger.info("Set logged event: " + tDesc.getObjectId().toString());
	   	        } else {
	   	        	logger.info("Cannot set logged event: " + tDesc.getObjectId().toString());
	   	        }
	    	}
    	}
	
    	return tHasSucceeded;
    }
    
    /**
     * 
     * @param iPageContext Wrapper to access servlet environment.
     * 
     * @return boolean true if the variables were set all set and no errors, otherwise false.
     */
    public static boolean ConfigShutdown(PageContext iPageContext) {
     	// As in ConfigLogging, the result is that of the last set attempted on an allowed event,
     	// and false if none was allowed.
     	boolean tHasSucceeded = false;
    	VariableBinding tOmahaVarBinding = null;
    	IFlexEventDescriptor tDesc = null;
    	Hashtable tDataHT = new Hashtable();
    	Vector tDescriptors = ParseEvents(iPageContext);
    	ObjectId tOid = null;

    	String tClientData = iPageContext.getPostQueryValue(kData);
		//first get the data parameters and parse into the hash table
    	if( tClientData != null ) {
	    	// Data is "key=value" pairs split on ';'. For example, "Enabled=Yes;Delay=30" gives
	    	// Enabled "Yes" and Delay "30". A key with no '=' maps to "". Empty pairs between ";;"
	    	// are dropped. In "a=b=c" the "c" is lost, and a repeated key keeps its last value.
	    	StringTokenizer tKeyValuePairTok = new StringTokenizer(tClientData,";");
	    	while( tKeyValuePairTok.hasMoreTokens() ) {
		    	String tKeyValuePairStr = tKeyValuePairTok.nextToken();
		    	StringTokenizer tKeyValueTok = new StringTokenizer(tKeyValuePairStr,"=");
		    	tDataHT.put(tKeyValueTok.nextToken(),tKeyValueTok.hasMoreTokens() ? tKeyValueTok.nextToken() : "");
	    	}
    	}

    	//parse the hash table values for the setting the flags of the
    	//variable binding
    	String tEStr = (String)tDataHT.get("Enabled");
    	String tDelay = (String)tDataHT.get("Delay");
    	int tDelayAsInt;
    	
    	try {
    		// Integer.valueOf throws NumberFormatException for null as well as for non-numeric
    		// text, so a missing or bad Delay becomes 0.
    		tDelayAsInt = (Integer.valueOf(tDelay)).intValue();
    	} catch (NumberFormatException e) {
    		tDelayAsInt = 0;
    	}
    	
    	// Here "Yes" must match case exactly, unlike the "Enabled" test in ConfigLogging.
    	if( tEStr.equals( "Yes" ) ) {
    		tOid = ShutdownGroup.AddShutdownTrigger.getObjectId();
    	} else { 
    		tOid = ShutdownGroup.RemoveShutdownTrigger.getObjectId();
    	}
    	
    	Enumeration tDescEnum = tDescriptors.elements();
    	while( tDescEnum.hasMoreElements() ) {
    		tDesc = (IFlexEventDescriptor)tDescEnum.nextElement();
    		// The delay in seconds travels as the value of the binding, one binding per event.
    		tOmahaVarBinding = new VariableBinding(tDesc.getObjectId(),Integer.valueOf(tDelayAsInt));
    		if( tDesc.isFlexEventActionAllowed(FlexActions.Shutdown.getObjectId()) ) {
    			tHasSucceeded = iPageContext.set(tOid,tOmahaVarBinding);
    			if( tHasSucceeded ) {
    				logger.info("Set shutdown for: " + tDesc.getObjectId().toString());
    			} else {
    				logger.info("Cannot set shutdown for: " + tDesc.getObjectId().toString());
    			}
    		} else {
    			// Unlike the other actions, an event that refuses this action is logged here.
    			logger.info("That event is not allowed to configure shutdown: " + tDesc.getObjectId().toString());
    		}
    	}
	
    	return tHasSucceeded;
    }
    
     
    /**
     * 
     * @param iPageContext Wrapper to access servlet environment.
     * 
     * @return boolean true if the variables were set all set and no errors, otherwise false.
     */
    public static boolean ConfigRunCommandFile(PageContext iPageContext) {
       	boolean tHasSucceeded = false;
    	// Any exception raised inside is logged, and the method returns the result reached so far.
    	try { 
    		
	    	VariableBinding tOmahaVarBinding = null;
	    	IFlexEventDescriptor tDesc = null;
	    	Hashtable tDataHT = new Hashtable();
	    	Vector tDescriptors = ParseEvents(iPageContext);
	    	ObjectId tOid = null;
	
	    	String tClientData = iPageContext.getPostQueryValue(kData);
			//first get the data parameters and parse into the hash table
	    	if( tClientData != null ) {
	    		// The whole posted data, including the file path, goes to the info log.
	    		logger.info("cfgRunCommandFile: data="+tClientData);
		    	StringTokenizer tKeyValuePairTok = new StringTokenizer(tClientData,";");
		    	while( tKeyValuePairTok.hasMoreTokens() ) {
			    	String tKeyValuePairStr = tKeyValuePairTok.nextToken();
			    	StringTokenizer tKeyValueTok = new StringTokenizer(tKeyValuePairStr,"=");
			    	String tKey = tKeyValueTok.nextToken();
			    	String tValue = tKeyValueTok.hasMoreTokens() ? tKeyValueTok.nextToken() : "";
			    	logger.info("cfgRunCommandFile: key="+tKey+"; value="+tValue);
			    	tDataHT.put(tKey,tValue);
		    	}
	    	}
	
	    	//parse the hash table values for the setting the flags of the
	    	//variable binding
	    	String tEStr = (String)tDataHT.get("Enabled");
	    	String tDelay = (String)tDataHT.get("Delay");
	    	String tRequiredDelay = (String)tDataHT.get("RequiredDelay");
	    	String tFileName = (String)tDataHT.get("File");
	    	int tDelayAsInt, tRequiredDelayAsInt;
	    	
	    	try {
	    		tDelayAsInt = (Integer.valueOf(tDelay)).intValue();
	    	} catch (NumberFormatException e) {
	    		tDelayAsInt = 0;
	    	}
	    	
	    	// A missing or non-numeric RequiredDelay defaults to 0, just like Delay.
	    	try {
	    		tRequiredDelayAsInt = (Integer.valueOf(tRequiredDelay)).intValue();
	    	} catch (NumberFormatException e) {
	    		tRequiredDelayAsInt = 0;
	    	}
	    	
	    	if( tEStr.equals( "Yes" ) ) {
	    		tOid = CommandExecution.RegisterCommandToExecute.getObjectId();
	    	} else { 
	    		tOid = CommandExecution.UnRegisterCommandToExecute.getObjectId();
	    	}
	    	
	    	Enumeration tDescEnum = tDescriptors.elements();
	    	while( tDescEnum.hasMoreElements() ) {
	    		tDesc = (IFlexEventDescriptor)tDescEnum.nextElement();
	    		// Each event gets its own CommandFile with the same file, delay and required
	    		// delay; only the event id differs.
	    		CommandFile tCmd = new CommandFile(tFileName,
	    										   tDesc.getObjectId(),
	    										   tDelayAsInt,
	    										   tRequiredDelayAsInt);
	    		if( tDesc.isFlexEventActionAllowed(FlexActions.ExecuteCommandFile.getObjectId()) ) {
	    			tHasSucceeded = iPageContext.set(tOid,tCmd);
	    			if( tHasSucceeded ) {
	    				logger.info("Set run command file for: " + tDesc.getObjectId().toString());
	    			} else
	    				logger.info("Cannot set run command file for: " + tDesc.getObjectId().toString());
	    		}
	    	}
    	} catch (Exception exp) {
    		logger.error(exp);
    	}
    	
    	return tHasSucceeded;
    }
    
    /**
     * 
     * @param iPageContext Wrapper to access servlet environment.
     * 
     * @return boolean true if the variables were set all set and no errors, otherwise false.
     */
    public static boolean ConfigNotification(PageContext iPageContext) {
       	// The result follows the same rule as the other Config methods: the last set on an allowed
       	// event wins.
       	boolean tHasSucceeded = false;
    	VariableBinding tOmahaVarBinding = null;
    	IFlexEventDescriptor tDesc = null;
    	Hashtable tDataHT = new Hashtable();
    	Vector tDescriptors = ParseEvents(iPageContext);
    	ObjectId tOid = null;

    	String tClientData = iPageContext.getPostQueryValue(kData);
		//first get the data parameters and parse into the hash table
    	if( tClientData != null ) {
	    	StringTokenizer tKeyValuePairTok = new StringTokenizer(tClientData,";");
	    	while( tKeyValuePairTok.hasMoreTokens() ) {
		    	String tKeyValuePairStr = tKeyValuePairTok.nextToken();
		    	StringTokenizer tKeyValueTok = new StringTokenizer(tKeyValuePairStr,"=");
		    	tDataHT.put(tKeyValueTok.nextToken(),tKeyValueTok.hasMoreTokens() ? tKeyValueTok.nextToken() : "");
	    	}
    	}

    	//parse the hash table values for the setting the flags of the
    	//variable binding
    	String tEStr = (String)tDataHT.get("Enabled");
    	String tDelay = (String)tDataHT.get("Delay");
    	String tRcpnt = (String)tDataHT.get("Notify");
    	String tInterval = (String)tDataHT.get("Interval");
    	int tDelayAsInt, tIntervalAsInt;
    	
    	try {
    		tDelayAsInt = (Integer.valueOf(tDelay)).intValue();
    	} catch (NumberFormatException e) {
    		tDelayAsInt = 0;
    	}
    	
    	try {
    		tIntervalAsInt = (Integer.valueOf(tInterval)).intValue();
    	} catch (NumberFormatException e) {
    		tIntervalAsInt = 0;
    	}
    	
    	if( tEStr.equals( "Yes" ) ) {
    		tOid = RegisterRecipientForNotification.kOid;
    	} else { 
    		tOid = UnRegisterRecipientForNotification.kOid;
    	}
    	
    	// "*ALL*" is the posted marker for every recipient and is replaced by the AllRecipients id
    	// string. Any other value is used as the recipient address as it stands.
    	String tAllRec = AllRecipients.kOid.toString();
    	Enumeration tDescEnum = tDescriptors.elements();
    	while( tDescEnum.hasMoreElements() ) {
    		tDesc = (IFlexEventDescriptor)tDescEnum.nextElement();
    		Recipient tRecpt;
    		if( tRcpnt.equals("*ALL*") ) {
    			tRecpt = new Recipient(tAllRec,tDesc.getObjectId(),tDelayAsInt,tIntervalAsInt);
    		} else {
    			tRecpt = new Recipient(tRcpnt,tDesc.getObjectId(),tDelayAsInt,tIntervalAsInt);
    		}
    		if( tDesc.isFlexEventActionAllowed(FlexActions.SendNotification.getObjectId()) ) {
    			tHasSucceeded = iPageContext.set(tOid,tRecpt);
    			if( tHasSucceeded ) {
    				logger.info("Set notification for: " +tDesc.getObjectId().toString());
    			} else
    				logger.info("Cannot set notification for: " + tDesc.getObjectId().toString());
    		}
    	}

    	return tHasSucceeded;
    }
    
    /**
     * Function determines matching events in the Page Context
     * from the incoming list of event ids.
     * @param iPageContext - PageContext of the servlet.
     * @return Vector of Flex Event Descripters
     */
    protected static Vector<IFlexEventDescriptor> ParseEvents(PageContext iPageContext) {
    	
    	Vector<IFlexEventDescriptor> tEventAdaptors = new Vector<IFlexEventDescriptor>();

    	String tEventListString = iPageContext.getPostQueryValue(kEvent);

    	logger.info("parseEvents: " + tEventListString);
    	
		// With no Event value the vector stays empty, so the Config methods set nothing and return
		// false.
		if (tEventListString != null) {
			
			//Get the List From the PageContext
	        Vector tFlexEvents = (Vector)iPageContext.get(Omaha.FlexEventList.getObjectId());
	        Iterator tIt = null;
			
			// Ids are separated by ';' and compared with getHTMLId. The first matching descriptor
			// in FlexEventList wins. An id given twice yields the descriptor twice, so it is set
			// twice.
			StringTokenizer tEvents = new StringTokenizer(tEventListString,";");
			while( tEvents.hasMoreTokens() ) {
			String tCurrent_htmlID = tEvents.nextToken();
				IFlexEventDescriptor tEventDescriptor = null;
				
				// Each token rescans the whole event list.
				tIt = tFlexEvents.iterator();
				while (tIt.hasNext()) {
					IFlexEventDescriptor tCurrent_descriptor = (IFlexEventDescriptor) tIt.next();
					if( tCurrent_descriptor.getHTMLId().equals(tCurrent_htmlID) ) {
						tEventDescriptor = tCurrent_descriptor;
						break;
					}
				}
				// unknown event ids are skipped
				if (tEventDescriptor != null) {
					tEventAdaptors.addElement(tEventDescriptor);
				}
			}
			
		}

    	return tEventAdaptors;
    }
}
