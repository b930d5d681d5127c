/*
 * Enumerates twenty shutdown event constants. Each one owns an ObjectId made by appending its
 * suffix to GROUP, and may also hold an eventId string. Alongside the enum values sits a large set
 * of public static int codes. These are plain compile-time constants that belong to no enum
 * constant, and neither the constructors nor the getters read them. Class initialization runs a
 * constructor once per constant, and callers then read the identifiers through getObjectId and
 * getEventId.
 */
package com.meldevo.m11.ds.events.flexevents;

import com.meldevo.m11.arch.ObjectId;

public enum ShutdownEvents {

  /**
   * Suffixes run from 1 to 21 with 10 left out, so no constant here produces "3.5.1.4.10".
   * Declaration order also fixes ordinal() and the order of values(), so inserting a constant
   * mid-list shifts the ordinals of every constant after it.
   */
  AdministrativeShutdown("1"),
  ShutdownCanceled("2"),
  /**
   * This is one of only three constants given an eventId: ShutdownStarting yields ObjectId
   * "3.5.1.4.3" and eventId "107". The eventId is a String and has no link to the int code
   * Hyperv_VMMigration_Timeout, which is also 107.
   */
  ShutdownStarting("3","107"),
  ShutdownOnBattery("4"),
  TurnOffUpsStarting("5"),
  PowerSourceTurnOffInitiated("6"),
  VirtualizationFeatureEnabled("7"),
  UPSOutletTurnOffInitiated("8","237"),
  UPSMainOutletTurnOffInitiated("9"),
  /**
   * Suffix "11" directly follows "9", so a new constant could take "10" without repeating an
   * existing ObjectId string.
   */
  UPSOutletTurnOffInitiatedCancelled("11"),
  GroupTurnOffStarting("12"),
  CmdFileStarting("13"),
  CmdFileDone("14"),
  PowerSourceTurnOffCancelled("15"),
  ShutdownCmdFileStarting("16"),
  /**
   * The eventId "106" matches Hyperv_VMMigration_Some_Failed only by digits; nothing in this enum
   * compares the two.
   */
  PhysicalMachineShutdown("17","106"),
  SSHActionStarting("18"),
  SSHActionDone("19"),
  SSHActionAlreadyRun("20"),
  /**
   * The semicolon after the last constant is required because fields, constructors and methods
   * follow in the enum body.
   */
  SSHActionGroupDone("21");

