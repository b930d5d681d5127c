/*
 * Defines the fixed SSH command lines sent to vSAN hosts, each paired with how long to wait for
 * it, as shared instances reused across calls.
 */
package com.meldevo.pcns.vsan;

import com.meldevo.pcns.sshservice.SSHCommand;

import java.util.concurrent.TimeUnit;

public class VSanCommand extends SSHCommand {

    /**
     * The %s is filled by String.format with 1 or 0 before the command is sent.
     */
    public static final VSanCommand SET_IGNORE_MEMBER_LIST_UPDATES = new VSanCommand("esxcfg-advcfg -s %s /VSAN/IgnoreClusterMemberListUpdates", 10, TimeUnit.SECONDS);
    public static final VSanCommand SET_REBOOT_HELPER_PREPARE = new VSanCommand("python /usr/lib/vmware/vsan/bin/reboot_helper.py prepare", 60, TimeUnit.SECONDS);
    public static final VSanCommand SET_REBOOT_HELPER_RECOVER = new VSanCommand("python /usr/lib/vmware/vsan/bin/reboot_helper.py recover", 60, TimeUnit.SECONDS);

    public VSanCommand(String command, int wait, TimeUnit timeUnit) {
        super(command, wait, timeUnit);
    }
}
