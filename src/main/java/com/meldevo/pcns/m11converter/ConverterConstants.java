/*
 * Holds the fixed port numbers, sizes, intervals and flags used during conversion, and maps a
 * group number to its UDP port.
 */
package com.meldevo.pcns.m11converter;

public class ConverterConstants {

	public static final int GROUP_1_UDP_PORT = 3052;
	
	public static final int GROUP_2_UDP_PORT = 2161;
	
	public static final int GROUP_3_UDP_PORT = 2260;

	public static final int CARD_PORT_NUM = 80;

	public static final int GROUP_1_HTTP_PORT = 3052;

	public static final int GROUP_1_HTTPS_PORT = 6547;

	public static final int EVENT_LOG_SIZE = 1000;
	
	public static final int RUNTIME_VERIFIER_FREQUENCY = 300;

	public static final boolean ENVIRONMENT_VALUES_SET_FLAG = false;
	
 	public static final boolean VALUES_SET_FLAG = false;
	
	public static final int STD_POWER_SOURCE_POLL_INTERVAL = 240;

	/**
	 * Integer division, so this evaluates to 10.
	 */
	public static final int OS_SHUTDOWN_DELAY = 600/60;

	public static final int SHUTDOWN_COMMAND_DURATION = 30;

	public static final boolean COMM_ESTABLISHED_SET_FLAG = false;
	
	/**
	 * Only groups 2 and 3 get their own port; group 1 and any other number, such as 0 or 5, fall
	 * through to the group 1 port, 3052.
	 */
	public static int getGroupUdpPort(int groupId) {
		int port = GROUP_1_UDP_PORT;
		switch (groupId) {
		case 1:
			port = GROUP_1_UDP_PORT;
			break;
		case 2:
			port = GROUP_2_UDP_PORT;
			break;
		case 3:
			port = GROUP_3_UDP_PORT;
			break;
		}
		return port;
	}
}