  /**
   * These int codes are static final primitives initialized by literals, so the compiler inlines
   * them where they are used, and callers that reference a changed value must be recompiled.
   * Values 1 through 72 are consecutive, and no two codes in this enum share a value.
   */
  public static final int CriticalHost_Event                                    = 1;
  public static final int CriticalHosts_Event                                   = 2;
  public static final int VMMigration_DRS_Enabled_Event                         = 3;
  public static final int VMMigration_DRS_Disabled_Event                        = 4;
  public static final int HostMaintenanceModeEnter_Event                        = 5;
  public static final int HostMaintenanceModeFail_Event                         = 6;
  public static final int VMShutdown_Log_Event                                  = 7;
  public static final int HostShutdown_Log_Event                                = 8;
  public static final int VApp_Shutdown_Enabled_Event                           = 9;
  public static final int VApp_Shutdown_Start_Event                             = 10;
  public static final int GuestVMStartUp                                        = 11;
  public static final int HostExitMaintenanceMode_Event                         = 12;
  public static final int vAppStartUp                                           = 13;
  public static final int HostNMCMappingError                                   = 14;
  public static final int PhysicalMachineShutdown_Log_Event                     = 15;
  public static final int vCenterServerOffline_Log_Event                        = 16;
  public static final int vCenterServer_Username_Password_Log_Event             = 17;
  public static final int ESXiHostOffline_Log_Event                             = 18;
  public static final int ESXiHost_Username_Password_Log_Event                  = 19;
  public static final int TargetHostShutdown_Log_Event                          = 20;
  public static final int HostOutOfCluster_Log_Event                            = 21;
  public static final int ReattemptVMStartup_Log_Event                          = 22;
  public static final int ReattemptvAppStartup_Log_Event                        = 23;
  public static final int VCenterServerHostShutdown_Log_Event                   = 24;
  public static final int VirtualAppWithPCNSVMA_Log_Event                       = 25;
  public static final int MigrationFailedVCenterServerOffline_Log_Event         = 26;
  public static final int vAppFailedVCenterServerOffline_Log_Event              = 27;
  public static final int VirtualizationOperationsInProgress_Log_Event          = 28;
  public static final int HADisabledOnCluster_Log_Event                         = 29;
  public static final int VirtualizationStartupInProgress_Log_Event             = 30;
  public static final int vCenterServerOnline_Log_Event                         = 31;
  public static final int CriticalHostResolvedWithEvent_Log_Event               = 32;
  public static final int CriticalHostsResolvedWithEvent_Log_Event              = 33;
  public static final int CriticalHostWithEvent_Log_Event                       = 34;
  public static final int CriticalHostsWithEvent_Log_Event                      = 35;
  public static final int HAEnabledOnCluster_Log_Event                          = 36;
  public static final int SkipvAppShutdown_VMOnHealthyHost_Log_Event            = 37;
  public static final int SkipvAppShutdown_vAppNotPoweredOn_Log_Event           = 38;
  public static final int SkipvAppShutdown_VMsInvAppArePoweredOff_Log_Event     = 39;
  public static final int ShutdownCommandFile_Log_Event                         = 40;
  public static final int CriticalHostResolved_Log_Event                        = 41;
  public static final int CriticalHostsResolved_Log_Event                       = 42;
  public static final int VirtualAppWithVCenterAppliance_Log_Event              = 43;
  public static final int VCSAVMUngracefulShutdown_Log_Event                    = 44;
  public static final int VCSAVMShutdown_Log_Event                              = 45;
  public static final int VCSAVMStartup_Log_Event                               = 46;
  public static final int ESXiHostOnline_Log_Event                              = 47;
  public static final int CriticalNoHost_Event                                  = 48;
  public static final int CriticalNoHostWithEvent_Event                         = 49;
  public static final int CriticalNoHostResolved_Log_Event                      = 50;
  public static final int CriticalNoHostResolvedWithEvent_Log_Event             = 51;
  /**
   * Related names are not grouped by value: VMMigration codes appear at 3 and 4 and again at 52 to
   * 56, so look up each value rather than assuming that neighbouring names are adjacent.
   */
  public static final int VMMigration_Succeeded                                 = 52;
  public static final int VMMigration_FailedNoSuitableHost                      = 53;
  public static final int VMMigration_FailedInsufficientTime                    = 54;
  public static final int VMMigration_FailedMigrateAll                          = 55;
  public static final int VMMigration_FailedMigrateAny                          = 56;
  public static final int VApp_Shutdown_None_Event                              = 57;
  public static final int HostMaintenanceModeCancelled_Event                    = 58;
  public static final int VMMigration_NoVMToMigrate                             = 59;
  public static final int HostMaintenanceModeEntered_Event                      = 60;
  public static final int HostMaintenanceModeError_Event                        = 61;
  public static final int VApp_VMShutdown_Log_Event                             = 62;
  public static final int HostVMShutdown_FailedInsufficientTime                 = 63;
  public static final int VsanHostSyncDelay_Event                               = 64;
  public static final int VirtShutdownOfNonCriticalHost_Event                   = 65;
  public static final int VirtShutdownOfNonCriticalHosts_Event                  = 66;
  public static final int VirtShutdownOfNonCriticalHostInProgress_Event         = 67;
  public static final int VsanHostEnterMaintenanceMode_Event                    = 68;
  public static final int VsanWitnessVMStartup_Event                            = 69;
  public static final int HostMaintenanceModeInvalid_Event                      = 70;
  public static final int VsanHostSyncDelayRetryLimitExceeded_Event             = 71;
  /**
   * 72 ends the first run, and no constant takes 73 to 79.
   */
  public static final int ClusterVMShutdown_FailedInsufficientTime              = 72;

