/*
 * Fixed set of three colours, red, yellow and green, with no behaviour.
 */
package com.meldevo.pcns.configservice;

public enum TrafficLightColours {
	RED, YELLOW, GREEN;
}
