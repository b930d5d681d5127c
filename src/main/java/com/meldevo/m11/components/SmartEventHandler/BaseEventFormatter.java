package com.meldevo.m11.components.SmartEventHandler;

/**
 * Base class for implementation of specific event object formatters.
 *
 */
public class BaseEventFormatter extends BaseFormatter {

    /**
     * Bundle searched for every event formatter's lookups; keys in it are prefixed by the resource
     * root set before each lookup.
     */
    private static final String kResourceBundle = "com.meldevo.m11.components.SmartEventHandler.Resources.SmartEvents";

    /**
     * Constructor.
     */
    public BaseEventFormatter() {
        // Set the resource bundle name.
        this.setResourceBundle(kResourceBundle);
    }
}
