/*
 * Lists shell command lines for a Nutanix cluster, each paired with how long to wait for it, as an
 * amount and a TimeUnit. Some command templates carry %s placeholders that must be filled before
 * the line is run. The package-private getters give the template and the wait to code in the same
 * package.
 */
package com.meldevo.pcns.nutanixservice;

import java.util.concurrent.TimeUnit;

/**
 * Enums representing commands over the SSH connection for
 * interactions with the Nutanix cluster.
 *
 */
public enum NutanixCommands {
	CVMIPS("/usr/local/nutanix/cluster/bin/svmips", 10, TimeUnit.SECONDS),
	AHVIPS("/usr/local/nutanix/cluster/bin/hostips", 10, TimeUnit.SECONDS), 
	/**
	 * The ncli listings end in xargs, which joins the selected fields into one trimmed,
	 * space-separated line; these get 240 seconds, the longest wait here.
	 */
	NVMUUIDS("/usr/local/nutanix/prism/cli/ncli fs list | grep 'Nvm ID' | cut -d ':' -f4 | xargs", 240, TimeUnit.SECONDS),
	/**
	 * The placeholder is an extended grep pattern, and -C 3 keeps three lines around each match so
	 * the nearby CVM line reaches the next filter.
	 */
	CVM_NAMES("/usr/local/nutanix/prism/cli/ncli vm list | grep -C 3 -E '%s' | grep -F 'CVM' | cut -d ':' -f2 | xargs", 240, TimeUnit.SECONDS),
	AFS_VM_NAMES("/usr/local/nutanix/prism/cli/ncli fs list | grep 'Nvm Name' | cut -d ':' -f2 | xargs", 240, TimeUnit.SECONDS),
	/**
	 * grep -v drops acli's header row, which contains 'VM name'.
	 */
	UVM_ON_UUIDS("/usr/local/nutanix/bin/acli vm.list power_state='on' | grep -v 'VM name'", 20, TimeUnit.SECONDS), 
	UVM_OFF_UUIDS("/usr/local/nutanix/bin/acli vm.list power_state='off' | grep -v 'VM name'", 20, TimeUnit.SECONDS),
	UVM_ALL_UUIDS("/usr/local/nutanix/bin/acli vm.list | grep -v 'VM name'", 20, TimeUnit.SECONDS),
	UVM_SHUTDOWN("/usr/local/nutanix/bin/acli vm.guest_shutdown %s", 20, TimeUnit.SECONDS), 
	UVM_OFF("/usr/local/nutanix/bin/acli vm.off %s", 20, TimeUnit.SECONDS),
	UVM_FORCE_OFF("/usr/local/nutanix/bin/acli vm.force_off %s", 20, TimeUnit.SECONDS),
	UVM_ON("/usr/local/nutanix/bin/acli vm.on %s", 20, TimeUnit.SECONDS),
	/**
	 * |& pipes stderr along with stdout, a bash form, and tail keeps only the final line.
	 */
	AFS_START("/usr/local/nutanix/minerva/bin/afs infra.start |& tail -n 1", 60, TimeUnit.SECONDS), 
	AFS_STOP("/usr/local/nutanix/minerva/bin/afs infra.stop |& tail -n 1", 60, TimeUnit.SECONDS),
	PD_REPL_DOMAINS("/usr/local/nutanix/prism/cli/ncli protection-domain list-replication-status | grep 'Protection Domain' | xargs", 30, TimeUnit.SECONDS),
	PD_REPL_IDS("/usr/local/nutanix/prism/cli/ncli protection-domain list-replication-status name='%s' | sed 's/ //g' | grep '^Id' | xargs", 30, TimeUnit.SECONDS),
	/**
	 * Takes two placeholders in order: the domain name, then the replication ids.
	 */
	PD_REPL_ABORT("/usr/local/nutanix/prism/cli/ncli protection-domain abort-replication name='%s' replication-ids='%s'", 10, TimeUnit.SECONDS),
	CLUSTER_START("/usr/local/nutanix/cluster/bin/cluster start |& grep -E 'INFO|ERROR' | tail -n 1", 120, TimeUnit.SECONDS),
	CLUSTER_STOP("/usr/local/nutanix/cluster/bin/cluster stop", 120, TimeUnit.SECONDS),
	CLUSTER_STATUS("/usr/local/nutanix/cluster/bin/cluster status |& grep 'The state of the cluster:' | cut -d ':' -f2 | xargs", 30, TimeUnit.SECONDS),
	CLUSTER_NAME("/usr/local/nutanix/prism/cli/ncli cluster info | grep 'Cluster Name' | cut -d ':' -f2 | xargs", 30, TimeUnit.SECONDS),
	CVM_SHUTDOWN("/usr/local/nutanix/cluster/bin/cvm_shutdown -P now", 60, TimeUnit.SECONDS),
	SUDO_SHUTDOWN("sudo shutdown -h now", 60, TimeUnit.SECONDS),
	METRO_PDS("/usr/local/nutanix/prism/cli/ncli protection-domain list metro-avail='true' | grep 'Protection Domain' | cut -d ':' -f2 | xargs", 60, TimeUnit.SECONDS),
	METRO_DISABLE("/usr/local/nutanix/prism/cli/ncli protection-domain metro-avail-disable name='%s'", 30, TimeUnit.SECONDS),
	METRO_ENABLE("/usr/local/nutanix/prism/cli/ncli protection-domain metro-avail-enable name='%s' re-enable='true'", 30, TimeUnit.SECONDS),
	VM_IP_CHECK("/usr/local/nutanix/prism/cli/ncli vm ls | grep '%s'", 30, TimeUnit.SECONDS);

	
	private String cmd;
	/**
	 * Read together with unit, so 240 with SECONDS means four minutes.
	 */
	private int wait;
	private TimeUnit unit;
	
	NutanixCommands(String cmd, int wait, TimeUnit unit) {
		this.cmd = cmd;
		this.wait = wait;
		this.unit = unit;
	}
	
	/**
	 * Returns the template as stored, with any placeholders still unfilled.
	 */
	String getCommand() {
		return cmd;
	}
	int getWait() {
		return wait;
	}
	TimeUnit getWaitUnit() {
		return unit;
	}
	
}
