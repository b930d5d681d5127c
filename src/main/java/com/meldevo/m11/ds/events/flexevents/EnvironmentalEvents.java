/*
 * Environmental sensor events, each with an ObjectId made from the "3.5.1.7." prefix plus its
 * index, and for all entries but one a second string kept as eventId. findByObjectId scans
 * values() in declaration order and returns the first constant whose ObjectId equals the argument,
 * or an empty Optional when none does. EventLists reads these constants to build its environmental
 * registry and parts of its shutdown lists.
 */
package com.meldevo.m11.ds.events.flexevents;

import com.meldevo.m11.arch.ObjectId;

import java.util.Arrays;
import java.util.Optional;

import lombok.NonNull;

public enum EnvironmentalEvents {

	ContactFault1("1", "310"),
	ContactFault2("2", "312"),
	ContactFault3("3", "314"),
	ContactFault4("4", "316"),
	ContactNormal1("5", "311"),
	ContactNormal2("6", "313"),
	ContactNormal3("7", "315"),
	ContactNormal4("8", "317"),
	HumidityInRangeProbe1("9", "307"),
	HumidityInRangeProbe2("10", "309"),
	HumidityOutOfRangeProbe1("11", "306"),
	HumidityOutOfRangeProbe2("12", "308"),
	TempInRangeProbe1("13", "303"),
	TempInRangeProbe2("14", "305"),
	TempOutOfRangeProbe1("15", "302"),
	TempOutOfRangeProbe2("16", "304"),
	EnvironmentCommunicationEstablished("17", "301"),
	EnvironmentCommunicationLost("18", "300"),
	/**
	 * The only entry built with the one-argument constructor, so getEventId returns null for it.
	 */
	EnvironmentNoCommunicationSinceLastReboot("19"),
	/**
	 * Shares eventId "301" with EnvironmentCommunicationEstablished, so an eventId does not pick
	 * out a single constant; the ObjectId, ending in index 20, does.
	 */
	IntegratedEnvCommunicationEstablished("20", "301");

	private final ObjectId objectId;
	
	private static final String GROUP="3.5.1.7.";  


	/**
	 * Event id of this entry; null for entries created without one.
	 */
	private String eventId = null;

	public static Optional<EnvironmentalEvents> findByObjectId(@NonNull final ObjectId id) {
		return Arrays.stream(EnvironmentalEvents.values())
		.filter(ev -> id.equals(ev.getObjectId()))
		.findFirst();
	}

	EnvironmentalEvents(final String index) {
		objectId = new ObjectId(GROUP + index);
	}

	EnvironmentalEvents(final String index, final String eventId) {
		objectId = new ObjectId(GROUP + index);
		this.eventId = eventId;
	}
	
	public ObjectId getObjectId() {
		return objectId;
	}

	public String getEventId() {
		return this.eventId;
	}

}
