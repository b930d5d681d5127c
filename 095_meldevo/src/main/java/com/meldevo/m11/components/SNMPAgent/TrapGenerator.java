package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpAPI;
import Snmp.SnmpOID;
import Snmp.SnmpPDU;
import Snmp.SnmpSession;
import Snmp.SnmpVar;
import Snmp.SnmpVarBind;

import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Generate traps, provide EventConsumer based on configuration.
 * 
 */
public class TrapGenerator implements IEventConsumer
{
    /**
     * Registered event producer.
     */
    private IEventProducer theEventProducer = null;

    /**
     * Reference to SNMP API
     */
    private SnmpAPI theSnmpAPI = null;

    /**
     * Reference to sessions list
     */
    private Vector theSessions = null;

    /**
     * Initial time reference.
     */
    private long theInitialTime = 0;

    /**
     * Trap Generator enabled flag.
     */
    private boolean theTrapGeneratorEnabled = false;

    /**
     * Minimum report severity.
     */
    private int theMinimumReportSeverity = 0;

    /**
     * Enterprise OID reported in generated traps.
     */
    private static final SnmpOID kEntrepriseOID = new SnmpOID(".1.3.6.1.4.1.318");

    /**
     * Create an instance of the Trap Generator.
     */
    public TrapGenerator()
    {
        theSessions = new Vector();
        // Trap timestamps count from when this object was built, not from when the service
        // started.
        theInitialTime = System.currentTimeMillis();
    }

    /**
     * Register with the event producer for the up-stream events so the filter can properly
     * process them.
     * 
     * @param anEventProducer
     *            event producer to register with.
     * @exception RegistrationException
     *                on error
     */
    public void registerEventProducer(final IEventProducer anEventProducer)
    throws RegistrationException
    {
        theEventProducer = anEventProducer;
        // The producer is stored before registration. If registerEventConsumer throws, this object
        // still keeps a reference to that producer.
        theEventProducer.registerEventConsumer(this);
    }

    /**
     * Unregister yourself with an event producer.
     * 
     * @param anEventProducer
     *            event producer to unregister with.
     * @exception RegistrationException
     *                on error
     */
    public void unRegisterEventProducer(final IEventProducer anEventProducer)
    throws RegistrationException
    {
        // Unregistering uses the stored producer, not the argument, and the stored reference is
        // not cleared afterwards.
        if (theEventProducer != null)
        {
            theEventProducer.unRegisterEventConsumer(this);
        }
        else
        {
            throw new RegistrationException("Event Producer not found");
        }
    }

    /**
     * Return a list of all of the event oid's the filter is expecting to consume.
     * 
     * @return list of event oid's
     */
    public Enumeration getConsumedEvents()
    {
        return TrapMap.getAllEventOIDs().elements();
    }

    /**
     * Do operations based on a received event. Will create a proper SNMP trap and send it over
     * internally defined SnmpSessions.
     * 
     * @param anEvent
     *            event that has been updated.
     */
    public void update(final Event anEvent)
    {
        // While disabled, events are dropped, not queued, so nothing is sent for them later.
        if (theTrapGeneratorEnabled)
        {
            try
            {
                // The entry is picked by both the event OID and its active state. If no entry
                // matches or the lookup fails, the catch block below drops the event silently.
                TrapMapEntry anEntry = TrapMap.getMatchingEntry(anEvent.getObjectId(),
                        anEvent.isActive());

                // Severities equal to the threshold are sent. For example, with a minimum of 2,
                // severities 2 to 4 produce traps.
                if (anEntry.getSeverity() >= theMinimumReportSeverity)
                {
                    SnmpPDU pdu = new SnmpPDU(theSnmpAPI);
                    pdu.command = -92; // SNMPv1 trap PDU (0xA4)

                    // set general information
                    InetAddress addr = InetAddress.getLocalHost();
                    pdu.agent_addr = addr;
                    pdu.enterprise = kEntrepriseOID;
                    pdu.trap_type = 6; // enterprise specific
                    pdu.specific_type = anEntry.getTrapNumber();
                    // Milliseconds are divided by 10 to give the hundredths of a second SNMP uses.
                    // For example, 12,345 ms becomes 1234.
                    pdu.time = (System.currentTimeMillis() - theInitialTime) / 10; // the
                    // framework
                    // returns
                    // milliseconds
                    // and
                    // an
                    // SNMP
                    // reference
                    // is a
                    // centi-seconds

                    // append arguments if available.
                    SnmpVar pduArguments[] = anEntry.getArgumentValues(anEvent);
                    // The loop runs by the entry's argument count, so the values array must hold
                    // at least that many elements.
                    for (int i = 0; i < anEntry.getArgumentCount(); i++)
                    {
                        SnmpVarBind var = new SnmpVarBind();
                        var.oid = anEntry.getArgumentOID(i);
                        var.variable = pduArguments[i];
                        pdu.variables.add(var);
                    }

                    // send the PDU accross all known sessions
                    for (Iterator it = theSessions.iterator(); it.hasNext();)
                    {
                        SnmpSession aSession = (SnmpSession) it.next();
                        // If a send throws, the sessions after it in the list get nothing for this
                        // event.
                        aSession.send(pdu);
                    }
                }
            }
            catch (Exception e)
            {
                // TODO: should be log this error condition ??? can't throw
            }
        }
    }

    /**
     * Enable trap generation.
     */
    public void start()
    {
        theTrapGeneratorEnabled = true;
    }

    /**
     * Disable trap generation.
     */
    public void stop()
    {
        theTrapGeneratorEnabled = false;
    }

    /**
     * Minimum report severity.
     * 
     * @param minimumReportSeverity new minimum severity
     */
    public void setMinimumReportSeverity(final int minimumReportSeverity)
    {
        theMinimumReportSeverity = minimumReportSeverity;
    }

    /**
     * Set SNMP API reference.
     * 
     * @param api SNMP API reference
     */
    public void setSnmpAPI(final SnmpAPI api)
    {
        theSnmpAPI = api;
    }

    /**
     * Add a session to the trap generator to send trap to.
     * 
     * @param session session to add
     */
    public void addSession(final SnmpSession session)
    {
        theSessions.add(session);
    }

    /**
     * Remove the sessions matching the given peer name and remote port.
     * 
     * @param peerName peer name
     * @param remotePort remote port number
     */
    public void closeSession(final String peerName, final int remotePort)
    {
        // Every matching session is removed, not only the first. The peer name is compared
        // ignoring case.
        Iterator iterator = theSessions.iterator();

        while (iterator.hasNext())
        {
            SnmpSession session = (SnmpSession) iterator.next();

            // if this is the session to close, then remove it from the list
            if (session.peername.equalsIgnoreCase(peerName) && (session.remote_port == remotePort))
            {
                iterator.remove();
            }
        }
    }
}
