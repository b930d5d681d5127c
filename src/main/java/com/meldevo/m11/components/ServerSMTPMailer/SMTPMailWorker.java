package com.meldevo.m11.components.ServerSMTPMailer;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.Servers.CommunicateToAgent;
import com.meldevo.m11.ds.Consolidator.Servers.ServerAddress;
import com.meldevo.m11.ds.arch.application.Name;
import com.meldevo.m11.ds.powersource.identification.ContactPerson;
import com.meldevo.m11.ds.powersource.identification.Location;
import com.meldevo.m11.ds.services.protocol.AgentRequest;

import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Background thread that sends events as mail. Events queue through sendMessage and are turned
 * into messages and sent one at a time by run(), so the caller never waits on the SMTP server. The
 * test constructor builds a worker that is used directly through makeTestMessage and not started
 * as a thread.
 */
public class SMTPMailWorker extends Thread implements IMailTransport
{
    // Miscellaneous variables
    private String theHostName;                              // The name of the host for this machine.

    // Network variables
    private String theMailHost = null;                       // Mail host E-mail address obtained from permanent storage.
    private String theOrigAddress = null;                    // Originating E-mail address obtained from permanent storage.
    private Vector theTestAddresses;                         // E-mail sends for a test come from here
    private Session theMailSession;                          // Used to configure all things JavaMail
    private String theMailCharSet;                           // Name of the character set if using a non-default encoding.

    // Data storage variables.
    private IPermanentStorage theStorage;                    // Storage system used to retrieve and persist variable values.
    private IDataSource theDataBus;                          // The component data source.

    // Threading variables.
    private Vector theWorkQueue = new Vector();              // Event queue.
    private boolean theExitNow = false;                      // Flag used to exit thread.
    private EventConsumerAdapter theEventAdapter;            // Adapter used to get the data source of events from.

    // Static E-mail text variables
    private String theContactNameLabel;
    private String theLocationLabel;
    private String theURLLabel;
    private String theMessageHeaderText;
    private String theTestMessage;
    private String theTestSubject;

    // Constants.
    private static final String kJavaMailHostIdent = "mail.smtp.host";

    private static final String kMailHostIdent = "SMTPMailHostAddress";
    private static final String kOriginatingAddrIdent = "MailOriginatingAddress";
    private static final String kContactNameLabel = "ContactName.label";
    private static final String kLocationLabel = "Location.label";
    private static final String kURLLabel = "URL.label";
    private static final String kMessageHeaderText = "MessageHeader.text";
    private static final String kMailerResources = "com.meldevo.m11.components.ServerSMTPMailer.I18N.mailer";
    private static final String kMailCharSet = "MailCharacterSet";

    private static final String kJavaMailLocalHostIdent = "mail.smtp.localhost";
    private static final String kJavaMailTimeoutIdent = "mail.smtp.timeout";
    private static final String kTestMessageText = "TestMessage.text";
    private static final String kTestSubjectText = "TestSubject.text";
    private static final String kFixedLocalHost = "localhost";
    private static final String kFixedMailTimeout = "10000";   // 10 Seconds.

    /**
     * Host and originating address start as empty strings, so a failed or missing storage read
     * leaves them empty, not null. With null storage the labels and host name are never loaded, so
     * the mail character set stays null and any later transmit fails on it.
     */
    public SMTPMailWorker(IPermanentStorage aStorage)
    {
        setName("SMTPMailWorker");

        theStorage = aStorage;
        theMailHost = new String("");
        theOrigAddress = new String("");

        if (theStorage != null)
        {
            // Get the mail host from the permanent storage.
            try
            {
                Object aObj;
                aObj = theStorage.readData(ServerSMTPMailerComponent.kComponentId, kMailHostIdent);
                // Stored values of any other type are ignored and the empty default is kept.
                if(aObj instanceof java.lang.String)
                {
                    theMailHost = aObj.toString();
                }
            }
            catch(Exception e) {}

            // Get the originating address from permanent storage.
            try
            {
                Object aObj;
                aObj = theStorage.readData(ServerSMTPMailerComponent.kComponentId, kOriginatingAddrIdent);
                if(aObj instanceof java.lang.String)
                {
                    theOrigAddress = aObj.toString();
                }
            }
            catch(Exception e) {}

            // Loads the labels and the mail character set; transmitMailMessage compares the
            // character set with "Default" and needs it to be set.
            retrieveLabelText();

            try
            {
                // A null host name makes message subjects go out without the "host : " prefix.
                theHostName = InetAddress.getLocalHost().getHostName();
            }
            catch(Exception e)
            {
                theHostName = null;
            }
        }

        // Must run after the mail host is known, because the session captures the host at creation
        // time.
        configureSession();
    }