  //hyperv event ids
  public static final int Hyperv_VMMigration                                    = 80;
  /**
   * The run starting at 80 on the line above continues without gaps through 94.
   */
  public static final int Hyperv_VMShutdown                                     = 81;
  public static final int Hyperv_VMStartup                                      = 82;
  public static final int Hyperv_SUSPEND_host                                   = 83;
  public static final int Hyperv_RESUME_host                                    = 84;
  public static final int Hyperv_VMStartup_Not_Initiated                        = 85;
  public static final int Hyperv_VirtualizationStartupInProgress                = 86;
  public static final int Hyperv_HostStartingMaintenanceMode_Event              = 87;
  public static final int Hyperv_HostsStartingMaintenanceMode_Event             = 88;
  public static final int Hyperv_HostStartedMaintenanceMode_Event               = 89;
  public static final int Hyperv_HostStoppedMaintenanceMode_Event               = 90;
  public static final int Hyperv_HostAlreadyInMaintenanceMode_Event             = 91;
  public static final int Hyperv_HostNotInMaintenanceMode_Event                 = 92;
  public static final int Hyperv_FailHostStartMaintenanceMode_Event             = 93;
  public static final int Hyperv_ReattemptVMStartup                             = 94;
  public static final int TargetHostShutdownSUCCESS_Log_Event                   = 95;
  public static final int TargetHostShutdownFAIL_Log_Event                      = 96;
  /**
   * 98 follows 96 directly, so no constant takes 97; from here the codes stay consecutive up to
   * 116.
   */
  public static final int Host_No_Longer_Exists_Event                           = 98;
  public static final int Vcsa_Not_Found                                        = 99;
  public static final int Vcsa_VM_Powered_Off                                   = 100;
  public static final int Hyperv_VMMigration_NoTargets                          = 101;
  public static final int VApp_Shutdown_Failed_Timeout                          = 102;
  public static final int Hyperv_SUSPEND_host_FAIL                              = 103;
  public static final int Hyperv_RESUME_host_FAIL                               = 104;
  public static final int Hyperv_VMMigration_Failed                             = 105;
  public static final int Hyperv_VMMigration_Some_Failed                        = 106;
  public static final int Hyperv_VMMigration_Timeout                            = 107;
  public static final int Hyperv_VMMigration_SUCCESS                            = 108;
  public static final int Shutdown_PCNS_Disabled                                = 109;
  public static final int Hyperv_VMMigration_No_Vms                             = 110;
  public static final int vApp_Startup_Timeout                                  = 111;
  public static final int Hyperv_Stop_Cluster                                   = 112;
  public static final int Hyperv_Stop_Cluster_FAIL                              = 113;
  public static final int Hyperv_Start_Cluster                                  = 114;
  public static final int Hyperv_Start_Cluster_FAIL                             = 115;
  /**
   * 116 is the last code before the jump to 130, leaving 117 to 129 unassigned.
   */
  public static final int TargetHostShutdownTIMEOUT_Log_Event                   = 116;

