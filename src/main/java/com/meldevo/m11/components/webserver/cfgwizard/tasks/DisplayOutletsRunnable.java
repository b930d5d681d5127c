/*
 * Task that turns host addresses in the page context into outlet groups and then applies the
 * session's settings. run reads the IP address entry, which may be a Vector of addresses or a
 * single address, and creates one outlet group per address, filled in only with its textual host
 * address. Each group is stored in the context. It then applies session, global VM and single-UPS
 * settings, in that order, and finally flags the session with "applySettingsDone".
 */
package com.meldevo.m11.components.webserver.cfgwizard.tasks;

import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.webserver.cfgwizard.SessionManager;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runnable that sets an outlet group for each configured host address and applies the session settings
 *
 */
public class DisplayOutletsRunnable implements Runnable {
	private static final Logger logger = LogManager.getLogger(DisplayOutletsRunnable.class);
	private PageContext context;
	private ServiceManager services;

	public DisplayOutletsRunnable(PageContext context, @NonNull ServiceManager sm) {
		this.context = context;
		this.services = sm;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		Vector<InetAddress> manualHosts = null;
		List<OutletGroup> loadedOutletGroups = new ArrayList<>();
		Object hostIPs = context.get(TCPIPCommunication.IpAddress.getObjectId());
		// A missing entry skips outlet-group creation, but the settings below are still applied.
		if (hostIPs != null) {
			if (hostIPs instanceof Vector) {
				manualHosts = (Vector<InetAddress>) hostIPs;
			} else {
				// A single InetAddress is wrapped into a one-element list; any other type leaves
				// the list empty, so no groups are created.
				manualHosts = new Vector<>();
				if (hostIPs instanceof InetAddress) {
					manualHosts.add((InetAddress) hostIPs);
				}
			}

			for (InetAddress host : manualHosts) {
				loadedOutletGroups.add(new OutletGroup(null, null, null, host.getHostAddress(), false));
			}
			for (OutletGroup loadedOutletGroup : loadedOutletGroups) {
				// Every group is set under the same key, one call per host in list order.
				context.set(TCPIPCommunication.OutletGroup.getObjectId(), loadedOutletGroup);
			}
		}

		SessionManager sessionManager = new SessionManager(services);
		sessionManager.applySettings(context);
		sessionManager.applyGlobalVMSettings(context);
		services.getAdvancedSetupHelper().initializeSingleUPSSetupSetting(context);
		// Set last, after every apply step has returned, so the flag only appears once the work is
		// done.
		context.getSession().setAttribute("applySettingsDone", true);

	}

}
