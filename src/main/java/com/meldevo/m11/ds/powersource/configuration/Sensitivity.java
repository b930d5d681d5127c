package com.meldevo.m11.ds.powersource.configuration;

import com.meldevo.m11.arch.ObjectId;

/**
 * UPS Sensitivity setting configures the criteria the UPS uses to determine if the voltage from 
 * the Mains source is suitable to power the UPS. Turning down the UPS sensitivity reduces battery 
 * drain during quality problems. A less sensitive bandwidth means lower battery utilization 
 * during mains disturbances. For applications that experience frequent right outage transitions, 
 * such as some vehicle installations, lowering sensitivity can be useful. The UPS sensitivity can 
 * be set to 'High', 'Medium', 'Low' or 'Auto'. In 'Auto', the UPS can intelligently determine the 
 * ideal sensitivity setting to adjust the ride-through without onerous and voluminous testing. 
 * The downside of de-sensitizing the UPS is that it will also change the quality of power that the 
 * load device receives. In general, use of a default or higher UPS sensitivity is recommended. 
 * <b> Note:<b/> Changing sensitivity will change the voltage and frequency window used by the UPS. 
 * The higher the sensitivity, the smaller the bandwidth. The lower the sensitivity, the larger the 
 * bandwidth. The bandwidth should not be so small that low duration voltage and transient events 
 * cause battery to be used. Therefore, changes to the sensitivity of the UPS should be made 
 * carefully and in consultation with the UPS application engineering support organization for to 
 * validate and if necessary adjust the energy storage system requirements. When a UPS is in 'Auto' 
 * mode, it will change the size of the window and recommend a system energy storage update only if 
 * the low sensitivity is set. By de-sensitizing a UPS, the unit, will independently change UPS 
 * loading to battery without notifying the user, resulting in battery run-time degradation, 
 * battery ageing and potential battery over-heating.
 */
public class Sensitivity {
    /**
     * UPS Sensitivity is set to Low.
     */
    public static final int kLow = 0;

    /**
     * UPS Sensitivity is set to Medium.
     */
    public static final int kMedium = 1;

    /**
     * UPS Sensitivity is set to High.
     */
    public static final int kHigh = 2;

    /**
     * Only via SmartUPS in some platforms. UPS Sensitivity is automatically set 
     * by the UPS itself based on some factors like site wiring, source quality or product type.
     */
    public static final int kAutomatic = 3;

    /**
     * Suffix under the configuration group. Sensitivity codes run from 0 (kLow) to 3 (kAutomatic),
     * so the numeric order of Low, Medium and High is ascending. kAutomatic is not part of that
     * scale, so code must not treat values as "higher is more sensitive" beyond 2.
     */
    private static final String kUniqueOid = "7";

    /**
     * The OID of the variable
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
}
