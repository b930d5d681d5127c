package com.meldevo.m11.components.webserver.model;

/**
 * Holds a separate set of durations for migration, shutdown and startup, along with the sequenced
 * VM lists.
 */
public class VMPrioritizationOperations {
	/**
	 * Each operation gets its own instance, so changing one set of durations does not affect the
	 * others.
	 */
	private VMPrioritizationDurations migrationDurations = new VMPrioritizationDurations();
	private VMPrioritizationDurations shutdownDurations = new VMPrioritizationDurations();
	private VMPrioritizationDurations startupDurations = new VMPrioritizationDurations();

	private PrioritizedVMLists sequencedVMs = new PrioritizedVMLists();

	/**
	 * @return the sequencedVMs
	 */
	public PrioritizedVMLists getSequencedVMs() {
		return sequencedVMs;
	}

	/**
	 * @param sequencedVMs the sequencedVMs to set
	 */
	public void setSequencedVMs(PrioritizedVMLists sequencedVMs) {
		// Setters keep the reference they are given, and a null here replaces the default
		// instance.
		this.sequencedVMs = sequencedVMs;
	}

	/**
	 * @return the migrationDurations
	 */
	public VMPrioritizationDurations getMigrationDurations() {
		return migrationDurations;
	}

	/**
	 * @param migrationDurations the migrationDurations to set
	 */
	public void setMigrationDurations(VMPrioritizationDurations migrationDurations) {
		this.migrationDurations = migrationDurations;
	}

	/**
	 * @return the shutdownDurations
	 */
	public VMPrioritizationDurations getShutdownDurations() {
		return shutdownDurations;
	}

	/**
	 * @param shutdownDurations the shutdownDurations to set
	 */
	public void setShutdownDurations(VMPrioritizationDurations shutdownDurations) {
		this.shutdownDurations = shutdownDurations;
	}

	/**
	 * @return the startupDurations
	 */
	public VMPrioritizationDurations getStartupDurations() {
		return startupDurations;
	}

	/**
	 * @param startupDurations the startupDurations to set
	 */
	public void setStartupDurations(VMPrioritizationDurations startupDurations) {
		this.startupDurations = startupDurations;
	}
}
