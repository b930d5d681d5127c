package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpAPI;
import Snmp.SnmpException;
import Snmp.SnmpSession;

import com.meldevo.m11.debug.M11Debug;

/**
 *  The Connection Manager initializes the SNMP Service uinstance and maintains
 *  its initialization parameters
 */
public class SNMPConnectionManager
{
    /**
     * <code>theCommunityName</code> The name of the community the SNMP service
     * belongs to.
     */
    private String theCommunityName = "COMMUNITY_PLACEHOLDER";
    /**
     * <code>theListenPort</code> The UDP port where the SNMP service listen for
     * requests
     */
    private int theListenPort = 7846;
    
    /**
     * <code>theTrapPort</code> The UDP port used for SNMP Traps.
     */
    private int theTrapPort = 7845;
    /**
     * <code>theSNMPAPI</code> reference to the SNMP Service instance.
     */
    private SnmpAPI theSNMPAPI = null;
    
    /**
     * <code>theSNMPSession</code> reference to the SNMP Session instance for Requests handling.
     */
    private SnmpSession theSNMPSession = null;
    
    /**
     * <code>theTrapSession</code> reference to the SNMP Session instance for Traps generation.
     */
    private SnmpSession theTrapSession = null;
    
    /**
     * <code>theRequestTranslator</code> Reference to the Request Translator Object.
     */
    private RequestTranslator theRequestTranslator;
    
    /**
     * <code>theTrapGenerator</code> Reference to the Trap Generator Object.
     */
    private TrapGenerator theTrapGenerator;

    /**
     * Create an instance of the connection manager.
     */
    public SNMPConnectionManager()
    {}
    
    /**
     * Create an instance of the connection manager.
     * 
     * @param newCommunity SNMP community
     * @param newListenPort listen port
     * @param newTrapPort trap port
     */
    public SNMPConnectionManager(final String newCommunity, final int newListenPort,
            final int newTrapPort)
    {
        // This constructor takes no defaults; whatever values are passed are used as given when
        // start() runs.
        theCommunityName = newCommunity;
        theListenPort = newListenPort;
        theTrapPort = newTrapPort;
    }

    /**
     * Set request translator.
     * 
     * @param translator request translator
     */
    public void setRequestTranslator(final RequestTranslator translator)
    {
        theRequestTranslator = translator;
    }

    /**
     * Set trap generator.
     * @param generator trap generator
     */
    public void setTrapGenerator(final TrapGenerator generator)
    {
        theTrapGenerator = generator;
    }
    
    /**
     * Create and start the SNMP service instance
     */
    public void start()
    {
        try
        {
            // The SnmpAPI is created and started only once. A restart after stop() reuses it and
            // builds new sessions on it.
            if (theSNMPAPI == null)
            {
                // Create SnmpAPI object that deals with socket.
                theSNMPAPI = new SnmpAPI();
                // The trap port, debug flag and client are assigned before start(), so the API
                // begins with these values in place.
                theSNMPAPI.SNMP_TRAP_PORT = theTrapPort;
                theSNMPAPI.DEBUG = false;
                theSNMPAPI.client = theRequestTranslator;
                
                // Initialize and enable receiving of Snmp datagrams
                theSNMPAPI.start();
            }

            // The generator gets the API before any trap session is added, and it builds each PDU
            // against this API.
            theTrapGenerator.setSnmpAPI(theSNMPAPI);

            // Create Snmp session that sends and receives messages.
            theSNMPSession = new SnmpSession(theSNMPAPI);
            // With no callback thread, requests are handled on the caller's thread.
            theSNMPSession.CALLBACK_THREAD = false; // make sync calls
            theSNMPSession.local_port = theListenPort;
            theSNMPSession.client = theRequestTranslator;
            theSNMPSession.community = theCommunityName;
            try
            {
                // An open failure is only logged. The session object is still kept, and stop()
                // still calls close() on it.
                theSNMPSession.open();
            }
            catch (SnmpException ex)
            {
                if (M11Debug.Critical)
                {
                    M11Debug.log(ex);
                }
            }
            
            // session used by the trap generator to send traps
            SnmpSession trapSession = new SnmpSession(theSNMPAPI);

            // Traps go to theTrapPort on the loopback peer. That same peer and port pair is the
            // key stop() uses to remove the session.
            trapSession.remote_port = theTrapPort;
            trapSession.peername = "127.0.0.1"; // TODO: determine what this needs to default to
            trapSession.community = theCommunityName;
            try
            {
                trapSession.open();
            }
            catch (SnmpException ex)
            {
                if (M11Debug.Critical)
                {
                    M11Debug.log(ex);
                }
            }

            // add this trap session to the trap generator's list of sessions
            theTrapGenerator.addSession(trapSession);
            theTrapSession = trapSession;
        }
        catch (Exception ex)
        {
            if (M11Debug.Critical)
            {
                M11Debug.log(ex);
            }
        }
    }

    /**
     * Stop the SNMP service instance.
     */
    public void stop()
    {
        // This throws NullPointerException if start() never got as far as creating the request
        // session.
        theSNMPSession.close(); // Close request/response session.

        // now close the trap session if open
        if (theTrapSession != null)
        {
            // The peer and port are read before close(), so the generator can still find and drop
            // the matching entry.
            String peerName = theTrapSession.peername;
            int remotePort = theTrapSession.remote_port;
            theTrapSession.close();
            
            // remove it in case we restart later
            theTrapGenerator.closeSession(peerName,remotePort);
            theTrapSession = null;
        }
    }
    
}
