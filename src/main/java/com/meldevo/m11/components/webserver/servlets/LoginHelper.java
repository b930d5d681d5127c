/*
 * Reads the login lockout settings, the failure count and the duration in seconds, from the
 * "Networking" section of the configuration. Each is checked against a range and falls back to a
 * default. initialize() stores both values for the getters, so it must run after config is set;
 * until then the getters return 0.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginHelper{


    private static final Logger logger = LogManager.getLogger(LoginHelper.class);
    
    @Setter
    @NonNull
    private ConfigurationManager config;

    /**
     * Allowed ranges: fail count 1 to 17800 (default 3), lockout duration 0 to 86400 seconds
     * (default 120, i.e. two minutes).
     */
    private int defaultFailCount = 3;
    private int minFailCount = 1; 
    private int maxFailCount = 17800;
    private int defaultLockoutDuration = 120;
    private int minLockoutDuration = 0;
    private int maxLockoutDuration = 86400; 
    
    @Getter
    private long lockoutDuration;

    @Getter
    private int lockoutFailCount;


    public LoginHelper() {

    }
    public LoginHelper(final ConfigurationManager config) {
        
        this.config = config;        
               
    }
    
    public void initialize() {
        // Both setters query config, so the ConfigurationManager has to be supplied through the
        // constructor or setter first.
        lockoutDuration  = setLockoutDuration();
        lockoutFailCount = setLockoutFailCount();
    }

    public int setLockoutFailCount(){
        int failCount = defaultFailCount;
        // The validator is built with the default and given the min..max range that the configured
        // value is read against.
        final IntRangeSetValidator failCountValidator = new IntRangeSetValidator(Integer.valueOf(defaultFailCount));
        failCountValidator.add(minFailCount, maxFailCount);
        // Any exception here, including a null config, is only logged at debug level, and the
        // method returns the default.
        try {
            if (config.containsKey("Networking", "LockoutFailCount")){
                failCount = config.getInt("Networking", "LockoutFailCount", failCountValidator);
            }
            else{ //Set it to the default value.
                // Writes the default back, so the key is present in the configuration from then
                // on.
                config.setProperty("Networking","LockoutFailCount",defaultFailCount);
                failCount = defaultFailCount;
                logger.debug("setLockoutFailCount() - Value for lockout Fail Count not found in INI, default value assigned: {}", failCount);
            }
    
        } catch (Exception e) {

            logger.debug(e);
        }
        logger.debug("setLockoutFailCount() - Value for fail count is: {}", failCount);
        return failCount;       
    }



    public long setLockoutDuration(){
        int lockTime = defaultLockoutDuration;
        // The value stays in seconds as read; a configured 0 is inside the accepted range.
        final IntRangeSetValidator lockTimeValidator = new IntRangeSetValidator(Integer.valueOf(defaultLockoutDuration));
        lockTimeValidator.add(minLockoutDuration, maxLockoutDuration);
        try {
            if (config.containsKey("Networking", "LockoutDuration")){
                lockTime = config.getInt("Networking","LockoutDuration", lockTimeValidator);
            }
            else{ //Set the default value if not found 
                config.setProperty("Networking","LockoutDuration",defaultLockoutDuration);
                lockTime = defaultLockoutDuration;
                logger.debug("setLockoutDuration() - Value for lockout duration not found in INI, default value assigned: {}", lockTime);
            }

        } catch (Exception e) {

            logger.debug(e);
        }
        logger.debug("setLockoutDuration() - Value for lockout duration is : {}", lockTime);
        return lockTime;    
    }


}