  //nutanix event ids
  public static final int Nutanix_Cluster_Stop_Still_Running_Event              = 130;
  /**
   * This run spans 130 to 139 and then jumps to 150 at Nutanix_UVM_Shutdown, so 140 to 149 are
   * unassigned.
   */
  public static final int Nutanix_CVM_Auth_Fail_Event                           = 131;
  public static final int Nutanix_CVM_Conn_Fail_Event                           = 132;
  public static final int Nutanix_Cluster_Auth_Fail_Event                       = 133;
  public static final int Nutanix_Cluster_Conn_Fail_Event                       = 134;
  public static final int Nutanix_Cluster_Not_Up_Fail_Event                     = 135;
  public static final int Nutanix_Cluster_Start_Timeout_Event                   = 136;
  public static final int Nutanix_AFS_Stop_Timeout_Event                        = 137;
  public static final int Nutanix_AFS_Stop_Command_Fail_Event                   = 138;
  public static final int Nutanix_PDRepl_Abort_Some_Failed_Event                = 139;
  public static final int Nutanix_UVM_Shutdown                                  = 150;
  public static final int Nutanix_AFS_Stop_Event                                = 151;
  public static final int Nutanix_AFS_Force_Stop_Event                          = 152;
  public static final int Nutanix_AFS_Start_Event                               = 153;
  public static final int Nutanix_AFS_Failed_Start_Event                        = 154;
  public static final int Nutanix_PDRepl_Abort_Event                            = 155;
  public static final int Nutanix_PDRepl_Force_Abort_Event                      = 156;
  public static final int Nutanix_PDRepl_None_Ongoing_Event                     = 157;
  public static final int Nutanix_PDRepl_In_Progress_Event                      = 158;
  /**
   * The codes 160 to 163 skip 159, and the next two groups skip 164 and 169 in the same way.
   */
  public static final int Nutanix_PD_Metro_Disable_Event                        = 160;
  public static final int Nutanix_PD_Metro_Disable_Failed_Event                 = 161;
  public static final int Nutanix_PD_Metro_Enable_Event                         = 162;
  public static final int Nutanix_PD_Metro_Enable_Failed_Event                  = 163;
  public static final int Nutanix_Cluster_Stop_Event                            = 165;
  public static final int Nutanix_Cluster_Force_Stop_Event                      = 166;
  public static final int Nutanix_Cluster_Start_Event                           = 167;
  public static final int Nutanix_Cluster_Failed_Start_Event                    = 168;
  public static final int Nutanix_CVM_Shutdown_Event                            = 170;
  public static final int Nutanix_CVM_Startup_In_Progress_Event                 = 171;
  public static final int Nutanix_AHV_Shutdown                                  = 172;
  public static final int Nutanix_VM_Shutdown                                   = 173;
  public static final int Nutanix_CVM_Startup_Wait_Event                        = 174;
  public static final int Nutanix_Cluster_Stop_Ops_Fail_Event                   = 175;
  public static final int Nutanix_VM_Shutdown_Fail_Event                        = 176;
  public static final int Nutanix_Cluster_Already_Up_Event                      = 177;
  public static final int Nutanix_VM_Startup                                    = 178;
  public static final int Nutanix_CVM_Startup_Event                             = 179;

  /**
   * 180 to 186 are consecutive; the next code, 190, leaves 187 to 189 unassigned.
   */
  public static final int SIMPLIVITY_OVC_SHUTDOWN                               = 180;
  public static final int OVC_SHUTDOWN_INSUFFICIENT_TIME                        = 181;
  public static final int SIMPLIVITY_OVC_SHUTDOWN_FAILED                        = 182;
  public static final int SIMPLIVITY_OVC_STARTUP                                = 183;
  public static final int SIMPLIVITY_OVC_STARTUP_FAILED                         = 184;
  public static final int SIMPLIVITY_OVC_AUTH_FAILED                            = 185;
  public static final int SIMPLIVITY_OVC_CONN_FAILED                            = 186;