    // Constructor for use when test is needed(test email send).
    public SMTPMailWorker(String aMailHost, String anOrigAddress, Vector aTestAddresses)
    {
        // Not required, but certainly something that should be set.
        theMailHost = aMailHost;

        // The address associated with the originator of the message.
        theOrigAddress = anOrigAddress;

        // The message recipients.
        theTestAddresses = aTestAddresses;

        // Attempt to get the local host name.  If this fails then use null.
        try
        {
            theHostName = InetAddress.getLocalHost().getHostName();
        }
        catch(Exception e)
        {
            theHostName = null;
        }

        // Test messages use their own text bundle; it also sets the character set that
        // transmitMailMessage needs.
        retrieveMessageText();
        configureSession();
    }

    // Event Adapter.
    public void setEventAdapter(EventConsumerAdapter anEventAdapter)
    {
        theEventAdapter = anEventAdapter;
    }

    /*****************************************************************
     * Method:    sendMessage
     * Description: This is part of the IMailTransport Interface. For the SMTPMailWorker this method
     *              will store the Event in its queue.
     *
     ****************************************************************/

    public void sendMessage(Event anEvent) throws SMTPMailConfigException  // For IMailTransport interface.
    {
        // Add the event to the queue; the worker thread sends it later.
        addMessageToQueue(anEvent);
    }

    /**
     * Runs until destroyThread is called. Each message is sent and any failure is swallowed, so
     * one bad message never stops the loop.
     */
    public void run()
    {
        // Internal variable definitions.
        MailMessage aMailMessage = null;               // The next message to be sent.

        while (!theExitNow)
        {
            // Block until the next message is available.
            if ((aMailMessage = getNextMessageFromQueue()) != null)
            {
                // Checked again because destroyThread may have been called while this thread was
                // waiting for work.
                if (!theExitNow)
                {
                    try
                    {
                        transmitMailMessage(aMailMessage); // Send the next message out.
                    }
                    catch(Exception anyExcptn)
                    {
                        // Ignore errors here; nothing more can be done with this message.
                    }
                }
            }
        }
    }

    /**
     * The flag is set before the notify so the woken thread sees the exit request. Events still
     * queued are dropped, not sent.
     */
    public void destroyThread()
    {
        theExitNow = true;
        synchronized(theWorkQueue)
        {
            theWorkQueue.notify(); // Awaken this thread so it can destroy itself properly.
        }
    }

    public String getMailhost()
    {
        return theMailHost;
    }

    // Simply set the mail host setting in the SMTPMailWorker and add it into the Session.
    public void setMailhost(String aName)
    {
        // When the current host is null the new value is neither stored nor applied, although the
        // session is still rebuilt.
        if(theMailHost != null)
        {
            if( !(theMailHost.equalsIgnoreCase(aName)) )
            {
                theMailHost = aName;
                try
                {
                    theStorage.writeData(ServerSMTPMailerComponent.kComponentId, kMailHostIdent, theMailHost);
                }
                catch(Exception e) {}
            }
        }
        // Rebuilds the session every time because Session properties are fixed once the session is
        // created.
        configureSession();
    }

    public String getOriginatingAddress()
    {
        return theOrigAddress;
    }

    public void setOriginatingAddress(String anAddr)
    {
        // Comparison ignores case, so a change that only alters letter case is not persisted.
        if( !(theOrigAddress.equalsIgnoreCase(anAddr)) )
        {
            theOrigAddress = anAddr;
            try
            {
                theStorage.writeData(ServerSMTPMailerComponent.kComponentId, kOriginatingAddrIdent, theOrigAddress);
            }
            catch(Exception e) {}
        }
    }

