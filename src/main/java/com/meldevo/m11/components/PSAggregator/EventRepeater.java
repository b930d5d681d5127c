package com.meldevo.m11.components.PSAggregator;

import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.DEBUG;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

/**
 * This class listens on the input port and re-sends every incoming packet to
 * the local host on each of the event ports gathered from the power source components.
 */
public class EventRepeater extends Thread {

	private static final int kPortNotYetAssigned = -1;
	private static final int kHalfSecond = 500;

	/**
	 * Size of the receive buffer in bytes.
	 */
	private static final int kMaximumPacketSize = 4096;

	/**
	 * Keeps trying to bind the input socket until it succeeds, then creates
	 * the output socket used to send the repeated packets.
	 */
	public EventRepeater(int theInputPort, PowerSourceManager theComponentManager, M11ComponentSynchronizer theSynchronizer){
		this.theInputPort = theInputPort;
		this.theComponentManager = theComponentManager;
		this.theSynchronizer = theSynchronizer;

		// Blocks the constructing thread, retrying every half second, until the port can be bound;
		// it never gives up.
		while (theInputSocket == null) {
			try {
				theInputSocket = new DatagramSocket(theInputPort);
			} catch (Exception e) {
			}

			try {
				Thread.sleep(kHalfSecond);
			} catch (Exception e) {
			}
		}

		try {
			// If this fails the socket stays null and the first send in run throws, ending the
			// thread.
			theOutputSocket = new DatagramSocket();
		} catch (Exception e) {
		}

	}

	public void run()
	{
		try {

			boolean theReceiveSuccess = false;
			// Wait until every power source has reported an assigned event port
			do {
				// Polls every half second; -1 in the list means a power source has not yet
				// reported its port.
				sleep(kHalfSecond);
				theEventPorts = theComponentManager.gatherEventPorts();

			} while (theEventPorts == null
					|| theEventPorts.size() == 0
					|| theEventPorts.contains(new Integer(kPortNotYetAssigned)));

			//  Input socket was created in the constructor.


		    byte[] buffer = new byte[kMaximumPacketSize];
		    // Unused; each loop pass builds its own packet over the same buffer.
		    DatagramPacket theRequestPacket = new DatagramPacket(buffer, buffer.length);

		    // Inet address used to send repeat packet
			theLocalServerAddress = InetAddress.getLocalHost();

			// Repeat packets while there is a synchronizer and its state is not 1
			while (theSynchronizer != null && theSynchronizer.getState() != M11ComponentSynchronizer.kStoppedState)
			{
		        // Clear the request buffer before waiting for a packet
				clear_buffer(buffer, buffer.length);

		        // A fresh packet resets the length to the full buffer, since receive shrinks it to
		        // the last packet's size.
		        DatagramPacket theRequestPacketChallenge = new DatagramPacket(buffer,buffer.length);

		        try {
		        	theReceiveSuccess = false;
			        theInputSocket.receive(theRequestPacketChallenge);
			        theReceiveSuccess = true;
		        }
		        catch (Exception e) {
		        	DEBUG.Trace("Invalid packet received in EventRepeater.  Exception = ");
		        	DEBUG.Trace(e.toString());
		        }

		        if (theReceiveSuccess) {

		        	int   theNumberOfRepeats = theEventPorts.size();

		        	// Keeps the received payload and length but redirects the packet to the local
		        	// host.
		        	theRequestPacketChallenge.setAddress(theLocalServerAddress);
			        // Send repeat packet to every gathered event port
			        for (int indx=0; indx < theNumberOfRepeats; indx++) {
			            Integer theObject = (Integer)(theEventPorts.elementAt(indx));
			            theRequestPacketChallenge.setPort(theObject.intValue());
			            // A send failure leaves this loop and ends the thread through the outer
			            // catch.
			            theOutputSocket.send(theRequestPacketChallenge);
			        }
		        }

			}
		} catch (Exception e) {
			DEBUG.Trace("BroadCastReceiver Thread exception");
			DEBUG.Trace("BroadCastReceiver Thread call stack: begin");
			e.printStackTrace();
			DEBUG.Trace("BroadCastReceiver Thread call stack: end");
		} finally {
			if (theInputSocket != null) {
				theInputSocket.close();
			}
			if (theOutputSocket != null) {
				theOutputSocket.close();
			}
		}
	} // run

	private void clear_buffer(byte[] buffer, int count)
	{
		for (int indx=0; indx < count; indx++) {
			buffer[indx] = 0;
		}
	}

	public int getListenPort() {
		return theInputPort;
	}


	private DatagramSocket theInputSocket = null;
	private DatagramSocket theOutputSocket = null;
	private int theInputPort;
	private InetAddress theLocalServerAddress;
	private PowerSourceManager theComponentManager;
	private M11ComponentSynchronizer theSynchronizer;
	private Vector theEventPorts;
}
