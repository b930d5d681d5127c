/*
 * Combines values from all data sources under one rule, and sends writes back out to them. get
 * asks each source from the rule manager and merges the results into one vector. set handles only
 * the IP address, connection-log and outlet-group ids. A vector of IP addresses is stored in
 * configuration, then handed back to the sources as one address list per UPS.
 * setDataAggregatorRuleManager must run before get or set, because both use the manager without a
 * null check.
 */
package com.meldevo.m11.components.psaggregator.rules.data.advanced;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManager;
import com.meldevo.m11.components.psaggregator.IDataRule;
import com.meldevo.m11.components.psaggregator.rules.data.common.SetResultAgg;
import com.meldevo.m11.ds.powersource.Battery;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.powersource.DependentDevices;
import com.meldevo.m11.ds.powersource.Identification;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Rules governing the Advanced Aggregator as a Single Large List.<br/>
 * <br/>
 * All data in each of the data sources will be placed in one vector
 * before return.<br/>
 * <br/>
 * Current use:<br/>
 * IP_Address as One List: Made up of each of the IP addresses of each of the
 * Data Sources.
 * 
 */
public class GroupsAsOneListDataRule implements IDataRule {
	private static final Logger logger = LogManager
			.getLogger(GroupsAsOneListDataRule.class);
	/**
	 * Used only by set when it gets a vector of IP addresses, to reach the setup helper and the
	 * configuration manager.
	 */
	private ServiceManager services;

	/**
	 * Reference back to the Rule Manager that will answer our queries.
	 */
	DataAggregatorRuleManager theManager;

	/**
	 * This constructor generates a new instance of the data rule for a given ServiceManager instance.
	 *
	 * @see ServiceManager
	 */
	public GroupsAsOneListDataRule(@NonNull ServiceManager sm) {
		this.services = sm;
	}

	@Override
	public Iterator<ObjectId> getOids() {
		// These are the ids this rule answers for get; set accepts only three of them.
		Vector<ObjectId> oids = new Vector<ObjectId>();
		oids.add(Identification.ModelNameList.getObjectId());
		oids.add(TCPIPCommunication.IpAddress.getObjectId());
		oids.add(TCPIPCommunication.OutletGroupList.getObjectId());
		oids.add(TCPIPCommunication.OutletGroup.getObjectId());
		oids.add(DependentDevices.ListOfDevices.getObjectId());
		oids.add(Communication.CommunicationConnectLog.getObjectId());
		oids.add(Identification.FirmwareRevision.getObjectId());
		oids.add(Identification.EventSelector.getObjectId());
		oids.add(Identification.ManufactureDate.getObjectId());
		oids.add(Identification.UPS_SKU.getObjectId());
		oids.add(Identification.NMC_SKU.getObjectId());
		oids.add(Identification.NMC_FW.getObjectId());
		oids.add(Battery.LastBatteryReplacementDate.getObjectId());
		oids.add(Configuration.LowBatteryRuntimeList.getObjectId());
		oids.add(Battery.RuntimeRemainingList.getObjectId());
		return oids.iterator();
	}

	@Override
	public GetResult get(ObjectId oid) throws InvalidObjectIdException,
			CommunicationException {
		GetResult theResult = null;
		Vector<IDataSource> vds = theManager.getAllDataSources();
		theResult = new GetResult();
		Vector<Object> resultVec = new Vector<Object>();
		// Loop through all Data Sources.
		for (IDataSource ds : vds) {
			try {
				// Process ds.get(oid)
				GetResult dsResult = ds.get(oid);
				Object value = dsResult.getValue();
				// A vector result is flattened into the combined vector. For example, source A
				// returns [a, b] and source B returns "c", which gives [a, b, c]. Positions
				// therefore do not line up with source indexes.
				if (value instanceof Vector<?>) {
					Vector<?> vector = (Vector<?>) value;
					resultVec.addAll(vector);
				} else {
					resultVec.add(value);
				}
			} catch (Exception e) {
				// Any exception from a source, including a null result, adds a single "NA" entry,
				// so the other sources are still collected.
				resultVec.add("NA");
			}
		}
		theResult.setValue(resultVec);
		return theResult;
	}

