package com.meldevo.pcns.silentconfig;

/**
 * The silent configuration for VMware installations; SilentConfigUtils extends it and uses the
 * settings it inherits from SilentConfig.
 */
public class VMwareSilentConfig extends SilentConfig {
}
