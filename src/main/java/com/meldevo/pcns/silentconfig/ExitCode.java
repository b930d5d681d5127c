package com.meldevo.pcns.silentconfig;

/**
 * Exit codes that the registration hands back to SilentConfig as a registration result; each
 * value is the SilentConfig exit code of the same name, which getAbortCode passes on unchanged.
 */
public enum ExitCode {
	/**
	 * Carries 31, the code SilentConfig exits with when too few NMC addresses are configured.
	 */
	INSUFFICIENT_NMC_ADDRESSES(SilentConfig.EXIT_INSUFFICIENT_NMC_ADDRESSES);

	private final int value;

	ExitCode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