  //Cisco HyperFlex event ids
  public static final int HYPERFLEX_RESTSERVICE_UNAVAILABLE                     = 190;
  /**
   * After 190 the codes jump to 198 and then stay consecutive through 216.
   */
  public static final int CLUSTER_START_TIMEOUT_EVENT                           = 198;
  public static final int CLUSTER_STOP_TIMEOUT_EVENT                            = 199;
  public static final int CLUSTER_STOP_EVENT                                    = 200;
  public static final int CLUSTER_FORCE_STOP_EVENT                              = 201;
  public static final int CLUSTER_START_EVENT                                   = 202;
  public static final int CLUSTER_FAILED_START_EVENT                            = 203;
  public static final int CVM_STOP_EVENT                                        = 204;
  public static final int CVM_START_EVENT                                       = 205;
  public static final int CVM_START_WAIT_EVENT                                  = 206;
  public static final int CLUSTER_ALREADY_UP_EVENT                              = 207;
  public static final int CLUSTER_STOP_SUCCESS_EVENT                            = 208;
  public static final int CLUSTER_STOP_NOT_COMPLETE_EVENT                       = 209;
  public static final int CLUSTER_START_NOT_COMPLETE_EVENT                      = 210;
  public static final int CVM_FAILED_STOP_EVENT                                 = 211;
  public static final int NMC_CLUSTER_STOP_NOT_COMPLETE_EVENT                   = 212;
  public static final int NMC_CLUSTER_STOP_SUCCESS_EVENT                        = 213;
  public static final int NMC_RESTSERVICE_UNAVAILABLE                           = 214;
  public static final int NMC_RESTSERVICE_ERROR                                 = 215;
  public static final int NMC_CLUSTER_STOP_SENT_EVENT                           = 216;

  /**
   * The values 220 to 223 leave 217 to 219 unassigned.
   */
  public static final int VSAN_CLUSTER_PREPARE           = 220;
  public static final int VSAN_CLUSTER_PREPARE_FAIL      = 221;
  public static final int VSAN_CLUSTER_RECOVER           = 222;
  public static final int VSAN_CLUSTER_RECOVER_FAIL      = 223;

  /**
   * The codes 224 to 230 continue directly from 223.
   */
  public static final int HOST_SHUTDOWN_INVALID_LOGIN_HOST_KNOWN_LOG            = 224;
  public static final int HOST_SHUTDOWN_INVALID_LOGIN_HOST_UNKNOWN_LOG          = 225;
  public static final int HOST_SHUTDOWN_NO_VCENTER_ACCESS_PERMISSION_HOST_KNOWN_LOG = 226;
  public static final int HOST_SHUTDOWN_NO_VCENTER_ACCESS_PERMISSION_HOST_UNKNOWN_LOG = 227;
  public static final int HOST_SHUTDOWN_UNKNOWN_HOST_ERROR                      = 228;
  public static final int NUTANIX_HOST_SHUTDOWN_AUTH_FAILED_LOG                 = 229;
  public static final int NUTANIX_HOST_SHUTDOWN_UNKNOWN_HOST_LOG                = 230;

  /**
   * 311 stands apart from the rest, since no constant takes 231 to 310, and it is the largest code
   * in this enum.
   */
  public static final int FAILED_LOGIN                                   = 311;

  /**
   * GROUP must stay a constant variable, a static final String initialized by a literal, because
   * an enum constructor may refer only to static fields of its own type that are constant
   * variables, and both constructors below read it.
   */
  private static final String GROUP = "3.5.1.4.";
  /**
   * The field is final and both constructors assign it, so each constant's ObjectId is fixed once
   * it is built.
   */
  private final ObjectId objectId;
  /**
   * The field is not final and only the two-argument constructor assigns it; with the one-argument
   * constructor it keeps its default value, null.
   */
  private String eventId;


  /**
   * The seventeen constants without an eventId use this constructor; for example,
   * AdministrativeShutdown gets its ObjectId from "3.5.1.4." + "1" = "3.5.1.4.1".
   */
  ShutdownEvents(String suffix){
    objectId = new ObjectId(GROUP + suffix);
  }

  /**
   * Only ShutdownStarting, UPSOutletTurnOffInitiated and PhysicalMachineShutdown use this
   * constructor, and it stores the eventId string as given, without parsing or checking it.
   */
  ShutdownEvents(String suffix, String eventId){
    objectId = new ObjectId(GROUP + suffix);
    this.eventId = eventId;
  }
  /**
   * Returns the ObjectId built in the constructor, which is the same instance on every call for a
   * given constant.
   */
  public ObjectId getObjectId(){
    return objectId;
  }

  /**
   * Returns null for each constant built with the one-argument constructor, so callers must handle
   * a missing eventId.
   */
  public String getEventId(){
    return  eventId;
  }
}
