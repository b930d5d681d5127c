/*
 * Builds the small "?" help link used on configuration pages, turning a numeric help topic id into
 * a script that opens the help file in a new window. The public Integer constants are the topic
 * ids. getRedirectURL places the chosen id in the rhmapno query parameter of
 * theHelpDir/theHelpFile, getOnClick wraps that URL in a window.open call, and getHelpAnchor puts
 * the script on an Anchor with CSS class SectionHeaderHelpLink and id Help_ followed by the
 * number. An instance keeps one id, set with setHelpId, and its toHTML renders that anchor, while
 * the static methods let other components build the same anchor without an instance. The directory
 * and file name are mutable statics shared by every caller.
 */
package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.util.Anchor;

import java.text.MessageFormat;

import lombok.NonNull;

public class ApcHelp implements HTML {
    /**
     * Help topic ids, passed to the help file as its map number. Help can be turned off
     * with NO_HELP.
     */

   public static final Integer NO_HELP = 0;

   /**
    * Each value is sent unchanged as the rhmapno map number, so it has to match a topic number in
    * the help file. The values are not contiguous and not declared in numeric order, so a new id
    * cannot be inferred from its neighbours.
    */
   public static final Integer ADVANCED_SHUTDOWN_SETTINGS = 101;
   public static final Integer CHECK_UPDATES = 106;
   public static final Integer COMMUNICATIONS_SETTINGS_SECURITY = 108;
   public static final Integer COMMUNICATION_SETTINGS_POWERCHUTE_SECURITY = 109;
   public static final Integer CONFIGURABLE_ENVIRONMENTAL_EVENTS = 110;
   public static final Integer CONFIGURABLE_EVENTS_DESCRIPTIONS_OF_CONFIGURABLE_EVENTS = 111;
   public static final Integer CONFIGURATION_FILE_EVENTS = 113;
   public static final Integer CONFIGURING_EVENTS_TO_TAKE_ACTIONS = 115;
   public static final Integer CRITICAL_EVENTS_OCCURRING_ON_A_PARALLEL_UPS_CONFIGURATION1 = 117;
   public static final Integer CRITICAL_EVENTS_OCCURRING_ON_A_REDUNDANT_UPS_CONFIGURATION1 = 118;
   public static final Integer CUSTOMER_SUPPORT1 = 119;
   public static final Integer EXAMPLE_CONFIGURATIONS_SINGLE_UPS = 121;
   public static final Integer EXAMPLE_SHUTDOWNS_ADVANCED_CLUSTER_CONFIGURATIONS = 122;
   public static final Integer HYPER_V_CONFIGURATION = 123;
   public static final Integer HYPER_V_SHUTDOWN_SEQUENCE_EXAMPLE = 124;
   public static final Integer HYPER_V_TROUBLESHOOTING = 125;
   public static final Integer HYPER_V_VIRTUALIZATION_EVENTS = 126;
   public static final Integer INTRODUCTION1 = 127;
   public static final Integer NETWORK_CONFIGURATION = 129;
   public static final Integer NETWORK_MANAGEMENT_CARD_CONNECTION = 131;
   public static final Integer NETWORK_MANAGEMENT_CARD_TROUBLESHOOTING = 133;
   public static final Integer NMC_SETTINGS = 135;
   public static final Integer NON_CONFIGURABLE_EVENTS1 = 137;
   public static final Integer NOTIFY_USER_ACTION1 = 139;
   public static final Integer OUTLET_GROUP_REGISTRATION = 141;
   public static final Integer PHYSICAL_HOST_UPS_POWER_PROTECTION = 142;
   public static final Integer VMWARE_CONFIGURATION = 143;
   public static final Integer POWECHUTE_AGENTS = 144;
   public static final Integer POWERCHUTE_CONFIGURATION_FILE =145;
   public static final Integer POWERCHUTE_SERVER_SHUTDOWN_AND_A_UPS_TURNOFF = 148;
   public static final Integer POWERCHUTE_SERVER_SHUTDOWN_AND_AN_OUTLET_GROUP_TURNOFF = 150;
   public static final Integer POWERCHUTE_VSPHERE_PLUGIN = 152;
   public static final Integer RUN_COMMAND = 155;
   public static final Integer RUN_COMMAND_FILE_ACTION1 = 156;
   public static final Integer SAMPLE_SHUTDOWN_SCENARIOS = 159;
   public static final Integer SEQUENCED_SERVER_SHUTDOWN = 160;
   public static final Integer SHUTDOWN_ACTIONS = 161;
   public static final Integer SHUTDOWN_SETTINGS = 163;
   public static final Integer UPS_CONFIGURATION = 165;
   public static final Integer UPS_CONFIGURATION_ADVANCED_CLUSTER_CONFIGURATION = 166;
   public static final Integer UPS_CONFIGURATION_XREF_76336_REDUNDANT_UPS = 169;
   public static final Integer UPS_CONFIGURATION_XREF_78317_PARALLEL_UPS = 170;
   public static final Integer UPS_SHUTDOWN = 171;
   public static final Integer VAPP_SHUTDOWN_STARTUP = 173;
   public static final Integer VCENTER_SERVER_SETTINGS = 174;
   public static final Integer VIEWING_THE_EVENT_LOG1 = 175;
   /**
    * Shares the value 0 with NO_HELP, so code holding one of these Integers cannot tell which
    * constant it came from, and its anchor gets the id Help_0.
    */
   public static final Integer OVERVIEW_PAGE = 0;
   public static final Integer VMWARE_SHUTDOWN_SINGLE_UPS_CONFIGURATION = 177;

