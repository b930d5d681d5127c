package com.meldevo.pcns.configservice.validation;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Validator for IP addresses.
 * 
 */
public class InetAddressValidator extends AbstractConfigurationEntryValidator<String> {

    /**
     * Default constructor
     */
    public InetAddressValidator() {
        super(null);
    }

    /**
     * Constructor specifying a default value
     * @param defaultValue is the default value
     */
    public InetAddressValidator(String defaultValue) {
        super(defaultValue);
    }

    @Override
    public boolean isValid(String value) {
        boolean valid = false;
        try {
            // Host names are resolved too, possibly via DNS, so resolvable names pass; null or
            // empty resolves to loopback and also passes.
            InetAddress.getByName(value);
            valid = true;
        } catch(UnknownHostException ex) {
            valid = false;
        }
        return valid;
    }
}
