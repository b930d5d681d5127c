/*
 * Runnable that blocks on the given countdown timer and then asks the web server to restart SNMP,
 * so the restart comes only after the sleep returns.
 */
package com.meldevo.m11.components.webserver;

import com.meldevo.pcns.util.CountdownTimer;

import lombok.NonNull;

public class RestartSNMPTask implements Runnable {

	private CountdownTimer timer;
	private WebServer webserver;
	
	public RestartSNMPTask(@NonNull CountdownTimer timer, @NonNull WebServer webserver) {
		this.timer = timer;
		this.webserver = webserver;
	}

	@Override
	public void run() {
		timer.sleep();
		webserver.restartSNMP();
	}

}