   public static final Integer VIRTUAL_MACHINE_MIGRATION1 = 178;
   public static final Integer VIRTUAL_MACHINE_SHUTDOWN_STARTUP_HYPERV = 179;
   public static final Integer VIRTUAL_MACHINE_SHUTDOWN_STARTUP = 180;
   public static final Integer VMWARE_TROUBLESHOOTING = 182;
   public static final Integer VMWARE_VIRTUALIZATION_EVENTS = 183;
   public static final Integer VM_PRIORITIZATION_CONFIGURATION = 200;
   public static final Integer ACTIVE_DIRECTORY_VMWARE_CONFIGURATION = 201;
   public static final Integer SCVMM_HOST_MAINTENANCE_MODE = 202;   	   	
   public static final Integer HOST_SHUTDOWN = 203;
   public static final Integer SCVMM_CONFIGURATION = 204;
   public static final Integer SCVMM_TROUBLESHOOTING = 205;
   public static final Integer SCVMM_VIRTUALIZATION_EVENTS = 206;
   public static final Integer SCVMM_UPS_WITH_OUTLET_GROUPS = 207;
   public static final Integer SCVMM_UPS_WITHOUT_OUTLET_GROUPS = 208;
   public static final Integer VIRTUALIZATION_SETTINGS = 209;
   public static final Integer STANDALONE_HOST_DETAILS_PAGE = 210;
   public static final Integer VMWARE_UPS_WITH_OUTLET_GROUPS = 211;
   public static final Integer HYPER_V_UPS_WITH_OUTLET_GROUPS = 212;
   public static final Integer HYPER_V_UPS_WITHOUT_OUTLET_GROUPS = 213;
   public static final Integer VIRTUAL_MACHINE_MIGRATION = 214;
   public static final Integer VMWARE_HOST_PROTECTION = 215;
   public static final Integer VMWARE_UPS_WITHOUT_OUTLET_GROUPS = 216;
   public static final Integer VIRTUAL_MACHINE_PRIORITIZATION_GLOBAL_VIRTUALIZATION_SETTINGS_AND_VM_PRIORITIZATION = 217;
   public static final Integer VIRTUAL_MACHINE_PRIORITIZATION_PRIORITIZE_VMS = 218;
   public static final Integer VIRTUAL_MACHINE_PRIORITIZATION_PRIORITIZED_VM_OPERATIONS_SEQUENCE = 219;
   public static final Integer VIRTUAL_MACHINE_PRIORITIZATION_PRIORITY_GROUP_VM_MIGRATION = 220;
   public static final Integer VMWARE_SHUTDOWN_HA_CLUSTER = 221;
   public static final Integer VIRTUAL_MACHINE_PRIORITIZATION_PRIORITY_GROUP_VM_SHUTDOWN = 222;
   public static final Integer SCVMM_CONFIGURATION_SCVMM_VIRTUALIZATION_SETTINGS = 223;
   public static final Integer HYPER_V_SHUTDOWN_ADVANCED_UPS_CONFIGURATION = 224;
   public static final Integer HYPER_V_VIRTUALIZATION_SETTINGS = 225;
   public static final Integer SCVMM_SHUTDOWN_ADVANCED_UPS_CONFIGURATION = 226;
   public static final Integer SCVMM_SHUTDOWN_SINGLE_UPS_CONFIGURATION = 227;
   public static final Integer SCVMM_VIRTUALIZATION_SETTINGS = 228;
   public static final Integer USER_INTERFACE_SESSION_TIMEOUT = 229;
   public static final Integer SCVMM_HOST_PROTECTION = 230;
   public static final Integer VIRTUAL_MACHINE_PRIORITIZATION_PRIORITY_GROUP_VM_STARTUP = 231;
   public static final Integer VIRTUAL_MACHINE_PRIORITIZATION_SETTING_PRIORITY_GROUP_DURATIONS = 232;
   public static final Integer VM_PRIORITIZATION_SHUTDOWN_CONFIGURATION = 233;

