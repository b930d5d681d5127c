/*
 * Gives the smart-trim-not-enabled event its object id; the suffix is joined as text, so it
 * appends ".10".
 */
package com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus;

import com.meldevo.m11.arch.ObjectId;

public class SmartTrimNotEnabled
{
   private static final String kUniqueOid = "10";

   public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
