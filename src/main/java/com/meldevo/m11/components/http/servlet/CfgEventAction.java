/*
 * Turns posted forms into registrations or removals of one event action (logging, user
 * notification, running a command file or shutdown) for a chosen set of events. doPost picks the
 * handler from the Action field. Each handler gets event descriptors from ParseEvents, reads its
 * settings from the Data field and chooses the register or unregister OID from the Enabled entry.
 * It then calls set once for each event whose descriptor allows that action. Each handler returns
 * the result of the last set it made, or false if it made none; GET requests produce no output.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.m11.components.WebServer.servlets.M11Servlet;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.actions.flexActions.ExecuteCommandFile;
import com.meldevo.m11.ds.actions.flexActions.Log;
import com.meldevo.m11.ds.actions.flexActions.SendNotification;
import com.meldevo.m11.ds.actions.flexActions.Shutdown;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.RegisterCommandToExecute;
import com.meldevo.m11.ds.services.commandExecution.UnRegisterCommandToExecute;
import com.meldevo.m11.ds.services.eventLoggingGroup.RegisterEventToLog;
import com.meldevo.m11.ds.services.eventLoggingGroup.UnRegisterEventToLog;
import com.meldevo.m11.ds.services.messageBroadcastGroup.AllRecipients;
import com.meldevo.m11.ds.services.messageBroadcastGroup.Recipient;
import com.meldevo.m11.ds.services.messageBroadcastGroup.RegisterRecipientForNotification;
import com.meldevo.m11.ds.services.messageBroadcastGroup.UnRegisterRecipientForNotification;
import com.meldevo.m11.ds.services.omaha.FlexEventList;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.AddShutdownTrigger;
import com.meldevo.m11.ds.services.shutdownGroup.RemoveShutdownTrigger;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletException;

public class CfgEventAction extends M11Servlet
{
    /**
     * Names of the posted fields: Action picks the handler, Event lists the event keys, and Data
     * carries the settings as key=value pairs separated by semicolons.
     */
    private static final String kAction = "Action";
    private static final String kEvent = "Event";
    private static final String kData = "Data";
    private static final String kLogEvent = "LogEvent";

    protected void init(PageContext context) throws ServletException
    {}

    protected void doGet(PageContext context) throws ServletException, IOException
    {}

    protected void doPost(PageContext context) throws ServletException, IOException
    {
        String action = context.getPostQueryValue(kAction);

        // Action names are matched ignoring case; any other value is only traced and nothing is
        // changed.
        if (action.equalsIgnoreCase(kLogEvent))
            ConfigLogging(context);
        else if (action.equalsIgnoreCase("UserNotification"))
            ConfigNotification(context);
        else if (action.equalsIgnoreCase("RunCommandFile"))
            ConfigRunCommandFile(context);
        else if (action.equalsIgnoreCase("ShutdownSystem"))
            ConfigShutdown(context);
        else
            DEBUG.Trace("Invalid action: " + action);
    }

    /**
     * Registers or unregisters logging for each posted event that allows the Log action.
     */
    static public boolean ConfigLogging(PageContext context)
    {
        DEBUG.Trace("Entered ConfigLogging");

        boolean success = false;
        Hashtable data;
        boolean enable;
        Vector events = ParseEvents(context);
        ObjectId action = null;
        
        // Unlike the other handlers, logging reads Data through PageContext.parsePostedData and
        // matches Enabled ignoring case; a null result from the parse leads to unregistering.
        data = PageContext.parsePostedData(context.getPostQueryValue(kData));

        enable = (data != null && ((String )data.get("Enabled")).equalsIgnoreCase("Yes"));

        if (enable)
            action = RegisterEventToLog.kOid;
        else
            action = UnRegisterEventToLog.kOid;

        for (Enumeration e = events.elements(); e.hasMoreElements();)
        {
            IFlexEventDescriptor event = (IFlexEventDescriptor )e.nextElement();
            // A logged event carries no setting, so each binding pairs the event OID with the
            // value 0.
            VariableBinding data1 = new VariableBinding(event.getObjectId(), new Integer(0));
            
            if (event.isFlexEventActionAllowed(Log.kOid))
            {
                // success is overwritten for each allowed event, so with events A then B, where A
                // fails and B succeeds, the method returns true.
                success = context.set(action, data1);
    
                if (success)
                    DEBUG.Trace("Set logged event: " + event.getObjectId().toString());
                else
                    DEBUG.Trace("Cannot set logged event: " + event.getObjectId().toString());
            }
        }

        return success;
    }

    //
    // get the shutdown data
    //
    static public boolean ConfigShutdown(PageContext context)
    {
        DEBUG.Trace("Entered ConfigShutdown");

        boolean success = false;
        Vector events = ParseEvents(context);
        String data = context.getPostQueryValue(kData);
        ObjectId action = null;
        Hashtable dataHash = new Hashtable();

        // Data such as Enabled=Yes;Delay=30 becomes Enabled mapped to Yes and Delay mapped to 30;
        // a pair with nothing after = maps to an empty string, and a repeated key keeps its last
        // value.
        if (data != null)
        {
            StringTokenizer step1 = new StringTokenizer(data, ";");
            
            while(step1.hasMoreTokens())
            {
                String value = new String(step1.nextToken());
                StringTokenizer step2 = new StringTokenizer(value, "=");
                
                dataHash.put(new String(step2.nextToken()), step2.hasMoreTokens() ? step2.nextToken() : "");
            }
        }
    
        String isEnabled = (String ) dataHash.get("Enabled");
        String shutdownDelay = (String ) dataHash.get("Delay");
        int delay = 0;

        try
        {
            // Integer.valueOf throws NumberFormatException for a missing or non-numeric Delay, so
            // in those cases delay stays 0.
            delay = Integer.valueOf(shutdownDelay).intValue();
        }
        catch(NumberFormatException e)
        {
        }

        // Enabled must be exactly Yes, case included, to add the trigger; any other value removes
        // it.
        if (isEnabled.equals("Yes"))
            action = AddShutdownTrigger.kOid;
        else
            action = RemoveShutdownTrigger.kOid;
    
        for (Enumeration e = events.elements(); e.hasMoreElements();)
        {
            IFlexEventDescriptor event = (IFlexEventDescriptor )e.nextElement();
            // Each event OID is bound to the same delay; here events that do not allow Shutdown
            // are traced rather than skipped without a trace.
            VariableBinding data1 = new VariableBinding(event.getObjectId(), new Integer(delay));

            if (event.isFlexEventActionAllowed(Shutdown.kOid))
            {
                success = context.set(action, data1);
            
                if (success)
                    DEBUG.Trace("Set shutdown for: " + event.getObjectId().toString());
                else
                    DEBUG.Trace("Cannot set shutdown for: " + event.getObjectId().toString());
            }
            else
                DEBUG.Trace("That event is not allowed to configure shutdown: " + event.getObjectId().toString());
        }
    
        return success;
    }

    

   

        //
    // get the RunCommandFile data
    //
    static public boolean ConfigRunCommandFile(PageContext context)
    {
        DEBUG.Trace("Entered ConfigRunCommandFile");

        boolean success = false;

        // The whole body is wrapped, so any exception is printed and the method returns success as
        // it stood when the exception was thrown.
        try
        {
            Vector events = null;
            String data = null;
            ObjectId action = null;
            Hashtable dataHash = new Hashtable();

            events = ParseEvents(context);
            data = context.getPostQueryValue(kData);

            if (data != null)
            {
                DEBUG.Trace("cfgRunCommandFile: data=" + data);

                StringTokenizer step1 = new StringTokenizer(data, ";");
                while (step1.hasMoreTokens())
                {
                    String value = new String(step1.nextToken());
                    StringTokenizer step2 = new StringTokenizer(value, "=");
                    String key = new String(step2.nextToken());
                    String value2 = step2.hasMoreTokens() ? step2.nextToken() : "";

                    DEBUG.Trace("cfgRunCommandFile: key=" + key + "; value=" + value2);

                    dataHash.put(key, value2);
                }
            }

            String isEnabled = (String)dataHash.get("Enabled");
            String shutdownDelay = (String)dataHash.get("Delay");
            // The RequiredDelay entry is read into script and parsed as the required delay, and
            // File gives the command file path; both numbers fall back to 0 in the same way as
            // Delay.
            String script = (String)dataHash.get("RequiredDelay");
            String path = (String)dataHash.get("File");
            int delay = 0;
            int requiredDelay = 0;

            try
            {
                delay = Integer.valueOf(shutdownDelay).intValue();
            }
            catch (NumberFormatException e)
            {
            }
            try
            {
                requiredDelay = Integer.valueOf(script).intValue();
            }
            catch (NumberFormatException e)
            {
            }

            if (isEnabled.equals("Yes"))
            {
                action = RegisterCommandToExecute.kOid;
            }
            else
            {
                action = UnRegisterCommandToExecute.kOid;
            }

            for (Enumeration e = events.elements(); e.hasMoreElements();)
            {
                IFlexEventDescriptor event = (IFlexEventDescriptor)e.nextElement();
                // Each event gets its own CommandFile holding the path, the event OID and both
                // delays.
                CommandFile data1 = new CommandFile(path, event.getObjectId(), delay, requiredDelay);

                if (event.isFlexEventActionAllowed(ExecuteCommandFile.kOid))
                {
                    success = context.set(action, data1);

                    if (success)
                    {
                        DEBUG.Trace("Set run command file for: " + event.getObjectId().toString());
                    }
                    else
                    {
                        DEBUG.Trace("Cannot set run command file for: " + event.getObjectId().toString());
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return success;
    }

    /**
     * Registers or unregisters a notification recipient for each posted event; Notify names the
     * recipient, Delay and Interval are parsed with 0 as the fallback, and Enabled must be exactly
     * Yes to register.
     */
    static public boolean ConfigNotification(PageContext context)
    {
        DEBUG.Trace("Entered ConfigNotification");

        boolean success = false;
        Vector events = null;
        String data = null;
        ObjectId action = null;
        Hashtable dataHash = new Hashtable();

        events = ParseEvents(context);
        data = context.getPostQueryValue(kData);

        if (data != null)
        {
            StringTokenizer step1 = new StringTokenizer(data, ";");

            while(step1.hasMoreTokens())
            {
                String value = new String(step1.nextToken());
                StringTokenizer step2 = new StringTokenizer(value, "=");

                dataHash.put(new String(step2.nextToken()), step2.hasMoreTokens() ? step2.nextToken() : "");
            }
        }

        String isEnabled = (String ) dataHash.get("Enabled");
        String shutdownDelay = (String ) dataHash.get("Delay");
        String host = (String ) dataHash.get("Notify");
        String retry = (String ) dataHash.get("Interval");
        int delay = 0;
        int interval = 0;

        try
        {
            delay = Integer.valueOf(shutdownDelay).intValue();
        }
        catch(NumberFormatException e)
        {
        }
        try
        {
            interval = Integer.valueOf(retry).intValue();
        }
        catch(NumberFormatException e)
        {
        }

        if (isEnabled.equals("Yes"))
            action = RegisterRecipientForNotification.kOid;
        else
            action = UnRegisterRecipientForNotification.kOid;

        // The string form of the AllRecipients OID is built once, before the loop; a Notify value
        // of *ALL* is replaced by it, and any other value is passed on as given.
        String allRecipientsOid = new ObjectId(AllRecipients.kOid).toString();

        for (Enumeration e = events.elements(); e.hasMoreElements();)
        {
            IFlexEventDescriptor event = (IFlexEventDescriptor )e.nextElement();
            Recipient data1;
           
            if (host.equals("*ALL*"))
                data1 = new Recipient(allRecipientsOid, event.getObjectId(), delay, interval);
            else
                data1 = new Recipient(host, event.getObjectId(), delay, interval);

            if (event.isFlexEventActionAllowed(SendNotification.kOid))
            {
                // As in the other handlers, the return value reflects only the last allowed event.
                success = context.set(action, data1);

                if (success)
                    DEBUG.Trace("Set notification for: " + event.getObjectId().toString());
                else
                    DEBUG.Trace("Cannot set notification for: " + event.getObjectId().toString());
            }
        }

        return success;
    }

    /**
     * Splits the Event field on semicolons and looks up each key in the FlexEventList table read
     * from the context, keeping the posted order, so a;b gives the descriptors for a then b, and a
     * repeated key appears twice; without an Event field the Vector is empty.
     */
    static protected Vector ParseEvents(PageContext context)
    {
        Vector result = new Vector(); 
        String data = context.getPostQueryValue(kEvent);

        DEBUG.Trace("parseEvents: " + data);

        if (data != null)
        {
            Hashtable list = (Hashtable )context.get(FlexEventList.kOid);
            StringTokenizer step1 = new StringTokenizer(data, ";");

            while(step1.hasMoreTokens())
            {
                IFlexEventDescriptor event = (IFlexEventDescriptor )list.get(new String(step1.nextToken()));
                result.addElement(event);
            }
        }

        return result;
    }
}
