/*
 * Variant of the aggregator for one advanced UPS setup, identified by an index that selects both
 * the PowerSourceManager slot and the configuration setup read through the advanced setup helper.
 * init always builds advanced rule managers and sets the setup's group name on the shared
 * aggregator state. It takes the component count from the setup's NMC list and derives redundancy
 * settings from the same setup. start registers a configuration listener that re-reads the setup
 * and recomputes redundancy when a relevant key changes, and stop removes that listener and
 * unloads the slot.
 */
package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.validation.StringSetValidator;

import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PSAggregatorForAdvanced extends PSAggregator {

  private static final Logger log = LogManager.getLogger(PSAggregatorForAdvanced.class);
  // Config key suffixes that affect the redundancy settings
  private static final CharSequence[] ITEMS_TO_PAY_ATTENTION_TO = {"ups_required_for_load", "shutdownOnLostRedundancy"};

  /**
   * Set only by the constructor; every manager lookup and config read in this class uses it.
   */
  private int advanced_ups_setup_idx = 0;
  /**
   * Created on the first start and reused, so stop removes the same object that start added.
   */
  private EventListener<ConfigurationEvent> configListener;

  /**
   * Kept as a field, unlike the base class's local variable, so that setRedundancy and the
   * listener can reach the aggregator state after init.
   */
  EventAggregatorRuleManager ruleManager = null;

  public PSAggregatorForAdvanced(int advanced_ups_setup_idx) {
    this.advanced_ups_setup_idx = advanced_ups_setup_idx;

    log.debug("PSGroupAggregator() [" + Integer.toString(advanced_ups_setup_idx) + "] initialized.");
  }

  @Override
  public void init(IPermanentStorage thePermanentStorage) throws ComponentFailureException {
    log.debug("init: " + Integer.toString(advanced_ups_setup_idx) + "]");

    if (thePermanentStorage == null) {
      throw new ComponentFailureException("Permanent storage can't be null.");
    }

    services = ServiceManager.getInstance();
    String mode = null;

    StringSetValidator validator = new StringSetValidator(getDefaultMode());
    // "advanced" is the only accepted value, and it is also the default.
    validator.add("advanced");

    try {
      mode = services.getConfigurationManager().getString("NetworkManagementCard",
        "mode", validator);
    } catch (IllegalArgumentException | NoSuchElementException | ConversionException e) {
      log.error(e);
      mode = getDefaultMode();
    }

    enrolWithNMC = services.getConfigurationManager().getBoolean("NetworkManagementCard", "enrolWithNMC", true);

    // Both branches build the same advanced rule managers and multiple bundle; only the log line
    // differs.
    if (mode != null && mode.equalsIgnoreCase("advanced") == true) {
      log.debug("Switching to Advanced from:" + mode);
      setResourceBundleName(kMultipleResourceBundleBasename);

      ruleManager = new EventAggregatorRuleManagerAdvanced(services);
      theDataBusAggregator = new DataBusAggregator(new DataAggregatorRuleManagerAdvanced(ruleManager.getTheAggregatorState(), services));
    }
    else {
      log.error("Invalid aggregation mode.  Using Advanced as default");
      setResourceBundleName(kMultipleResourceBundleBasename);

      ruleManager = new EventAggregatorRuleManagerAdvanced(services);
      theDataBusAggregator = new DataBusAggregator(new DataAggregatorRuleManagerAdvanced(ruleManager.getTheAggregatorState(), services));
    }

    theEventBusAggregator = new EventBusAggregator(ruleManager);
    theEventBusAggregator.setDataBusAggregator(theDataBusAggregator);
    // Registers the manager under the setup index, so instances with different indices use
    // separate slots.
    PowerSourceManager.getInstance(advanced_ups_setup_idx, thePermanentStorage, theEventBusAggregator, theDataBusAggregator, ruleManager.getTheAggregatorState(), services);

    String advancedGroupName = services.getAdvancedSetupHelper().readGroupNameFromConfig(advanced_ups_setup_idx);
    
    // set the AggregatorState's advanced group name
    
    ruleManager.getTheAggregatorState().setAdvancedGroupName(advancedGroupName);
    
    // create power source components
    thePowerSourceComponentFactory = new ComponentFactory();
    thePowerSourceComponentFactory.setComponentFile(kPSAggregator_File);
    Vector thePowerSources = thePowerSourceComponentFactory.createAll();
    // As in the base class, a failure here leaves the manager already registered in this index's
    // slot.
    if (thePowerSources.size() != 1) {
      throw new ComponentFailureException("Exactly 1 PowerSource must be found in the power source component directory");
    }
    PowerSourceManager thePowerSourceManager = PowerSourceManager.getCurrentInstance(advanced_ups_setup_idx);
    if (thePowerSourceManager != null) {
      thePowerSourceManager.addComponents(thePowerSources);
    }

    // Throws if the setup cannot be read, which stops init before the component count and
    // redundancy are set.
    UPSSetup upsSetup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(advanced_ups_setup_idx);
    if (upsSetup == null) {
      throw new ComponentFailureException("Unable to read ups setup from config file for setup:" + advanced_ups_setup_idx);
    }

    if (thePowerSourceManager != null) {
      // The expected component count is the number of NMCs in the setup, not a count of configured
      // IP keys.
      thePowerSourceManager.setNumberOfComponents(upsSetup.getNMCList().size());
    }

    // Get the redundancy from the new UPSSetup
    setRedundancy(upsSetup);
  }

  /**
   * Leaves the state unchanged and only logs if no UPS is required or the NMC list is empty;
   * otherwise, for example, 3 NMCs with 2 required for load give 1 redundant UPS.
   */
  private void setRedundancy(UPSSetup upsSetup) {
    if (upsSetup.getUpsRequiredForLoad() <= 0) {
      log.error("PSGroupAggregator: Ups required for load");
    }
    else if (upsSetup.getNMCList().size() <= 0) {
      log.error("PSGroupAggregator: IP count cannot be <= 0");
    }
    else {
      // The number of redundant UPSs is the count of NMCs in the setup minus the
      // number of UPSs required to carry the load.

      ruleManager.getTheAggregatorState().setTotalRedundantUps(upsSetup.getNMCList().size() - upsSetup.getUpsRequiredForLoad());
      ruleManager.getTheAggregatorState().setShutdownOnLostRedundancy(upsSetup.getRedundancyLostShutdownEnabled());
      ruleManager.getTheAggregatorState().setUnitsRequiredForLoad(upsSetup.getUpsRequiredForLoad());
    }

  }

  /**
   * Forwards to this setup's manager, and does nothing if it is absent.
   */
  public void configUpdate() {

    PowerSourceManager thePowerSourceManager = PowerSourceManager.getCurrentInstance(advanced_ups_setup_idx);
    if (thePowerSourceManager != null) {
      thePowerSourceManager.configUpdate();
    }

  }

  @Override
  public void start(boolean enrolWithNMC) throws ComponentFailureException {
    log.debug("start()");

    // The listener is built only once, even if start is called again after stop.
    if (configListener == null) {
      configListener = new EventListener<ConfigurationEvent>() {
        @Override
        public void onEvent(ConfigurationEvent event) {
          try {
            // Reacts only after a change, and only to keys under this setup's prefix that end with
            // one of ITEMS_TO_PAY_ATTENTION_TO; a setup that reads back null is skipped.
            if (!event.isBeforeUpdate()) {
              String keyPrefix = ConfigurationKeys.getAdvancedSetupKey(advanced_ups_setup_idx);
              String updatedProperty = event.getPropertyName();
              if (StringUtils.startsWith(updatedProperty, keyPrefix) &&
                  StringUtils.endsWithAny(updatedProperty, ITEMS_TO_PAY_ATTENTION_TO)) {
                UPSSetup upsSetup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(advanced_ups_setup_idx);

                if (upsSetup != null) {
                  setRedundancy(upsSetup);
                }
              }
            }
          }
          catch (Exception e) {
            log.error("onEvent", e);
          }
        }
      };
    }
    // Listens only for SET_PROPERTY events.
    services.getConfigurationManager().addEventListener(ConfigurationEvent.SET_PROPERTY,
      configListener);

    PowerSourceManager thePowerSourceManager = PowerSourceManager.getCurrentInstance(advanced_ups_setup_idx);
    if (thePowerSourceManager != null) {
      thePowerSourceManager.start(enrolWithNMC);
    }

  }

  @Override
  public void stop() {
    log.debug("stop()");

    services.getConfigurationManager().removeEventListener(ConfigurationEvent.SET_PROPERTY,
      configListener);

    PowerSourceManager thePowerSourceManager = PowerSourceManager.getCurrentInstance(advanced_ups_setup_idx);
    if (thePowerSourceManager != null) {
      thePowerSourceManager.stop();
      // Unloading frees this index's slot, so a later init can register a new manager there.
      PowerSourceManager.unloadInstance(advanced_ups_setup_idx);
    }
  }

  @Override
  protected String getDefaultMode() {
    // Used both as the validator's default and as the fallback when the mode read fails.
    return "advanced";
  }
}
