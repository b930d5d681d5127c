/*
 * A thread that relays UDP datagrams from one fixed input port to every event port the power
 * source manager reports, all on the local host. The constructor binds the input socket, retrying
 * every half second with no limit, and opens an output socket on any free port. run first waits
 * for a complete port list. It then receives and forwards datagrams until the synchronizer reports
 * the stopped state, and it closes both sockets however it exits.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.debug.DEBUG;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Vector;

	/**
	 * Receives event packets on the input port and forwards them to the
	 * event ports of the local power source components.
	 */
	public class EventRepeater extends Thread
	{
		private static final int kPortNotYetAssigned = -1;
		private static final int kHalfSecond = 500;
		private static final int kMaximumPacketSize = 4096;

		private DatagramSocket theInputSocket = null;
		private DatagramSocket theOutputSocket = null;
		
		private int theInputPort;
		private InetAddress theLocalServerAddress;
		private PowerSourceManager theComponentManager;
		private M11ComponentSynchronizer theSynchronizer;
		private Vector theEventPorts;
		
		public EventRepeater(int theInputPort, 
							 PowerSourceManager theComponentManager, 
							 M11ComponentSynchronizer theSynchronizer)
		{
			this.theInputPort = theInputPort;
			this.theComponentManager = theComponentManager;
			this.theSynchronizer = theSynchronizer;
			
			//  Retry until the listen port can be bound.
			while (theInputSocket == null)
			{
				try
				{
					theInputSocket = new DatagramSocket(theInputPort);
				}
				catch(Exception e)
				{
				}
				
				try
				{
					// The pause runs after every attempt, including the one that succeeds, so
					// construction always takes at least half a second.
					sleep(kHalfSecond);
				}
				catch(Exception e)
				{
				}
			}

			try
			{
				theOutputSocket = new DatagramSocket();
			}
			catch(Exception e)
			{
			}
		}
		
		public void run()
		{
			
			try
			{
				//  Keep looping until we get an output (destination) port.
				do
				{
					// For example, [5001, -1] keeps it waiting and [5001, 5002] lets it go on. The
					// list is read only here, so ports assigned later are never picked up.
					sleep(kHalfSecond);
					theEventPorts = theComponentManager.gatherEventPorts();
				} while ((theEventPorts == null) || (theEventPorts.size() == 0) || 
						  theEventPorts.contains(new Integer(kPortNotYetAssigned)));
				
				byte largebuffer[] = new byte[kMaximumPacketSize];
				DatagramPacket inpacket = new DatagramPacket(largebuffer,
						largebuffer.length);

				theLocalServerAddress = InetAddress.getLocalHost();
				
				boolean validPacket = false;
					  
				//  Runs until the synchronizer reports the stop state (1).
				while (theSynchronizer != null && theSynchronizer.getState() != M11ComponentSynchronizer.kStoppedState)
				{
					//  Clean up from either last pass, or coming in from a sleeping state.
					clear_buffer(largebuffer, kMaximumPacketSize);
					// A fresh packet is needed each pass because receive shrinks a packet's length
					// to the size of the datagram it got.
					inpacket = new DatagramPacket(largebuffer, largebuffer.length);

					try
					{
						validPacket = false;
						// receive blocks, so a change to the stopped state is noticed only after
						// the next datagram arrives or an exception occurs.
						theInputSocket.receive(inpacket);
						validPacket = true;
					}
					catch (Exception e)
					{
						DEBUG.Trace("Invalid packet received in EventRepeater.  Exception = ");
						DEBUG.Trace(e.toString());
					}
					
					if(validPacket)
					{
						// The received packet is sent again with its payload and length unchanged;
						// only the address and then the port are rewritten for each destination.
						inpacket.setAddress(theLocalServerAddress);

						Iterator i = theEventPorts.iterator();
						while(i.hasNext())
						{
							int destinationPort = ((Integer)i.next()).intValue();
							inpacket.setPort(destinationPort);
							// A send failure is not caught per packet: it leaves the loop through
							// the outer handler and ends the thread.
							theOutputSocket.send(inpacket);
						}
					}
				}
			}
			catch (Exception err)
			{
				DEBUG.Trace("BroadCastReceiver Thread exception");
				DEBUG.Trace ("BroadCastReceiver Thread call stack: begin");
				err.printStackTrace();
				DEBUG.Trace ("BroadCastReceiver Thread call stack: end");
			}
			finally
			{
				if (theInputSocket != null)
				{
					theInputSocket.close();
				}
				if (theOutputSocket != null)
				{
					theOutputSocket.close();
				}
			}

		}

		private void clear_buffer(byte[] pointer, int count)
		{
			for (int i = 0; i < count; i++)
			{
				pointer[i] = 0;
			}
		}
		
		public int getListenPort()
		{
			return theInputPort;
		}
	}