	@Override
	public GetResult get(ObjectId oid, int instance)
			throws InvalidObjectIdException, CommunicationException {
		// The instance is ignored, so every instance returns the same combined vector.
		return get(oid);
	}

	@Override
	public GetResult get(ObjectId oid, Object arg)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		// The argument is ignored, as with the instance overload.
		return get(oid);
	}

	@Override
	public SetResult set(ObjectId oid, Object value)
			throws InvalidObjectIdException, CommunicationException,
			InvalidValueException {
		// Generate aggregate return result and begin processing.
		SetResultAgg agResult = new SetResultAgg();

		if (oid.equals(TCPIPCommunication.IpAddress.getObjectId())) {
			// value could be InetAddress or Vector<InetAddress>
			if (value instanceof InetAddress) {
				Vector<IDataSource> vds = theManager.getAllDataSources();
				for (int i = 0; i < vds.size(); i++) {
					IDataSource current = vds.get(i);
					SetResult rslt = current.set(oid, value);
					agResult.addSetResult(rslt);
				}
			} else if (value instanceof Vector<?>) {
				Vector<?> vector = (Vector<?>) value;

				// Clear the stored NMC address groups
				services.getAdvancedSetupHelper().clearNMCAddress();
				ConfigurationManager cfgMan = services.getConfigurationManager();

				for (int i = 0; i < vector.size(); i++) {
					// An element that is not an InetAddress throws ClassCastException, which ends
					// set partway through.
					InetAddress ip = (InetAddress) vector.get(i);

					// Setup new address groups for advanced only
					// not to update all groups
					cfgMan.setProperty("NetworkManagementCard",
							ConfigurationKeys.getNMCAddressKey(i),
							ip.getHostAddress());
				}

				Vector<IDataSource> vds = theManager.getAllDataSources();

				List<List<String>> addresses = services
						.getAdvancedSetupHelper().getNMCListsForUPSSetups();
				// The list at index i is sent to the data source at the same index, so the helper
				// must not return more lists than there are sources.
				for (int i = 0; i < addresses.size(); i++) {
					List<String> nmcList = addresses.get(i);
					Vector<InetAddress> perUPS = new Vector<InetAddress>();

					for (String netMgrAddress : nmcList) {
						try {
							InetAddress singleAddr = InetAddress
									.getByName(netMgrAddress);
							perUPS.add(singleAddr);
						} catch (UnknownHostException e) {
							// An unresolvable address is logged and skipped, so that UPS gets a
							// shorter address vector.
							logger.error(e);
						}
					}

					IDataSource ds = vds.get(i);
					SetResult rslt = ds.set(oid, perUPS);
					agResult.addSetResult(rslt);
				}
			} else {
				// bad Value
				throw new InvalidValueException("Expecting a vector here.");
			}
		} else if (oid.equals(Communication.CommunicationConnectLog.getObjectId())
				|| oid.equals(TCPIPCommunication.OutletGroup.getObjectId())) {
			// The same value goes to every source, and each result is added to the combined
			// SetResultAgg.
			Vector<IDataSource> vds = theManager.getAllDataSources();
			for (int i = 0; i < vds.size(); i++) {
				IDataSource current = vds.get(i);
				SetResult rslt = current.set(oid, value);
				agResult.addSetResult(rslt);
			}
		} else {
			// Any other id, including ids that get supports, is rejected for writing.
			throw new InvalidObjectIdException();
		}

		return agResult;
	}

	@Override
	public void setDataAggregatorRuleManager(DataAggregatorRuleManager manager) {
		theManager = manager;
	}
}