    public void setDataSource(IDataSource aDataSource)
    {
        theDataBus = aDataSource;
    }

    /**
     * Builds a MIME message and sends it. Returns false when some addresses failed but the send
     * still finished. Any other problem, including no host, no sender or no recipients, comes back
     * as SMTPMailConfigException, because the outer catch wraps every exception.
     */
    private boolean transmitMailMessage(MailMessage msgToSend) throws SMTPMailTransmissionException, SMTPMailConfigException
    {
        boolean success = true;
        String theSubject = "";
        String theBodyText = "";
        String theFrom = "";
        String theRecipient = "";
        MimeMessage msg;
        int retries = 1;
        boolean resent = false;

        if (null == msgToSend)
        {
            throw new SMTPMailTransmissionException("MailMessage object is null");
        }

        // Get the mail host address.
        if(theMailHost == null || (theMailHost.equals("")) )
        {
            // No host address get out. User reconfiguration required
            String errmsg = "No mail host specified";
            DEBUG.Trace(errmsg);
            throw new SMTPMailConfigException(errmsg);
        }

        try
        {
            // Get the from address.
            theFrom = msgToSend.getFrom();
            // Requires a non-empty sender. The empty default from the storage-backed constructor
            // therefore blocks every send until an address is configured.
            if (theFrom == null || theFrom.equals(""))
            {
                String errmsg = "No originating mail account specified";
                DEBUG.Trace(errmsg);
                throw new SMTPMailConfigException(errmsg);
            }
            InternetAddress afrom = new InternetAddress(theFrom);
            msg = new MimeMessage(theMailSession);
            msg.setFrom(afrom);

            // Get the e-mail addresses in the recipient list.
            Enumeration eList = msgToSend.getRecipients();
            // An empty recipient list is an error. A list whose addresses all fail to parse is not
            // caught here; it fails later, at send time.
            if (!eList.hasMoreElements())
            {
                String errmsg = "No mail recipients specified";
                DEBUG.Trace(errmsg);
                throw new SMTPMailConfigException(errmsg);
            }
            else
            {
                while (eList.hasMoreElements() )
                {
                    theRecipient = (String)eList.nextElement();
                    try
                    {
                        InternetAddress ato = new InternetAddress(theRecipient);
                        msg.addRecipient(Message.RecipientType.TO, ato);
                    }
                    catch (AddressException e)   // bad address
                    {
                        // Skip addresses that cannot be parsed.
                    }
                }

                theSubject = msgToSend.getSubject();
                // "Default" means the platform encoding; any other value is taken as a charset
                // name. A bad charset name only logs, and the subject is left unset.
                if (theMailCharSet.equals("Default"))
                {
                    msg.setSubject(theSubject);
                }
                else
                {
                    try
                    {
                        msg.setSubject(theSubject, theMailCharSet);
                    }
                    catch(MessagingException e)
                    {
                        M11Debug.log("Set of mail subject with alternate charset failed. (SMTPMailWorker)");
                        M11Debug.log(e.getMessage()+" (SMTPMailWorker)");
                    }
                }
                if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, msgToSend.getSubject(), "Message Subject");

                // Date goes out...once everything is processed properly.
                msg.setSentDate(new Date());

                theBodyText = msgToSend.getMessageText();
                if (theMailCharSet.equals("Default"))
                {
                    msg.setText(theBodyText);
                }
                else
                {
                    try
                    {
                        msg.setText(theBodyText, theMailCharSet);
                    }
                    catch(MessagingException e)
                    {
                        M11Debug.log("Set of mail text body with alternate charset failed. (SMTPMailWorker)");
                        M11Debug.log(e.getMessage()+" (SMTPMailWorker)");

                    }
                }
                if(M11Debug.Development) M11Debug.log(M11Debug.kSeverityDevelopment, msgToSend.getMessageText(), "Message Text");

                // On a partial failure, resend to the valid addresses that were not yet sent to.
                while(retries != 0)
                {
                    Address[] valid = null;
                    try
                    {
                        Transport.send(msg);
                        retries = 0;
                    }
                    catch(SendFailedException sendError)
                    {
                        success = false;
                        valid = sendError.getValidUnsentAddresses();

                        if (null != sendError.getInvalidAddresses() )
                        {
                            Address[] allInvalid = sendError.getInvalidAddresses();
                            String theInvalidAddrList = "";
                            for(int i=0; i<allInvalid.length; i++)
                            {
                                theInvalidAddrList += (allInvalid[i].toString() + " ");
                            }
                            if(M11Debug.Critical) M11Debug.log("The following email address(es) are invalid and will not receive mail: " + theInvalidAddrList);
                        }

                        // Null here means nothing valid was left unsent, so there is nothing to
                        // retry. A resend that fails again is not retried.
                        if (null == valid || resent)
                        {
                            retries = 0;
                        }
                    }
                    if(retries != 0)
                    {
                        try
                        {
                            // Builds a fresh message for only the still-valid addresses, so
                            // addresses that failed are not retried.
                            msg = new MimeMessage(theMailSession);
                            msg.setFrom(afrom);
                            msg.addRecipients(Message.RecipientType.TO, valid);
                            if (theMailCharSet.equals("Default"))
                            {
                                msg.setSubject(theSubject);
                            }
                            else
                            {
                                try
                                {
                                    msg.setSubject(theSubject, theMailCharSet);
                                }
                                catch(MessagingException e) {}
                            }

                            // Date goes out...once everything is processed properly.
                            msg.setSentDate(new Date());
                            // The retry body is set without the configured charset, unlike the
                            // first attempt.
                            msg.setText(theBodyText);
                            resent = true;
                        }
                        catch (Exception e)
                        {
                            success = false;
                            retries = 0;
                        }
                    }
                }
            }

        }
        catch (Exception e)     // general failure
        {
            throw new SMTPMailConfigException(e.toString());
        }

