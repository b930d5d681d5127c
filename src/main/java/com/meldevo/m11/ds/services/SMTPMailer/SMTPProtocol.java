/*
 * Holds one fixed object id, built by appending ".15" to Group's object id.
 */
package com.meldevo.m11.ds.services.SMTPMailer;

import com.meldevo.m11.arch.ObjectId;

public class SMTPProtocol {
   private static final String kUniqueOid = "15";
   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
