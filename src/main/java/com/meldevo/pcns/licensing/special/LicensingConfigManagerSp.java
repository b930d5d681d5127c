/*
 * Supplies fixed licensing configuration. Every getter returns a constant and every setter or
 * clear method does nothing, so no value changes at runtime. Addresses and protocol are empty,
 * ports are defaults, setLLSProtocol answers false and the activation method is null.
 */
package com.meldevo.pcns.licensing.special;

import com.meldevo.pcns.configservice.validation.HttpProtocol;
import com.meldevo.pcns.licensing.ActivationMethod;
import com.meldevo.pcns.licensing.ILicensingConfigManager;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class LicensingConfigManagerSp implements ILicensingConfigManager {

	private static final int DEFAULT_PROXY_PORT = 80;
	private static final int DEFAULT_LLS_PORT = 443;
	/**
	 * Computed once at class load from user.dir. For example, /opt/app/bin becomes
	 * /opt/app/user_files after normalize removes the .. segment.
	 */
	private static final String LICENSE_FILE_PATH = FilenameUtils.normalize(
			System.getProperty("user.dir") + File.separator + ".." + File.separator + "user_files");

	@Override
	public String getLicenseFilePath() {
		return LICENSE_FILE_PATH;
	}

	@Override
	public String getProxyAddress() {
		return "";
	}

	@Override
	public void setProxyAddress(String proxyAddress) {
		//nothing in SP
	}

	@Override
	public int getProxyPort() {
		return DEFAULT_PROXY_PORT;
	}

	@Override
	public void setProxyPort(int proxyPort) {
		// nothing in SP
	}

	@Override
	public void clearProxyDetails() {
		// nothing in SP
	}

	@Override
	public String getCloudLicensingServerAddress() {
		return "";
	}

	@Override
	public String getLicensingPortalAddress() {
		return "";
	}

	@Override
	public ActivationMethod getActivationMethod() {
		// Because this is null, TrialLicenseProvider.isSelectedProvider compares it against TRIAL
		// and answers false.
		return null;
	}

	@Override
	public void setActivationMethod(ActivationMethod activationMethod) {
		//nothing in SP
	}

	@Override
	public void clearActivationMethod() {
		//nothing in SP
	}

	@Override
	public void setLLSAddress(String llAddress) {
		//nothing in SP
	}

	@Override
	public String getLLSAddress() {
		return "";
	}

	@Override
	public void clearLLSAddress() {
		//nothing in SP
	}

	@Override
	public int getLLSPort() {
		return DEFAULT_LLS_PORT;
	}

	@Override
	public void setLLSPort(int llPort) {
		//nothing in SP
	}

	@Override
	public void clearLLSPort() {
		//nothing in SP
	}

	@Override
	public String getLLSProtocol() {
		return "";
	}

	@Override
	public boolean setLLSProtocol(HttpProtocol llProtocol) {
		return false;
	}

	@Override
	public void clearLLSProtocol() {
		//nothing in SP
	}
}