        return success;
    }

    /**
     * Every add notifies the waiting worker, so run() never sleeps while the queue has work.
     */
    private void addMessageToQueue(Event anEvent)
    {
        // First we need gain control of the data queues monitor object.....
        synchronized(theWorkQueue)
        {
            // Insert at the front; the worker takes from the back, so events go out in arrival order.
            theWorkQueue.add(0, anEvent);

            theWorkQueue.notify(); // Awaken the waiting thread and letting it know that there is more data available.
        }
    }

    private MailMessage getNextMessageFromQueue()
    {
        Event anEvent = null;
        MailMessage aMessage = null;

        // Gain control of the data queues monitor object.....
        synchronized(theWorkQueue)
        {
            try
            {
                // Wait for work unless the thread is being shut down.
                while (theWorkQueue.size() == 0 && !theExitNow)
                {
                    theWorkQueue.wait();
                }

                // Unless shutting down, take the next event and turn it into a message.
                anEvent = null;
                if(!theExitNow)
                {
                    // Return a reference to the next unit of work to be processed.
                    anEvent = (Event)theWorkQueue.remove(theWorkQueue.size() - 1);
                    // The message is built while holding the queue lock, so the data-source
                    // lookups in makeMessage block producers. If conversion fails, null is
                    // returned and the event is lost.
                    aMessage = makeMessage(anEvent);
                }
            }
            catch (Exception e)
            {
                aMessage = null;
            }
        }

        return aMessage;
      }

    /* Highly Component Specific */
    private MailMessage makeMessage(Event anEvent)
    {
        // Internal variable definitions.
        String theEventString;
        Enumeration theEnum;

        // We have a ready to use event, first get the event into a string format then fashion the string
        // into a mesage, to be sent out via e-mail.....
        MailMessage theMessage = new MailMessage();
        theMessage.setFrom(getOriginatingAddress());   // The address associated with the originator of the message.
        // Recipients are read from the adapter each time an event is handled, so changes to
        // registration apply to the next event.
        theEnum = theEventAdapter.getRegisteredUserList().elements();   // The list of events receipt e-mail addresses.

        while(theEnum.hasMoreElements())
        {
            theMessage.addRecipient((String)theEnum.nextElement());
        }

        // Now format the events string, falling back to toString() if the formatter fails.
        try
        {
            theEventString = anEvent.getFormatter().format(anEvent);
        }
        catch(Exception exobj)
        {
            DEBUG.Trace(exobj.toString());
            theEventString = anEvent.toString();
        }

        // Populate a separate buffer containing the items from the event that we want to embed in the e-mail message.
        StringBuffer theDateTimeBuffer = new StringBuffer(1024);
        // The first line starts with whatever the data source holds for Name.kOid. If that lookup
        // fails, StringBuffer appends the text "null".
        theDateTimeBuffer.append(getStringValue(Name.kOid));
        theDateTimeBuffer.append(" ");
        theDateTimeBuffer.append(theMessageHeaderText);
        theDateTimeBuffer.append("\n");
        theDateTimeBuffer.append(theEventString);
        theDateTimeBuffer.append("\n\n");

        // This line only adds a blank line; the host name itself goes into the subject.
        if (null != theHostName)
            theDateTimeBuffer.append("\n");

        // Pick up the address of the agent from the event's variable bindings.
        theEnum = anEvent.getVariableBindings();
        InetAddress theAddress = null;
        while (theEnum.hasMoreElements())
        {
            VariableBinding theVarBind = (VariableBinding)theEnum.nextElement();
            // If the event carries more than one binding for ServerAddress.kOid, the last one
            // found is used.
            if(theVarBind.getObjectId().equals(ServerAddress.kOid))
            {
                theAddress = (InetAddress)theVarBind.getValue();
            }
        }

        // Contact and location lines are added only when the event gives the agent's address. A
        // failed lookup leaves the value after the label empty.
        if (null != theAddress)
        {
            // Get information about the location of the agent scource of the event.
            String theContactName = getStringValue(ContactPerson.kOid, theAddress);
            String theLocation = getStringValue(Location.kOid, theAddress);
            // Fashion that data into the running StringBuffer, ready for appending to the e-mail message.
            theDateTimeBuffer.append(theContactNameLabel);
            theDateTimeBuffer.append(theContactName);
            theDateTimeBuffer.append("\n");
            theDateTimeBuffer.append(theLocationLabel);
            theDateTimeBuffer.append(theLocation);
            theDateTimeBuffer.append("\n");
        }

        StringBuffer theSubject = new StringBuffer(256);
        if (null != theHostName)
        {
            theSubject.append(theHostName);
            theSubject.append(" : ");
        }
        theSubject.append(theEventString);

        theMessage.setSubject(theSubject.toString());
        theMessage.setMessageText(theDateTimeBuffer.toString());

        return theMessage;
    }

    /**
     * Sends the test message right away on the calling thread, skipping the queue. Returns false
     * when the send fails or is only partly delivered.
     */
    public boolean makeTestMessage()
    {
        boolean test_status = true;
        MailMessage theMessage = new MailMessage();
        theMessage.setFrom(theOrigAddress);
        // Uses the test-constructor recipients; on the storage-built worker the Vector is null and
        // this throws.
        Enumeration theEnum = theTestAddresses.elements();
        while (theEnum.hasMoreElements() )
        {
            // Take the string out of the Vector and make it the a recipient of this message.
            theMessage.addRecipient((String)theEnum.nextElement());
        }

        StringBuffer theTestBuffer = new StringBuffer(1024);
        theTestBuffer.append("\n");
        theTestBuffer.append(theTestMessage);
        theTestBuffer.append("\n");

        StringBuffer theSubject = new StringBuffer(256);
        if (null != theHostName)
        {
            theSubject.append(theHostName);
            theSubject.append(" : ");
        }
        theSubject.append(theTestSubject);

        theMessage.setSubject(theSubject.toString());
        theMessage.setMessageText(theTestBuffer.toString());

        try
        {
            test_status = transmitMailMessage(theMessage);
        }
        catch(Exception e)
        {
            test_status = false;
            M11Debug.log("Failed to send test email message.");
        }
        return test_status;
    }

    private String getStringValue(ObjectId objectId, InetAddress theAddress)
    {
        // Internal variable definitions.
        String theString = "";

        // Check that there is valid data to do the lookup with.
        if (null != objectId && null != theAddress && null != theDataBus)
        {
            AgentRequest aServerReq = new AgentRequest();
            aServerReq.setDestinationAddress(theAddress);
            aServerReq.setObjectId(objectId);
            aServerReq.setRequestType(1);
            // The request UID joins an Object's default toString with the current time in
            // milliseconds, so separate lookups are unlikely to share one.
            aServerReq.setRequestUID(new StringBuffer().append(new Object().toString()).append(System.currentTimeMillis()).toString());

            try
            {
                AgentRequest theResponse = (AgentRequest)theDataBus.get(CommunicateToAgent.kOid, aServerReq).getValue();
                theString = (String)theResponse.getValue();
            }
            catch(Exception exobj)
            {
                // Just return an empty string in this situation.
            }
        }

        return theString;
    }

    // Component friendly method.
    private String getStringValue(ObjectId objectId)
    {
        String aString = null;

        if(null != objectId && null != theDataBus)
        {
            try
            {
                aString = (String)theDataBus.get(objectId).getValue();
            }
            catch(Exception exobj) {}
        }
        return aString;
    }

    // Component friendly method.
    private Integer getIntegerValue(ObjectId objectId)
    {
        Integer anInteger = null;

        if(null != objectId && null != theDataBus)
        {
            try
            {
                anInteger = (Integer)theDataBus.get(objectId).getValue();
            }
            catch(Exception exobj)
            {
                // Just return null in this situation.
            }
        }

        return anInteger;
    }

    /**
     * Fallback defaults are applied only inside the catch. Values read before the failing key are
     * kept, and only the ones still null get a default.
     */
    private void retrieveLabelText()
    {
        try
        {
            ResourceBundle theMailerResources = ResourceBundle.getBundle(kMailerResources);
            theContactNameLabel = theMailerResources.getString(kContactNameLabel);
            theLocationLabel = theMailerResources.getString(kLocationLabel);
            theURLLabel = theMailerResources.getString(kURLLabel);
            theMessageHeaderText = theMailerResources.getString(kMessageHeaderText);
            theMailCharSet = theMailerResources.getString(kMailCharSet);
        }
        catch(Exception e)
        {
            if(null == theContactNameLabel)
            {
                theContactNameLabel = new String("Contact Name: "); // Fall-back default setting.
            }

            if(null == theLocationLabel)
            {
                theLocationLabel = new String("Location: "); // Fall-back default setting.
            }

            if(null == theURLLabel)
            {
                theURLLabel = new String("URL: "); // Fall-back default setting.
            }

            if(null == theMessageHeaderText)
            {
                theMessageHeaderText = new String("has detected the following event: "); // Fall-back default setting.
            }

            if(null == theMailCharSet)
            {
                theMailCharSet = "Default"; // Fall-back default setting.
            }
        }
    }

    private void retrieveMessageText()
    {
        try
        {
            ResourceBundle theMailerResources = ResourceBundle.getBundle(kMailerResources);
            theTestMessage = theMailerResources.getString(kTestMessageText);
            theTestSubject = theMailerResources.getString(kTestSubjectText);
            theMailCharSet = theMailerResources.getString(kMailCharSet);
        }
        catch(Exception e)
        {
            if(null == theTestSubject)
            {
                theTestSubject = new String("Test email from PowerChute Business Edition"); // Fall-back default setting.
            }
            if(null == theTestMessage)
            {
                theTestMessage = new String("This email was sent to test your configuration settings"); // Fall-back default setting.
            }
            if(null == theMailCharSet)
            {
                theMailCharSet = "Default"; // Fall-back default setting.
            }
        }
    }

    private void configureSession()
    {
        /* Configures the session and session parameters */
        // The JVM's mail.smtp.* properties (-Dmail.smtp.port=N) stand under these: the server's port is set there.
        Properties props = new Properties(System.getProperties());
        props.put(kJavaMailHostIdent, theMailHost);
        // A fixed local name avoids the network lookup of the local host name when greeting the
        // server.
        props.put(kJavaMailLocalHostIdent, kFixedLocalHost);        // This prevents a network call for localhost name lookup
        // The value is in milliseconds and limits how long a socket read waits on the SMTP server.
        props.put(kJavaMailTimeoutIdent, kFixedMailTimeout);        //It will wait this many milliseconds before timing out

        // No authenticator is used for the moment, i.e. we assume no user/password
        // authentication is required.
        theMailSession = Session.getInstance(props, null);
    }
}
