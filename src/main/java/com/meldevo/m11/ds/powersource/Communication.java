/*
 * Defines ObjectIds for communication data points under "3.1.2.", together with several families
 * of constants. These are integer state, type and result codes, "RegStatus."-prefixed registration
 * status keys, and configuration check codes from 101 to 109. Integer values repeat across
 * families, so a code must be read against the family of the data point it came from, not compared
 * across families.
 */
package com.meldevo.m11.ds.powersource;

import com.meldevo.m11.arch.ObjectId;

public enum Communication
{   
   CommunicationStatus("1"),                  //3.1.2.1
   CommunicationType("2"),                    //3.1.2.2
   CommunicationConnect("3"),                 //3.1.2.3
   CommunicationConnectLog("4"),              //3.1.2.4
   CommunicationConnectLogStatus("5"),        //3.1.2.5
   UPSConfigurationStatus("6");               //3.1.2.6
   
   /**
    * Status and type codes both start at 1: ESTABLISHED and SERIAL are each 1, and NOT_ESTABLISHED
    * and NETWORK are each 2.
    */
   public static final int ESTABLISHED = 1;
   public static final int NOT_ESTABLISHED = 2;
   public static final int SERIAL = 1;
   public static final int NETWORK = 2;
   
   /**
    * Both action values equal 1, the same as OK and ESTABLISHED, so they cannot be told apart by
    * value alone.
    */
   public static final int RESETLOG = 1;
   public static final int REGISTER = 1;
	   
   /**
    * Result codes run without gaps from 0 to 10, and UNKNOWN is the only zero value in this enum.
    */
   public static final int UNKNOWN = 0;
   public static final int OK = 1;
   public static final int CANT_CONNECT = 2;
   
   public static final int SSL_CERT_EXCEPTION = 3;
   public static final int SSL_EXCEPTION = 4;
   public static final int CANT_REGISTER = 5;
   
   public static final int SECURITY = 6;
   public static final int NO_PACKETS = 7;
   public static final int INVALID_OUTLET = 8;
   public static final int OUTLET_PENDING_OFF = 9;
   public static final int NO_VXRAIL_SHUTDOWN_SUPPORT_FOUND = 10;
	   
   // Registration status keys
   private static final String Reg_Root = "RegStatus.";
	   
   /**
    * Each key is the "RegStatus." prefix plus a suffix, so CONNECT_FAIL is
    * "RegStatus.ConnectingFailed". Both parts are compile-time constants, so every key is a fixed
    * string.
    */
   public static final String INIT = Reg_Root + "Init";
   public static final String CONNECT = Reg_Root + "Connecting";
   public static final String CONNECT_FAIL = Reg_Root + "ConnectingFailed";
   /**
    * Several keys pair a plain form with one ending in "Adv", such as
    * "RegStatus.ConnectingFailedAdv".
    */
   public static final String CONNECT_FAIL_ADV = Reg_Root + "ConnectingFailedAdv";
   public static final String CONNECT_FAIL_DISABLED = Reg_Root + "ConnectingFailedDisabled";
   public static final String CONNECT_FAILSECURITY = Reg_Root + "ConnectingFailedSecurity";
   public static final String CONNECT_FAILSECURITY_ADV = Reg_Root + "ConnectingFailedSecurityAdv";
   public static final String CONNECT_SUGGEST = Reg_Root + "ConnectingSuggest";
   public static final String CONNECT_DONE = Reg_Root + "ConnectingDone";
   /**
    * "RegStatus.ConnectingDone" is a prefix of both of these keys, which matters to any startsWith
    * test on the connect-done key.
    */
   public static final String HCI_SHUTDOWN_SUPPORT_PRESENT = Reg_Root + "ConnectingDoneHCIShutdownSupportPresent";
   public static final String HCI_SHUTDOWN_SUPPORT_NOT_PRESENT = Reg_Root + "ConnectingDoneHCIShutdownSupportNotPresent";
   public static final String ADDED_CERT = Reg_Root + "AddedCert";
   public static final String ERROR_CERT = Reg_Root + "ErrorCert";
   public static final String ERROR_CERT_ADV = Reg_Root + "ErrorCertAdv";
   public static final String ERROR_SSL  = Reg_Root + "ErrorSsl";
   public static final String ERROR_SSL_ADV = Reg_Root + "ErrorSslAdv";
   public static final String REGISTERING = Reg_Root +"Registering";
   public static final String REGISTERING_FAIL = Reg_Root +"RegisteringFail";
   public static final String REGISTERING_FAILURL = Reg_Root +"RegisteringFailUrl";
   public static final String REGISTERING_FAILENCODING = Reg_Root +"RegisteringFailEncoding";
   /**
    * The outlet keys keep the "RegStatus." prefix but drop the "Registering" word, so
    * REGISTERING_INVALIDOUTLET is "RegStatus.InvalidOutlet".
    */
   public static final String REGISTERING_INVALIDOUTLET = Reg_Root +"InvalidOutlet";
   public static final String REGISTERING_INVALIDOUTLET_ADV = Reg_Root +"InvalidOutletAdv";
   public static final String REGISTERING_OUTLET_TURNING_OFF = Reg_Root +"OutletTurningOff";
   public static final String REGISTERING_OUTLET_TURNING_OFF_ADV = Reg_Root +"OutletTurningOffAdv";
   public static final String REGISTERING_DEFAULTOUTLET = Reg_Root +"DefaultOutlet";
   public static final String LISTEN= Reg_Root +"Listen";
   public static final String LISTEN_DONE= Reg_Root +"ListenDone";
   public static final String LISTEN_SOG_DONE = Reg_Root +"ListenSOGDone";
   public static final String LISTEN_ERROR= Reg_Root +"ListenError";
   public static final String LISTEN_FAIL= Reg_Root +"ListenFail";
   public static final String LISTEN_FAIL_ADV = Reg_Root + "ListenFailAdv";
   public static final String PCNS_ERROR = Reg_Root + "PowerChuteError";
   public static final String PCNS_SUCCESS = Reg_Root + "PowerChuteSuccess";
   public static final String PCNS_TRY = Reg_Root + "PowerChuteTry";
	   
   /**
    * Configuration check codes start at 101, above every other integer constant here, so they
    * never collide with the result codes; CONFIG_OK is 101 and the rest run to 109.
    */
   public static final int CONFIG_OK = 101;
   public static final int CONFIG_MIXED = 102;
   public static final int CONFIG_NOT_REDUNDANT = 103;
   public static final int CONFIG_NOT_PARALLEL = 104;
   public static final int CONFIG_MODEL_MISSING = 105;
   public static final int CONFIG_UNIT_COUNT_WRONG = 106;
   public static final int CONFIG_NOT_SAME_CLUSTER = 107;
   public static final int CONFIG_NOT_SINGLE = 108;
   public static final int CONFIG_NOT_ADVANCED = 109;
   
   private static final String GROUP = "3.1.2.";
   
   private final ObjectId objectId;
   
   private Communication( String objectId )
   {
      this.objectId = new ObjectId( GROUP + objectId );
   }
    
   public ObjectId getObjectId()
   {
      return objectId;
   }
}
