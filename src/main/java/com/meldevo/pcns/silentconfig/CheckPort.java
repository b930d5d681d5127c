package com.meldevo.pcns.silentconfig;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * Helper to check that a port is available for use.
 */
public class CheckPort {

	/**
	 * Mainline.
	 *
	 * @param args command line arguments.
	 */
	public static void main(String[] args) {
		// Exit code -1 means a wrong argument count. It is kept apart from the checkPort codes -2,
		// -3, 1 and 100.
		if (args.length != 1) {
			System.exit(-1);	// invalid number of arguments
		}

		System.exit(checkPort(args[0]));
	}

	/**
	 * Checks whether the specified port string represents a port number
	 * that is available for use.
	 * 
	 * @param portStr String that may be non numerical, may represent a port number outside
	 * 	valid limits, may represent a port number reserved or in use.
	 * 
	 * @return Return Codes
	 * 	-2: invalid port number (not an actual number)
	 * 	-3: port number outside of valid limits
	 * 	1: port already in use or reserved
	 * 	100: port available for use
	 */
	public static int checkPort(String portStr) {

		int port = -1;
		try {
			port = Integer.parseInt(portStr);
		} catch (NumberFormatException e) {
			return -2;	// invalid port number
		}

		// Port 0 and anything above 65535 are rejected before any bind is tried.
		if (port < 1 || port > 65535) {
			return -3;	// port number outside of valid limits
		}

		DatagramSocket ds = null;
		try {
            // Only a UDP bind is tested here, so a port that is free for UDP may still be taken
            // for TCP.
            ds = new DatagramSocket(port);
            ds.setReuseAddress(true);
			return 100; // port available
        } catch (IOException e) {
            return 1;	// port reserved/in use
        } finally {
            // The socket is closed on every path, so the check itself leaves the port free
            // afterwards.
            if (ds != null) {
            	ds.close();
            }
        }
	}
}
