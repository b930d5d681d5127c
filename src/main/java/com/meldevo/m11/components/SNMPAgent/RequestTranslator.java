/*
 * Hands the one data source it is given to every Get and Set translator class and every validator
 * class used by the SNMP MIB mapping. Each class receives the source through a static setter, so
 * the source is held by those classes rather than by this object. SNMPAgent returns this object
 * when asked for its DataConsumer interface.
 */
package com.meldevo.m11.components.SNMPAgent;

import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.Translators.M11AvailableValues;
import com.meldevo.m11.components.SNMPAgent.Translators.M11BypassSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11CalibrationGet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11CalibrationSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11ConditionalSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11ContactGet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11Get;
import com.meldevo.m11.components.SNMPAgent.Translators.M11RoundDownSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11RoundNearestSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11RoundUpSet;
import com.meldevo.m11.components.SNMPAgent.Translators.M11Set;
import com.meldevo.m11.components.SNMPAgent.Translators.M11StateGet;
import com.meldevo.m11.components.SNMPAgent.Validators.MatrixOnlyValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.MupsValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.NoBackUpsValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.NoBuPsValidator;
import com.meldevo.m11.components.SNMPAgent.Validators.OnlyMxSu3GValidator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Main entry point and setup object to intercept SNMP GET and SET requests, 
 * and map them to M11 communications
 *
 *
 */
public class RequestTranslator implements IDataConsumer {
    private final static Logger logger = LogManager.getLogger(RequestTranslator.class);
    
	/**
	 * Nothing to set up: setDataSource passes the source straight on and keeps no copy.
	 */
	public RequestTranslator() {
	}

	/**
	 * The same reference goes to every class below, so this method cannot give any of them a
	 * different source from the rest.
	 */
	public void setDataSource(IDataSource aDataSource) {
        logger.debug("Set data source");
        
        // get's
        M11Get.setDataSource(aDataSource);
        M11ContactGet.setDataSource(aDataSource);
        M11CalibrationGet.setDataSource(aDataSource);
        M11StateGet.setDataSource(aDataSource);
        // M11AvailableValues is also used by UPSAdvConfigAllowedSetTable.getRow, which looks up
        // allowed values through its static retriever.
        M11AvailableValues.setDataSource(aDataSource);
        
        // set's
        M11Set.setDataSource(aDataSource);
        M11ConditionalSet.setDataSource(aDataSource);
        M11BypassSet.setDataSource(aDataSource);
        M11CalibrationSet.setDataSource(aDataSource);
        M11RoundNearestSet.setDataSource(aDataSource);
        M11RoundUpSet.setDataSource(aDataSource);
        M11RoundDownSet.setDataSource(aDataSource);
        
        // validators
        MupsValidator.setDataSource(aDataSource);
        NoBackUpsValidator.setDataSource(aDataSource);
        MatrixOnlyValidator.setDataSource(aDataSource); 
        NoBuPsValidator.setDataSource(aDataSource);
        OnlyMxSu3GValidator.setDataSource(aDataSource); 
	}


}
