package com.meldevo.m11.components.DiscoveryListener;

import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.services.Security.tcp.APCSecurityManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.StringTokenizer;

/**
 * Answers the discovery requests of a discovery manager on its UDP port. A request is
 * "receive port|discovery id|hash", signed with the user's name and password; a request whose
 * hash verifies is answered at the sender's address and receive port with the same form, signed
 * the same way, so the manager reports this agent as found. Other requests get no answer.
 */
public class Listener implements Runnable
{
    private String theDebugGroupId;
    private DatagramSocket theSocket;
    private boolean theQuitFlag;
    private String theUsername;
    private String thePassword;
    private String theProductVersion;

    /**
     * The port is bound here, so a port in use fails at construction. run uses whatever user and
     * password are set when each request arrives.
     */
    public Listener(String aDebugGroupId, Integer aPort) throws SocketException
    {
        theDebugGroupId = aDebugGroupId;
        theSocket = new DatagramSocket(aPort.intValue());
    }

    public void setUsername(String aUsername)
    {
        theUsername = aUsername;
    }

    public void setPassword(String aPassword)
    {
        thePassword = aPassword;
    }

    public void setProductVersion(String aProductVersion)
    {
        theProductVersion = aProductVersion;
    }

    public void run()
    {
        // A datagram longer than 100 bytes is cut to the buffer, so its fields or hash no longer
        // match.
        byte[] theBuffer = new byte[100];
        while (!theQuitFlag)
        {
            try
            {
                // A fresh packet each time, since receive shrinks a packet's length to the last
                // datagram's size.
                DatagramPacket theRequest = new DatagramPacket(theBuffer, theBuffer.length);
                theSocket.receive(theRequest);
                StringTokenizer theFields = new StringTokenizer(new String(theRequest.getData(), 0, theRequest.getLength()), "|");
                // StringTokenizer skips empty fields, so "a||b" counts two tokens and is ignored.
                if (theFields.countTokens() != 3)
                {
                    continue;
                }
                String theReceivePort = theFields.nextToken();
                // A non-numeric id throws NumberFormatException, and the request is dropped below.
                int theDiscoveryId = Integer.parseInt(theFields.nextToken());
                String theHash = theFields.nextToken();
                // the manager's key: the same secret, user and password sign the request and the answer
                APCSecurityManager theSecurityManager = new APCSecurityManager("DISCOVERY_KEY_PLACEHOLDER", theUsername, thePassword);
                if (!theSecurityManager.verifyHash(theReceivePort, theHash, theDiscoveryId))
                {
                    DEBUG.Log(theDebugGroupId, "Discovery request of " + theRequest.getAddress() + " not verified");
                    continue;
                }
                String theAnswer = theReceivePort + "|" + theDiscoveryId + "|" + theSecurityManager.generateHash(theReceivePort, theDiscoveryId);
                // The answer goes to the sender's address but to the port named in the request,
                // not the source port.
                theSocket.send(new DatagramPacket(theAnswer.getBytes(), theAnswer.length(), theRequest.getAddress(), Integer.parseInt(theReceivePort)));
            }
            catch (NumberFormatException e)
            {
                // a malformed request gets no answer
            }
            catch (IOException e)
            {
                // Closing the socket in stop() makes receive throw, which is expected and not
                // logged. Any I/O failure ends the loop.
                if (!theQuitFlag)
                {
                    DEBUG.Log(theDebugGroupId, "Discovery listener stops: " + e);
                }
                theQuitFlag = true;
            }
        }
    }

    /**
     * Closing the socket is what unblocks a receive that is waiting in run.
     */
    public void stop()
    {
        theQuitFlag = true;
        theSocket.close();
    }
}
