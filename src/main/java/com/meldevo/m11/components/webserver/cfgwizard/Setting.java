/*
 * Maps each wizard setting to the ObjectId of the configuration field it edits. The constant names
 * double as form input ids and session attribute keys: the wizard input classes compare their
 * inputId against a constant's toString(), for example Setting.Port.toString(), to decide how to
 * load a saved value. getObjectId gives the field identifier for a setting.
 */
package com.meldevo.m11.components.webserver.cfgwizard;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.ds.esxiconfiguration.ESXIConfig;
import com.meldevo.m11.ds.powersource.Control;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunicationMethod;
import com.meldevo.m11.ds.powersourcenetworkconfig.NetworkConfig;
import com.meldevo.m11.ds.powersourceproxy.Proxy;
import com.meldevo.m11.ds.services.softwareupdate.SoftwareUpdateGroup;

/**
 * Constant names matter beyond Java: renaming one changes the string that inputs and session
 * lookups match against, such as "Port", "Protocol" or "CheckUpdates".
 */
public enum Setting {
	User(TCPIPCommunication.AuthUserName.getObjectId()),
	Pass(TCPIPCommunication.AuthKey.getObjectId()),
	RegisterIp(TCPIPCommunication.LocalhostAddress.getObjectId()),
	UpsNetworkConfig(NetworkConfig.ChangeMode.getObjectId()),
	UpsConfig(Proxy.ChangeMode.getObjectId()),
	Port(TCPIPCommunication.DataRequestPort.getObjectId()),
	Protocol(TCPIPCommunication.Protocol.getObjectId()),
	AuthPhrase(TCPIPCommunication.PasswordPhrase.getObjectId()),
	CheckUpdates(SoftwareUpdateGroup.AutoUpdateEnabled.getObjectId()),
	UpdatesProxy(SoftwareUpdateGroup.Proxy.getObjectId()),
	UpdatesProxyPort(SoftwareUpdateGroup.ProxyPort.getObjectId()),
	TurnOffPowerSourceOnShutdown(Control.TurnOffPowerSourceOnShutdown.getObjectId()),
	TurnOffSOGOnShutdown(Control.TurnOffSOGOnShutdown.getObjectId()),
	ESXIConfiguration(ESXIConfig.ChangeMode.getObjectId()),
	IPv6NetworkConfiguration(TCPIPCommunicationMethod.ChangeMode.getObjectId()),
	MulticastAddress(TCPIPCommunication.MulticastAddress.getObjectId()),
	UnicastAddress(TCPIPCommunication.UnicastAddress.getObjectId()),
	AcceptCerts(TCPIPCommunication.AcceptCerts.getObjectId()),
	UpsIp(TCPIPCommunication.IpAddress.getObjectId());
	/**
	 * Fixed per constant at class initialisation, taken from the referenced data-model field's
	 * getObjectId().
	 */
	private final ObjectId objectId;

	private Setting(ObjectId objectId) {
		this.objectId = objectId;
	}

	public ObjectId getObjectId() {
		return objectId;
	}
}
