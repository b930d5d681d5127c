package com.meldevo.util.errorservice;

/**
 * Interface constants are implicitly public static final, so implementers and callers read these
 * limits without an instance.
 */
public interface ApplicationErrorHandler {

	//Keys used by any entity using the Errorhandler
	final String BUNDLE_NAME = "com.meldevo.m11.components.MicroLinkPowerSource.Resources.MicroLinkPowerSourceResources";
	
	//The INI File section does not exist
	final String SECTION_MISSING_KEY = "section.missing";
	//The INI File item does not exist
	final String GLOBAL_ENTRIES_KEY = "global.entries";
	//Section not required for call - ignoring
	final String SECTION_EXTRA_KEY = "section.extra";
	//Key missing
	final String KEY_MISSING_KEY = "key.missing";
	//IP missing
	final String IP_MISSING_KEY = "ip.missing";
	//Invalid entry group
	final String INVALID_ENTRY_GROUP = "invalid.entry.group";
	//Duplicate Key
	final String KEY_DUPLICATE_KEY = "key.duplicate";
	//Key Deleted 
	final String KEY_DELETED = "key.deleted";
	//Invalid Value
	final String INVALID_VALUE = "invalid.value";
	//Invalid linked to another variable
	final String INVALID_USING_OTHER = "invalid.usingother";
	//INI File Missing
	final String INI_MISSING = "ini.missing";
	//Regex Failure
	final String REGEX_FAILURE = "regex.failure";
	//Conversion Failure
	final String CONVERSION_FAILURE = "conversion.failure";
	//Bad command parameters
	final String BAD_COMMAND_PARAMS = "bad.command.params";
	//Invalid Reset due to memory
	final String BAD_COMMAND_RESET = "bad.command.reset";
	
	//Validation limits for configuration values
	final int MIN_SCHEDULE_DURATION = 0;
	/**
	 * Schedule duration limits, inclusive at both ends when compared; values outside 0..21594 are
	 * meant to be rejected.
	 */
	final int MAX_SCHEDULE_DURATION = 21594;
	final int MIN_SCHEDULE_FREQUENCY = 0;
	/**
	 * Schedule frequency accepts only the three values 0, 1 and 2.
	 */
	final int MAX_SCHEDULE_FREQUENCY = 2;
	/**
	 * Trap delay, repeat interval and repeat count each share the same 0..100 range.
	 */
	final int MIN_TRAP_DELAY = 0;
	final int MAX_TRAP_DELAY = 100;
	final int MIN_TRAP_REPEAT_INTERVAL = 0;
	final int MAX_TRAP_REPEAT_INTERVAL = 100;
	final int MIN_TRAP_REPEAT_TIMES = 0;
	final int MAX_TRAP_REPEAT_TIMES = 100;
	/**
	 * Port limits accept 80 through 44444, so ports below 80 are outside the range.
	 */
	final int MIN_PORT_VALUE = 80;
	final int MAX_PORT_VALUE = 44444;
	
	/**
	 * The lower bounds here are not zero: at least 3 lost-comms retries and an SMTP timeout of at
	 * least 20.
	 */
	final int MIN_LOST_COMMS_RETRIES = 3;
	final int MAX_LOST_COMMS_RETRIES = 200;
	final int MIN_SMTP_TIMEOUT = 20;
	final int MAX_SMTP_TIMEOUT = 300;
	
	//Pause/Resume a thread
	void setPaused(boolean bPaused);
	//is the thread is paused 
	boolean isPaused();
	//Clear the errors
	void clearLog();
	//Are there any error messages to be sent
	boolean isLogEmpty();
	//Wait until ready
	void waitOnReady();
	
	//Suspend logging i.e. the logs are set to IDLE
	void suspend(boolean bSuspend);
	
	//Put a new log
	void put(String key,String lowername,Object[] params);

	//Format a message for the given key
	String formatMessage(String key,Object[] params);

	//Stop the thread
	void stop();
	
}