   public static final Integer SNMP_CONFIG = 234;
   public static final Integer SNMP_DATAPOINTS = 235;
   public static final Integer SNMP_TRAPS = 236;
   public static final Integer SNMP_V1 = 237;
   public static final Integer SNMP_V3 = 238;
   public static final Integer VMWARE_TROUBLESHOOTING_DRS_FULLY_AUTOMATED = 332;
   public static final Integer SNMP_TROUBLESHOOTING = 240;
   public static final Integer AFS_SHUTDOWN_STARTUP_ESXI = 250;
   public static final Integer AFS_SHUTDOWN_STARTUP_AHV = 251;
   public static final Integer CLUSTER_SHUTDOWN_STARTUP_ESXI = 252;
   public static final Integer CLUSTER_SHUTDOWN_STARTUP_AHV = 253;
   public static final Integer CVM_SHUTDOWN_STARTUP_ESXI = 254;
   public static final Integer CVM_SHUTDOWN_STARTUP_AHV = 255;
   public static final Integer CVM_CLUSTER_DETAILS_AHV = 256;
   public static final Integer CVM_CLUSTER_DETAILS_ESXI = 257;
   public static final Integer VMWARE_HOST_MAINTENANCE_MODE = 258;
   public static final Integer HOST_PROTECTION_AHV = 259;
   public static final Integer NUTANIX_TROUBLESHOOTING = 260;
   public static final Integer NUTANIX_VIRTUALIZATION_EVENTS = 261;
   public static final Integer PROTECTION_DOMAIN_SETTINGS_AHV = 262;
   public static final Integer PROTECTION_DOMAIN_SETTINGS_ESXI = 263;
   public static final Integer SSH_ACTIONS_TROUBLESHOOTING = 264;
   public static final Integer SSH_SETTINGS = 265;
   public static final Integer VCENTER_SERVER_VIRTUAL_MACHINE_SHUTDOWN = 266;
   public static final Integer NUTANIX_VIRTUAL_MACHINE_SHUTDOWN_STARTUP = 267;
   public static final Integer NUTANIX_VIRTUALIZATION_SETTINGS = 269;
   public static final Integer NUTANIX_VM_PRIORITIZATION = 270;
   public static final Integer VSAN_FAULT_TOLERANCE_THRESHOLD_SETTINGS = 271;
   public static final Integer JAVA_UPDATE = 272;
   public static final Integer HYPER_V_CLUSTER_CONFIGURATION = 273;
   public static final Integer VM_VAPP_STARTUP_SHUTDOWN = 274;

