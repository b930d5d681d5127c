/*
 * Maps each contact data point to a fixed dotted identifier. The constructor appends each
 * constant's numeric suffix to the "3.2.1." group prefix and wraps the result in an ObjectId,
 * which is built once per constant and returned as the same instance by every getObjectId call.
 */
package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

public enum Contacts {

	ContactName1("1"),
	ContactName2("2"),
	ContactName3("3"),
	ContactName4("4"),
	ContactPosition1("5"),
	ContactPosition2("6"),
	ContactPosition3("7"),
	ContactPosition4("8"),
	ContactViolation1("9"),
	ContactViolation2("10"),
	ContactViolation3("11"),
	ContactViolation4("12"),
	ContactViolationEnable1("13"),
	ContactViolationEnable2("14"),
	ContactViolationEnable3("15"),
	ContactViolationEnable4("16"),
	ContactViolationPosition1("17"),
	ContactViolationPosition2("18"),
	ContactViolationPosition3("19"),
	ContactViolationPosition4("20"),
	ContactFault1("21"),
	ContactFault2("22"),
	ContactFault3("23"),
	ContactFault4("24"),
	ContactPositions("25"),
	ContactFaults("26");
	
	
	private final static String GROUP = "3.2.1.";
	private final ObjectId objectId;
	
	private Contacts(String id) {
		this.objectId = new ObjectId(GROUP + id);
	}
	
	public ObjectId getObjectId(){
		return objectId;
	}
	
}
