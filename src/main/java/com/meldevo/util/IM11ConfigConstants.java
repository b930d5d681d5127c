package com.meldevo.util;

import com.meldevo.m11.arch.component.ComponentID;

/**
 * This interface contains constant values used in processing
 * configuration change messages.
 */
public interface IM11ConfigConstants
{
    /**
     * Indicates that there is a list of outlets affected by power changes.
     * This key is accompanied by a value string containing the target
     * list of outlet indexes.
     */
    String kTargetOutletsKey = "TargetOutlets";

    /**
     * Indicates the target outlets on a PCBE
     * This key is accompanied by a value string containing the list.
     */
    String kPCBEOutletKey = "PCBEOutlets";

    /**
     * Indicates the key used to store the Menu read only key 
     */
    String kMenuReadOnlyPermanentKey = "MenuReadOnlyPermanent";

    /**
     * Indicates that there is a list of outlet groups
     */
    String kOutletGroupsConfiguredKey = "OutletGroupsConfigured";

    /**
     * Key to indicate if tooltips for outlet and group configuration are active
     **/
    String kShowOutletCfgTooltips = "OutletCfgTooltips";

    /**
     * Key to indicate if the Shutdown Wizard has ever been run
     **/
    String kShowShutdownWizard = "ShowShutdownSetupWizard";

    /**
     * Indicates if the system is rebooting
     */
    public static final String kManualTurnOnKey = "ShutdownType";

	/*
     *  Identifers the protocol that last successfully logged in.
     *
     */
    public static final String kProtocolId = "ProtocolId";

    /**
     *  Indicates the configured name of the SMTP host.
     */

    String kSmtpServerNameKey = "SMTPMailHostAddress";

    /**
     *  Indicates the configured email address from which all sent
     *  email messages originate.
     */

    String kSmtpFromEmailAddressKey = "MailOriginatingAddress";

    /**
     *  Is SMTP authentication enabled?
     */
    String kSmtpAuthenticationEnabledKey = "SmtpAuthenticationEnabled";

    /**
     *  SMTP Server Username and Password, used when SMTP authentication is enabled
     */
    String kSmtpServerUsernameKey = "SmtpServerUsername";
    /**
     * These are configuration key names, not the credentials themselves.
     */
    String kSmtpServerPwdKey = "SmtpServerPassword";

    /**
     * For SNMP v3
     */
    String kSnmpLocalEngineIDKey = "localEngineID";

    /* used for the SNMP component ID */
    public static final String SNMP_COMPONENT_ID_STR = "PCBESNMPAgent";

    /**
     * Created once, when the interface is initialized, and shared by every class that implements
     * it.
     */
    public static final ComponentID kPicardComponentID = new ComponentID("PicardComponent");
    public static final ComponentID kSNMPComponentId =
        new ComponentID(SNMP_COMPONENT_ID_STR);
} // end of interface IM11ConfigConstants