   public static final Integer CONTROLLER_VM_SHUTDOWN_STARTUP = 314;
   public static final Integer CLUSTER_SHUTDOWN_STARTUP = 315;
   public static final Integer OMNISTACK_VIRTUAL_CONTROLLER_SHUTDOWN_STARTUP = 316;
   public static final Integer CLUSTER_DETAILS_SIMPLIVITY = 317;
   public static final Integer CLUSTER_DETAILS_HYPERFLEX = 318;

   public static final Integer CEIP = 319;
   public static final Integer CLUSTER_DETAILS_VXRAIL = 320;
   public static final Integer LICENSING = 321;
   public static final Integer CLUSTER_SHUTDOWN_STARTUP_VXRAIL = 322;
   public static final Integer UPDATE_LICENSE = 328;
   public static final Integer VSPHERE_CLUSTER_SERVICES = 329;
   public static final Integer VMWARE_HA_MODE = 330;
   public static final Integer SSL_CERT_MANAGEMENT = 331;
   public static final Integer LOGIN_PASSWORD_RESET = 333;
   public static final Integer LOG_BUNDLE = 341;

   /**
    * Public, non-final and static: assigning either field changes the URL built for every later
    * help link across all instances. With the defaults, id 101 gives
    * Help/index.htm?rhmapno=101&rhmapfs=false.
    */
   public static String theHelpFile = "index.htm";
   public static String theHelpDir = "Help";

   /**
    * Defaults to INTRODUCTION1 (127) until setHelpId is called, so an instance rendered without a
    * chosen id links to that topic.
    */
   private Integer theHelpId = ApcHelp.INTRODUCTION1;

   public void setHelpId(Integer theId) {
      theHelpId = theId;
   }
   
   /**
    * MessageFormat fills {0} with the directory, {1} with the file name and {2} with the id. The
    * id is formatted as a number in the default locale, so an id of 1000 or more would gain a
    * grouping separator, such as 1,000; every id declared here is below 1000 and prints as plain
    * digits.
    */
   private static String getRedirectURL(Integer inHelpId) {
      return MessageFormat.format("{0}/{1}?rhmapno={2}&rhmapfs=false", theHelpDir, theHelpFile, inHelpId);
   }
   
   /**
    * Get the OnClick Callback to be used from the specified pages help index. This defaults to
    * using the global help file.
    * @param helpId
    * @return
    * @throws IllegalArgumentException when helpId == null
    */
   public static String getOnClick(@NonNull Integer helpId) {
      // In a MessageFormat pattern a doubled single quote stands for one literal quote and does
      // not start quoting, so {0} is still replaced. For id 106 the result is
      // window.open('Help/index.htm?rhmapno=106&rhmapfs=false', '_blank'); which opens the topic
      // in a new browser window or tab.
      String result = "window.open(''{0}'', ''_blank'');";
      result = MessageFormat.format(result, getRedirectURL(helpId));
      return result; 
   }
   
   public static Anchor getHelpAnchor(@NonNull Integer helpId) {
      Anchor helpAnchor = null;
      helpAnchor = new Anchor();
      helpAnchor.setCssClass("SectionHeaderHelpLink");
      helpAnchor.setOnClick(ApcHelp.getOnClick(helpId));
      helpAnchor.setId("Help_" + helpId);
      // Non-breaking space entities pad the question mark on both sides.
      helpAnchor.add(new Text("&nbsp;?&nbsp;"));
      return helpAnchor;
   }
   
   /**
    * Builds a fresh anchor on each call from the current theHelpId, so a later setHelpId affects
    * the next render. NO_HELP gets no special handling here and still produces a link with
    * rhmapno=0.
    */
   @Override
public StringBuilder toHTML(PageContext inPageContext) {
      Anchor helpAnchor = null;     
      StringBuilder strBld = new StringBuilder();
      
      helpAnchor = getHelpAnchor(theHelpId);
      strBld.append(helpAnchor.toHTML(inPageContext));
      
      strBld.trimToSize();
      
      return strBld;
   }
}
