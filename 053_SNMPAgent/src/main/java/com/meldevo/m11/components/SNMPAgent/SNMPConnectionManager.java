/*
 * Sets up the SNMP side of the agent. On its first call, start() creates one shared SnmpAPI
 * thread. It then opens a listening session whose requests go to the RequestTranslator, and a
 * loopback session on the trap port that is handed to the TrapGenerator. Both setters must run
 * before start(), and stop() closes the listening session that start() opened.
 */
package com.meldevo.m11.components.SNMPAgent;

import Snmp.SnmpAPI;
import Snmp.SnmpException;
import Snmp.SnmpSession;

import com.meldevo.m11.debug.M11Debug;

public class SNMPConnectionManager {
	public SNMPConnectionManager() {
	}

	/**
	 * The field declarations supply the defaults when the no-argument constructor is used instead.
	 */
	public SNMPConnectionManager(String aCommunityName, int aListenPort, int aTrapPort){
		theCommunityName = aCommunityName;
		theListenPort = aListenPort;
		theTrapPort = aTrapPort;
	}

	public void setRequestTranslator(RequestTranslator aRequestTranslator) {
		theRequestTranslator = aRequestTranslator;
	}

	public void setTrapGenerator(TrapGenerator aTrapGenerator) {
		theTrapGenerator = aTrapGenerator;
	}
	
	public void start() {
		try {
			// The API thread is created only once; later calls to start() reuse it but still open
			// new sessions and add another loopback session to the trap generator.
			if (theSNMPAPI == null) {
				theSNMPAPI = new SnmpAPI();
				theSNMPAPI.SNMP_TRAP_PORT = theTrapPort;
				theSNMPAPI.DEBUG = false;
				theSNMPAPI.client = theRequestTranslator;
				((Thread) theSNMPAPI).start();
			}
		
			theTrapGenerator.setSnmpAPI(theSNMPAPI);
			
			theSNMPSession = new SnmpSession(theSNMPAPI);
			theSNMPSession.CALLBACK_THREAD = false;
			theSNMPSession.local_port = theListenPort;
			theSNMPSession.client = theRequestTranslator;
			theSNMPSession.community = theCommunityName;

			try {
				// An open failure is only logged, and start() carries on, so the trap session is
				// still set up.
				theSNMPSession.open();
			} catch (SnmpException e) {
				if (M11Debug.Critical) M11Debug.log(e);
			}

			// Open a loopback session for trap generation
			SnmpSession s = new SnmpSession(theSNMPAPI);
			s.remote_port = theTrapPort;
			// Traps go to this host on the trap port.
			s.peername = "127.0.0.1";
			s.community = theCommunityName;
			
			try {
				s.open();
			} catch (SnmpException ex) {
				if (M11Debug.Critical) M11Debug.log(ex);
			}
			theTrapGenerator.addSession(s);
		} catch (Exception e) {
			if (M11Debug.Critical) M11Debug.log(e);
			
		}
	}		

	public void stop() {
		theSNMPSession.close();
		if (theTrapSession != null) {
			String peername = theTrapSession.peername;
			int peerport = theTrapSession.remote_port;
			theTrapSession.close();
			theTrapGenerator.closeSession(peername, peerport);
			theTrapSession = null;
		}
	}		

	private String theCommunityName = RequestTranslator.kAliCommunity; 
	private int theListenPort = 7846;
	private int theTrapPort = 7845;
	private SnmpAPI theSNMPAPI = null;
	private SnmpSession theSNMPSession = null;
	private SnmpSession theTrapSession = null;
	private RequestTranslator theRequestTranslator;
	private TrapGenerator theTrapGenerator;
}
