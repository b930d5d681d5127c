package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

/**
 * This class provides identifiers for the inverter shutoff types.
 */

public class InverterShutoffType {

   /**
    * Inverter shutoff: inverter remains off.
    */
   public static final Integer kUPSRemainsOff = new Integer(1);

   /**
    * Inverter shutoff: inverter is shut off then restarted when power fails
    * and returns.
    */
   public static final Integer kUPSRestartsOnPowerReturn = new Integer(2);

   /**
    * Inverter shutoff: inverter is shut off and restarts after a specified
    * delay.
    */
   public static final Integer kUPSRestartsAfterDelay = new Integer(3);

   /**
    * Inverter shutoff: do NOT shutoff the inverter.
    */
   public static final Integer kUPSNoInverterShutoff = new Integer(4);


    private static final String kUniqueOid = "16";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

}
