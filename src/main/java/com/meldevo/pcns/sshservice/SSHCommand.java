package com.meldevo.pcns.sshservice;

import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.NonNull;

public abstract class SSHCommand {

	@Getter
	private String command;
	
	/**
	 * Stored in waitUnit; read it through getWait.
	 */
	private int wait;
	
	@Getter
	private TimeUnit waitUnit;
	
	/**
	 * Creates a SSHCommand
	 * @param command to run
	 * @param wait max time to wait for command to finish
	 * @param unit representing wait
	 */
	public SSHCommand(@NonNull String command, int wait, @NonNull TimeUnit unit) {
		this.command = command;
		this.wait = wait;
		this.waitUnit = unit;
	}
	
	/**
	 * Gets the wait time converted from the unit to seconds
	 * @return the wait time in seconds
	 */
	public int getWait(){
		// Conversion truncates: 1500 milliseconds gives 1 second, and anything under one second
		// gives 0.
		return (int) TimeUnit.SECONDS.convert(wait, waitUnit);
	}
	
}
