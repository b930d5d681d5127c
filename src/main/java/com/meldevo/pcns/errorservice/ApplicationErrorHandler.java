package com.meldevo.pcns.errorservice;

public interface ApplicationErrorHandler {

    /**
     * Message keys below are looked up in this bundle by formatMessage.
     */
    public static final String BUNDLE_NAME = "com.meldevo.pcns.configservice.i18n.configuration";
    public static final String SECTION_MISSING_KEY  = "section.missing";
    public static final String GLOBAL_ENTRIES_KEY  = "global.entries";
    public static final String SECTION_EXTRA_KEY  = "section.extra";
    public static final String KEY_MISSING_KEY = "key.missing";
    public static final String IP_MISSING_KEY = "ip.missing";
    public static final String KEY_DUPLICATE_KEY = "key.duplicate";
    public static final String KEY_DELETED = "key.deleted";
    public static final String INVALID_VALUE = "invalid.value";;
    public static final String INVALID_USING_OTHER = "invalid.usingother";;
    public static final String INI_MISSING = "ini.missing";
    /**
     * Unlike the other constants, this one is an event id, not a bundle key.
     */
    public static final String INI_MISSING_EVENT_ID="102";
    public static final String REGEX_FAILURE = "regex.failure";
    public static final String CONVERSION_FAILURE = "conversion.failure";
    public static final String BAD_COMMAND_PARAMS  = "bad.command.params";
    public static final String BAD_COMMAND_RESET  = "bad.command.reset";
    public static final String OUT_OF_BOUNDS  = "out.of.bounds";
    public static final String INI_REPLACED_BY_BACKUP  = "ini.replaced";


    /**
     * Add a cause to the list of pending error causes.
     * @param cause
     */
    public void put(String cause);

    /**
     * This method queues the ApplicationErrorEvent for processing by this.run()
     * @param event
     */
    public void put(ApplicationErrorEvent event);

    /**
     * Set the paused state.
     * @param paused
     */
    public void setPaused(boolean paused);

    /**
     * Determines whether this process is paused.
     * @return
     */
    public boolean isPaused();

    /**
     * clear the pending log
     */
    public void clearLog();

    /**
     * answers the question: is the pending log queue empty
     * @return
     */
    public boolean isLogEmpty();

    /**
     * waits until processing is not paused and a datasource has been set
     */
    public void waitOnReady();

    /**
     * Sets whether new entries can be added to the log.
     * @param suspend
     */
    public void suspend(boolean suspend);

    /**
     * Formats and adds the given string to the list of pending error causes.
     * @param key
     * @param parameters
     */
    public void put(String key, Object... parameters);

    /**
     * Looks up key in BUNDLE_NAME and fills in parameters; the result is HTML-escaped.
     */
    public String formatMessage(String key, Object... parameters);

    public void stop();

}
