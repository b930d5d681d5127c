/*
 * Holds a fixed catalogue of shell command lines, each paired with a timeout, for running on
 * cluster nodes through the SSH layer. Most read commands pipe their tool's output through grep,
 * cut and xargs, so the result comes back as a single trimmed line of values. Entries containing
 * %s are templates whose placeholders must be filled, in String.format style, before the text is a
 * runnable command.
 */
package com.meldevo.pcns.nutanixservice;

import com.meldevo.pcns.sshservice.SSHCommand;

import java.util.concurrent.TimeUnit;

/**
 * Each constant is shared and static, so every caller gets the same command object.
 */
public class NutanixCommand extends SSHCommand {
	public static final NutanixCommand CVMIPS = new NutanixCommand("/usr/local/nutanix/cluster/bin/svmips", 10, TimeUnit.SECONDS);
	public static final NutanixCommand AHVIPS = new NutanixCommand("/usr/local/nutanix/cluster/bin/hostips", 10, TimeUnit.SECONDS);
	/**
	 * The fourth colon-separated field is taken here, not the second as in the name queries. The
	 * 4*60 gives a 240-second timeout.
	 */
	public static final NutanixCommand NVMUUIDS = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli fs list | grep 'Nvm ID' | cut -d ':' -f4 | xargs", 4*60, TimeUnit.SECONDS);
	/**
	 * grep -C 3 keeps three lines of context around each match of the %s pattern, so the CVM lines
	 * near a match survive the second grep.
	 */
	public static final NutanixCommand CVM_NAMES = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli vm list | grep -C 3 -E '%s' | grep -F 'CVM' | cut -d ':' -f2 | xargs", 4*60, TimeUnit.SECONDS);
	/**
	 * xargs with no command joins the remaining lines into one space-separated line.
	 */
	public static final NutanixCommand AFS_VM_NAMES = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli fs list | grep 'Nvm Name' | cut -d ':' -f2 | xargs", 4*60, TimeUnit.SECONDS);

	/**
	 * grep -v drops the header line, so only VM rows remain.
	 */
	public static final NutanixCommand UVM_ON_UUIDS = new NutanixCommand("/usr/local/nutanix/bin/acli vm.list power_state='on' | grep -v 'VM name'", 20, TimeUnit.SECONDS);
	public static final NutanixCommand UVM_OFF_UUIDS = new NutanixCommand("/usr/local/nutanix/bin/acli vm.list power_state='off' | grep -v 'VM name'", 20, TimeUnit.SECONDS);
	public static final NutanixCommand UVM_ALL_UUIDS = new NutanixCommand("/usr/local/nutanix/bin/acli vm.list | grep -v 'VM name'", 20, TimeUnit.SECONDS);
	public static final NutanixCommand UVM_SHUTDOWN = new NutanixCommand("/usr/local/nutanix/bin/acli vm.guest_shutdown %s", 20, TimeUnit.SECONDS);
	public static final NutanixCommand UVM_OFF = new NutanixCommand("/usr/local/nutanix/bin/acli vm.off %s", 20, TimeUnit.SECONDS);
	public static final NutanixCommand UVM_FORCE_OFF = new NutanixCommand("/usr/local/nutanix/bin/acli vm.force_off %s", 20, TimeUnit.SECONDS);
	public static final NutanixCommand UVM_ON = new NutanixCommand("/usr/local/nutanix/bin/acli vm.on %s", 20, TimeUnit.SECONDS);
	
	/**
	 * |& is bash syntax that also pipes stderr, and tail keeps only the final line as the result.
	 */
	public static final NutanixCommand AFS_START = new NutanixCommand("/usr/local/nutanix/minerva/bin/afs infra.start '*' |& tail -n 1", 60, TimeUnit.SECONDS);
	/**
	 * Feeds "yes" on standard input, so any confirmation prompt the stop tool reads gets that
	 * answer.
	 */
	public static final NutanixCommand AFS_STOP = new NutanixCommand("echo yes | /usr/local/nutanix/minerva/bin/afs infra.stop '*' |& tail -n 1", 60, TimeUnit.SECONDS);
	/**
	 * grep -i matches the status label in any letter case.
	 */
	public static final NutanixCommand AFS_STATUS = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli fs ls | grep -i \"File server status\" | cut -d ':' -f2 | xargs", 4*60, TimeUnit.SECONDS);

	public static final NutanixCommand PD_REPL_DOMAINS = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli protection-domain list-replication-status | grep 'Protection Domain' | xargs", 30, TimeUnit.SECONDS);
	/**
	 * sed strips every space first, so '^Id' matches the Id lines no matter how they were
	 * indented.
	 */
	public static final NutanixCommand PD_REPL_IDS = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli protection-domain list-replication-status name='%s' | sed 's/ //g' | grep '^Id' | xargs", 30, TimeUnit.SECONDS);
	/**
	 * Takes two %s values in order: the domain name, then the replication ids.
	 */
	public static final NutanixCommand PD_REPL_ABORT = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli protection-domain abort-replication name='%s' replication-ids='%s'", 10, TimeUnit.SECONDS);
	
	/**
	 * Keeps only the last INFO or ERROR line of the start output, stderr included.
	 */
	public static final NutanixCommand CLUSTER_START = new NutanixCommand("/usr/local/nutanix/cluster/bin/cluster start |& grep -E 'INFO|ERROR' | tail -n 1", 2*60, TimeUnit.SECONDS);
	public static final NutanixCommand CLUSTER_STOP = new NutanixCommand("/usr/local/nutanix/cluster/bin/cluster stop", 2*60, TimeUnit.SECONDS);
	/**
	 * The text after the first colon of the state line becomes the status value.
	 */
	public static final NutanixCommand CLUSTER_STATUS = new NutanixCommand("/usr/local/nutanix/cluster/bin/cluster status |& grep 'The state of the cluster:' | cut -d ':' -f2 | xargs", 30, TimeUnit.SECONDS);
	public static final NutanixCommand CLUSTER_NAME = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli cluster info | grep 'Cluster Name' | cut -d ':' -f2 | xargs", 30, TimeUnit.SECONDS);
	
	public static final NutanixCommand CVM_SHUTDOWN = new NutanixCommand("/usr/local/nutanix/cluster/bin/cvm_shutdown -P now", 60, TimeUnit.SECONDS);
	public static final NutanixCommand SUDO_SHUTDOWN = new NutanixCommand("sudo shutdown -h now", 60, TimeUnit.SECONDS);
	
	public static final NutanixCommand METRO_PDS = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli protection-domain list metro-avail='true' | grep 'Protection Domain' | cut -d ':' -f2 | xargs", 60, TimeUnit.SECONDS);
	public static final NutanixCommand METRO_DISABLE = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli protection-domain metro-avail-disable name='%s'", 30, TimeUnit.SECONDS);
	public static final NutanixCommand METRO_ENABLE = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli protection-domain metro-avail-enable name='%s' re-enable='true'", 30, TimeUnit.SECONDS);
	
	public static final NutanixCommand VM_IP_CHECK = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli vm ls | grep '%s'", 30, TimeUnit.SECONDS);
	
	public static final NutanixCommand VERSION = new NutanixCommand("/usr/local/nutanix/prism/cli/ncli cluster version", 30, TimeUnit.SECONDS);
	
	/**
	 * Public, so code beyond these constants can build its own commands; the arguments go
	 * unchanged to SSHCommand.
	 */
	public NutanixCommand(String command, int timeout, TimeUnit unit) {
		super(command, timeout, unit);
	}
}
