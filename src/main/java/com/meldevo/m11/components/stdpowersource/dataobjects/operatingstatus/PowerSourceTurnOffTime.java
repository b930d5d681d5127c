/*
 * Exposes the time left before a power-source outlet turns off, and issues turn-off commands
 * through the shared DataStore. getValue reads the countdown only when isTurnOffPending reports a
 * pending turn-off. setValue first reads the output state and two registers to decide whether to
 * write at all and which mode to send. It then writes an outlet-group command, a power-source
 * command, or both, depending on the Control settings read from theDataSource. Every read and
 * write requires a non-null DataStore and established communication; otherwise getValue returns
 * null, getAvailability reports UNAVAILABLE and setValue does nothing.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.operatingstatus;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.InvalidDataIdentifierException;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.SinglePSSetValue;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
import com.meldevo.m11.components.stdpowersource.dataobjects.UPSLink;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Control;
import com.meldevo.m11.ds.powersource.OperatingStatus;
import com.meldevo.m11.ds.powersource.Output;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourceTurnOffTime extends AbstractDataObject  {
	
	private static final Logger logger = LogManager.getLogger(PowerSourceTurnOffTime.class);
	
	/**
	 * Mode codes sent as the middle field of the outlet-group command; the default is
	 * MODE_STAY_OFF, and setValue switches to MODE_RETURN_ON_AC only when the output state reads
	 * 2.
	 */
	private static final String MODE_STAY_OFF = "0";
	private static final String MODE_RETURN_ON_AC = "1"; 
	private IDataSource theDataSource;
	/**
	 * Outlet number used to build the pending and countdown keys; it may be null, in which case
	 * setValue skips the outlet command.
	 */
	private Integer outlet;
	private PowerSourceComponent powerSource; 
	protected ServiceManager services;

	public PowerSourceTurnOffTime(PowerSourceComponent powerSource, DataStore store, IDataSource theDataSource, Integer outlet, @NonNull ServiceManager sm) {
		super(store);
		this.services = sm;
		this.theDataSource = theDataSource;
		this.outlet = outlet;
		this.powerSource = powerSource;
	}
	
	/**
	 * Returns true if the NMC reads a 1 for the turn off pending register associated with the specified outlet.
	 * @return true if the NMC reads a 1 for the turn off pending register associated with the specified outlet.
	 */
	private boolean isTurnOffPending() {
		boolean booleanValue = Boolean.FALSE;
		
		// Without a store or link the method keeps its default of false rather than attempting a
		// read.
		if ((this.getDataStore() != null) && this.isCommEstablished()) {
			try {
				String outletTurnOffPendingKey = UPSLink.getOutletTurnOffPendingKey(this.outlet);
				String value = this.getDataStore().readValue(outletTurnOffPendingKey);
				
				//The value for this flag can be 0 or 1.  1 means that the turn off is pending and that is the scenario in which
				//we want to read the timer.
				if (value != null) {
					// The flag is parsed as hex, so "1" gives true and "0" gives false; a null
					// reading leaves the default false.
					if (Integer.parseInt(value, 16) == 1) {
						booleanValue = Boolean.TRUE;
					} else {
						booleanValue = Boolean.FALSE;
					}
				}
				
			} catch (InvalidDataIdentifierException e) {
				logger.error(e);
				booleanValue = Boolean.FALSE;
			} catch (CommunicationException e) {
				logger.error(e);
				booleanValue = Boolean.FALSE;
			}
		}
		
		return booleanValue;
	}
	
	@Override
	public Object getValue() throws CommunicationException {
		Integer turnOffTime = null;
		
		if ((this.getDataStore() != null) && this.isCommEstablished()) {
			
			// The countdown register is read only while a turn-off is pending; otherwise the
			// result is null, not a stale count.
			if (this.isTurnOffPending()) {
				try{
					String timeUntilTurnOff = this.getDataStore().readValue(UPSLink.getOutletTimeUntilTurnOffKey(this.outlet));
					if (timeUntilTurnOff != null) {
						// The countdown is parsed as decimal, unlike the hex flag, so "30" yields
						// 30.
						turnOffTime = Integer.parseInt(timeUntilTurnOff, 10);
					}
					
				} catch (NumberFormatException e) {						
					logger.warn(e);
					// An unparsable countdown is reported as a CommunicationException with code 3.
					throw new CommunicationException(3);
				}
				catch(InvalidDataIdentifierException e){
					logger.warn(e);
					throw new CommunicationException();
				}catch (CommunicationException e) {
					logger.warn(e);
				}				
			}else{
				turnOffTime = null;
			}
		} else {
			turnOffTime = null;
		}
		return turnOffTime;
	}
	
	@Override
	public void setValue(Object newValue, SetResult result) throws InvalidValueException, CommunicationException {
		logger.trace("setValue:"+newValue);
		boolean doSet = true;
		// Starts as MODE_STAY_OFF and is changed only in the output-state branch below.
		String mode = PowerSourceTurnOffTime.MODE_STAY_OFF;
		
		if ((this.getDataStore() != null) && this.isCommEstablished()) {
			
			// Any exception in this block is logged and swallowed, so the set goes ahead with
			// whatever mode and flag had been reached.
			try{
				Integer outputState = (Integer)(theDataSource.get(Output.OutputState.getObjectId())).getValue();
				if (outputState.intValue() == 2){
					mode = PowerSourceTurnOffTime.MODE_RETURN_ON_AC;
					
					// skip the set when bit 6 of register 51 is set and a turn off is already pending
					String tripReg= this.getDataStore().readValue("51");
					if (tripReg!=null){
						boolean generalIssue = BitField.isBitSet(Integer.parseInt(tripReg,16), 6L);
						if (generalIssue && this.isTurnOffPending()){
							doSet=false;
							result.setSuccessful(false);
						}
					}
				
				} else if (outputState.intValue() == 5){
					// For output state 5 the write is skipped unless the power source reports
					// bypass.
					if (!powerSource.isInBypass()){
						doSet=false;
						logger.trace("Already Off, no neet to turn off");
					}
				}
			}catch (Exception e){
				logger.warn(e);
			}

			// Runs even when the previous block already cancelled the set; a value matching
			// TransferCause.kGracefulShutdown (compared case-insensitively) also marks the result
			// unsuccessful.
			try{
				String shutdownFlag = this.getDataStore().readValue("47");
				if (shutdownFlag!=null){
					if (shutdownFlag.equalsIgnoreCase(TransferCause.kGracefulShutdown)){
						doSet=false;
						result.setSuccessful(false);
					}
				}
			}catch(InvalidDataIdentifierException e){
				logger.warn(e);
			}
			
			// Some cancellations return without marking the result unsuccessful, such as output
			// state 5 outside bypass.
			if (!doSet){
				logger.debug("Not going to perform the set");
				return;
			}
			
			String nmcAddressStr = powerSource.getNMCAddressStr();
			
            // A SinglePSSetValue targets one power source, so the command is sent only if its IP
            // address matches this NMC address; any other value is treated as a plain time for all
            // sources.
            if (newValue instanceof SinglePSSetValue) {
                logger.trace("single SetValue");
                SinglePSSetValue psSetValue = (SinglePSSetValue) newValue;
                String ipAddress = psSetValue.getIpAddress();
                // The time is sent as hex, so 120 becomes "78"; with outlet 3 and mode "1" the
                // group command below is "3,1,78".
                String timeHex = Integer.toHexString(Integer.parseInt(psSetValue.getTurnOffTime().toString()));
                if (nmcAddressStr.equalsIgnoreCase(ipAddress)) {

                    try {
                        // The outlet command requires an outlet, the TurnOffSOGOnShutdown setting,
                        // and an outlet that does not already read as off; the message is logged
                        // before the write.
                        if (this.outlet != null) {
                            if (theDataSource.get(Control.TurnOffSOGOnShutdown.getObjectId()).getValue().equals(Boolean.TRUE)) {
                                if (!this.isOutletOff(this.outlet)) {
                                    String message = this.getLocalizedString("OutletTurnoff.Log", new Object[]{this.powerSource.getOutletName(this.outlet), nmcAddressStr});
                                    services.getApplicationErrorHandler().put(message);
                                    this.getDataStore().writeValue("macontrol1_control_shutdowngroup=", this.outlet + "," + mode + "," + timeHex);
                                }
                            }
                        }
                    } catch (InvalidObjectIdException e) {
                        // ignore this
                    }

                    try {
                        // This check is independent of the outlet command, so both writes can
                        // happen, outlet first.
                        if (theDataSource.get(Control.TurnOffPowerSourceOnShutdown.getObjectId()).getValue().equals(Boolean.TRUE)) {
                            logger.info("Turn off Powersource:" + nmcAddressStr);
                            String message = this.getLocalizedString("UPSTurnoff.Log", new Object[]{nmcAddressStr});
                            services.getApplicationErrorHandler().put(message);
                            this.getDataStore().writeValue("macontrol1_control_shutdown_1=", timeHex);
                        }
                    } catch (InvalidObjectIdException e) {//ignore this
                    }
                } else {
                    // A mismatched address is reported as unsuccessful and nothing is written.
                    result.setSuccessful(false);
                    return;
                }
            } else {
                logger.trace("multiple SetValue");
                // newValue must print as a decimal integer; for example 60 is sent as "3c".
                String timeHex = Integer.toHexString(Integer.parseInt(newValue.toString()));
                try {
                    if (this.outlet != null) {
                        if (theDataSource.get(Control.TurnOffSOGOnShutdown.getObjectId()).getValue().equals(Boolean.TRUE)) {
                            if (!this.isOutletOff(this.outlet)) {
                                String message = this.getLocalizedString("OutletTurnoff.Log", new Object[]{this.powerSource.getOutletName(this.outlet), nmcAddressStr});
                                services.getApplicationErrorHandler().put(message);
                                this.getDataStore().writeValue("macontrol1_control_shutdowngroup=", this.outlet + "," + mode + "," + timeHex);
                            }
                        }
                    }
                } catch (InvalidObjectIdException e) {//ignore this
                }

                try {
                    if (theDataSource.get(Control.TurnOffPowerSourceOnShutdown.getObjectId()).getValue().equals(Boolean.TRUE)) {
                        logger.info("Turn off (multi)  Powersource:" + nmcAddressStr);
                        String message = this.getLocalizedString("UPSTurnoff.Log", new Object[]{nmcAddressStr});
                        services.getApplicationErrorHandler().put(message);
                        this.getDataStore().writeValue("macontrol1_control_shutdown_1=", timeHex);
                    }
                } catch (InvalidObjectIdException e) {//ignore this
                }
            }
		}
	}

	@Override
	public IAvailability getAvailability()  {
		IAvailability availability = null;
		
		if ((this.getDataStore() != null) && this.isCommEstablished()) {
			try{
				String pendingValue = this.getDataStore().readValue(UPSLink.getOutletTurnOffPendingKey(this.outlet));
				String timeValue = this.getDataStore().readValue(UPSLink.getOutletTimeUntilTurnOffKey(this.outlet));
				// Both the pending flag and the countdown must be readable for the value to count
				// as available.
				if ((pendingValue == null) || (timeValue == null)) {
					availability = Availability.UNAVAILABLE;
				}else{
					availability = Availability.AVAILABLE;
				}
			}catch (CommunicationException e) {
				availability = Availability.UNAVAILABLE;
			}catch(InvalidDataIdentifierException e){
				availability = Availability.UNAVAILABLE;
			}
		} else {
			availability = Availability.UNAVAILABLE;
		}
		return availability;
	}

	@Override
	public IAllowedValues getAllowedValues() {
		// No allowed-value set or formatter is supplied for this data object.
		return null;
	}
	
	@Override
	public IFormatter getFormatter() {
		return null;
	}

	/**
	 * Returns true if the specified outlet is off.   If it can't determine the state of the outlet it returns true (i.e., it assume its off).
	 * @param outlet the outlet to determine the state of.
	 * @return true if the specified outlet is off.   
	 */
	private boolean isOutletOff(Integer outlet) {
		boolean isOff = true;
		try {
			GetResult result = this.theDataSource.get(OperatingStatus.OutletStateForMultipleOutlets.getObjectId());
			// Only a ready, error-free Map result is consulted; in every other case, including
			// failed lookups, the default of true stands.
			if (result.isReady() && !result.hasError() && (result.getValue() instanceof Map)) {
				Map<Integer, Integer> map = new HashMap<Integer, Integer>();
				// The map is copied before lookup; an outlet missing from it is assumed off.
				map.putAll((Map<Integer, Integer>) result.getValue());
				Integer state = map.get(outlet);
				// State 0 or a missing entry counts as off, so outlet 3 mapped to 1 gives false.
				isOff = (state == null) || (state.intValue() == 0);
			}
			
		} catch (InvalidObjectIdException | CommunicationException e) {
			logger.debug("Unable to get the outlet state.  Assume it is off");
		}
		return isOff;
	}
	
	private String getLocalizedString(String key, Object[] params) {
	    // Falls back to the raw key when no resource bundle exists or formatting fails.
	    String localizedString = key;
	    Locale currentLocale = Locale.getDefault();
	    
	    MessageFormat formatter = new MessageFormat("");  
	    formatter.setLocale(currentLocale);  
	    
	    ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(currentLocale);
        if(rb!=null){
            // The pattern comes from the web server bundle for the default locale, and params fill
            // its numbered placeholders.
            formatter.applyPattern(Utils.getResourceString(rb,  key));  
            try{
            localizedString = formatter.format(params);   
            }catch(IllegalArgumentException e){
                logger.error(e);
            }
        }
        
	    return localizedString;
	}
}
