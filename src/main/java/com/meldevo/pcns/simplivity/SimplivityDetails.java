package com.meldevo.pcns.simplivity;

import com.meldevo.pcns.sshservice.SshSession;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

/** This is a bean that stores details for a Simplivity OVC connection
 * 
 */

@EqualsAndHashCode
@ToString
public class SimplivityDetails implements Serializable {
  /**
   * Timer and latch are transient, so after deserialization both are null until set again;
   * setShutdownLatch exists for that.
   */
  private static final long serialVersionUID = 5733748150269563546L;
	@Getter @Setter private String host;
	@Getter @Setter private String ovcIP;
	@Getter @Setter private String ovcName;
	@Getter @Setter private String ovcUser;
	@Getter @Setter private String ovcPassword;
	@Getter @Setter private int ovcShutdownDelay;
	@Getter @Setter private int keepAlivePeriod;
	@Getter @Setter private TimeUnit timeoutUnit = TimeUnit.SECONDS;
	@Getter @Setter private long timeout = 0;
	@Getter @Setter private transient CountdownTimer timer;
	/**
	 * Default keep-alive period in seconds, used only by the no-argument constructor.
	 */
	private static final int KEEP_ALIVE_INTERVAL = 5;
	@Getter private transient CountDownLatch shutdownLatch;

	public SimplivityDetails() {
		ovcUser = "svtcli";
		ovcShutdownDelay = 60;
		// ensure this field is never null
		ovcPassword = "";
		keepAlivePeriod = KEEP_ALIVE_INTERVAL;
		shutdownLatch = new CountDownLatch(1);
	}

	/** Creates details for the given host and OVC
	 * 
	 */
	public SimplivityDetails(String name, String ovcIP, String ovcName, String ovcUser, String ovcPassword) {
		// This constructor leaves keepAlivePeriod at 0 instead of KEEP_ALIVE_INTERVAL and keeps
		// whatever password it is given, including null.
		super();
		ovcShutdownDelay = 60;
		this.host = name;
		this.ovcIP = ovcIP;
		this.ovcName = ovcName;
		this.ovcUser = ovcUser;
		this.ovcPassword = ovcPassword;
		this.shutdownLatch = new CountDownLatch(1);
	}

	/**
	 * Convert to SshConnectionConfig
	 */
	public SshSession.SshConnectionConfig toSshConnectionConfig() {
		SshSession.SshConnectionConfig config = new SshSession.SshConnectionConfig();

		config.host = ovcIP;
		config.username = ovcUser;
		config.password = ovcPassword;
		// Converted to milliseconds and cast to int; e.g. 30 SECONDS becomes 30000. A value above
		// Integer.MAX_VALUE milliseconds would wrap when cast.
		config.timeout = (int) this.getTimeout(TimeUnit.MILLISECONDS);
		config.keepAlivePeriod = keepAlivePeriod;

		return config;
	}

	/**
	 * Sets the timeout (timer).
	 * 
	 * @param t the timeout (timer) to wait for SSH connection
	 * @param tu the time unit (seconds, etc)
	 */
	public void setTimeout(long t, TimeUnit tu) {
		// Sets value and unit together so that getTimeout converts from the unit the value was
		// given in.
		timeout = t;
		timeoutUnit = tu;
	}

	/**
	 * Get the timeout for an SSH connection.
	 * 
	 * @param tu the time unit to convert the timeout to
	 * @return the SSH connection timeout in the given time unit
	 */
	public long getTimeout(@NonNull TimeUnit tu) {
		// TimeUnit.convert truncates toward zero, so 1500 MILLISECONDS asked for in SECONDS gives
		// 1, and results that overflow saturate at Long.MAX_VALUE or Long.MIN_VALUE.
		return tu.convert(timeout, timeoutUnit);
	}
	
	/** 
	 * Needed for serialization
	 * 
	 * @param shutdownLatch
	 */
	public void setShutdownLatch(CountDownLatch shutdownLatch) {
    this.shutdownLatch = shutdownLatch;
  }
}
