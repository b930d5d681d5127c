package com.meldevo.datamodel;

import com.meldevo.m11.ds.services.picard.ICategoryDescriptor;

/**
 * Holds one event and which of its four actions (log, email, command file, shutdown) are allowed
 * and enabled.
 */
public class EventAction {
	
    //******************************************************************************
    //
    // Private Members
    //
    //******************************************************************************
	/** The event OID dotted representation, unique identifier for an event. */
	private String eventOid;
	
	/** The event name. */
	private String eventName;
	
	/** The event description. */
	private String eventDescription;
	
	/** The event category. */
	private String eventCategory;
	
	/** The event OID dash-separated representation. */
	private String eventOidDashed;
	
	/** Is logging an action allowed? */
	private boolean loggingAllowed;
	
	/** Is emailing a notification allowed? */
	private boolean emailAllowed;
	
	/** Is running a command file allowed? */
	private boolean cmdFileAllowed;
	
	/** Is beginning a shutdown allowed? */
	private boolean shutdownAllowed;
	
	/** Is the logging action enabled? */
	private boolean loggingEnabled;
	
	/** Is the emailing action enabled? */
	private boolean emailEnabled;
	
	/** Is the running a command file action enabled? */
	private boolean cmdFileEnabled;
	
	/** Is the beginning a shutdown action enabled? */
	private boolean shutdownEnabled;
	
	/** The name of the command file to run on an event. */
	private String cmdFileName;
	
	/** The position of the command file in the list of command files */
	private String cmdFileListPosition;
	
	/** The duration of the command file. */
	private int cmdFileDuration;
	
	/** The duration minutes of the command file. */
	private int cmdFileDurationMin;
	
	/** The duration seconds of the command file. */
	private int cmdFileDurationSec;
	
	/** The category descriptor of the event. */
	private ICategoryDescriptor eventCategoryDescriptor;
	
	//******************************************************************************
    //
    // Public Methods
    //
    //******************************************************************************
	public String getEventOid() {
		return eventOid;
	}

	/**
	 * Also refreshes the dashed form, so the two stay in step; a null OID throws here before the
	 * dashed form changes.
	 */
	public void setEventOid(String eventOid) {
		this.eventOid = eventOid;
		setEventOidDashed(eventOid);
	}
	
	public String getEventOidDashed() {
		return eventOidDashed;
	}

	/**
	 * Takes the dotted OID, not a dashed one, and derives the stored value: "1.3.6" becomes
	 * "1-3-6".
	 */
	public void setEventOidDashed(String eventOid) {
		// Throws NullPointerException on a null argument.
		eventOidDashed = eventOid.replace('.', '-');
	}

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public String getEventDescription() {
		return eventDescription;
	}

	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	public String getEventCategory() {
		return eventCategory;
	}

	public void setEventCategory(String eventCategory) {
		this.eventCategory = eventCategory;
	}

	public boolean isLoggingAllowed() {
		return loggingAllowed;
	}

	/**
	 * Whether an action is allowed is kept apart from whether it is enabled; nothing here stops
	 * enabling an action that is not allowed.
	 */
	public void setLoggingAllowed(boolean loggingAllowed) {
		this.loggingAllowed = loggingAllowed;
	}

	public boolean isEmailAllowed() {
		return emailAllowed;
	}

	public void setEmailAllowed(boolean emailAllowed) {
		this.emailAllowed = emailAllowed;
	}

	/**
	 * @return the cmdFileAllowed
	 */
	public boolean isCmdFileAllowed() {
		return cmdFileAllowed;
	}

	/**
	 * @param cmdFileAllowed the cmdFileAllowed to set
	 */
	public void setCmdFileAllowed(boolean cmdFileAllowed) {
		this.cmdFileAllowed = cmdFileAllowed;
	}

	/**
	 * @return the shutdownAllowed
	 */
	public boolean isShutdownAllowed() {
		return shutdownAllowed;
	}

	/**
	 * @param shutdownAllowed the shutdownAllowed to set
	 */
	public void setShutdownAllowed(boolean shutdownAllowed) {
		this.shutdownAllowed = shutdownAllowed;
	}

	public boolean isLoggingEnabled() {
		return loggingEnabled;
	}

	public void setLoggingEnabled(boolean loggingEnabled) {
		this.loggingEnabled = loggingEnabled;
	}

	public boolean isEmailEnabled() {
		return emailEnabled;
	}

	public void setEmailEnabled(boolean emailEnabled) {
		this.emailEnabled = emailEnabled;
	}

	/**
	 * @return the cmdFileEnabled
	 */
	public boolean isCmdFileEnabled() {
		return cmdFileEnabled;
	}

	/**
	 * @param cmdFileEnabled the cmdFileEnabled to set
	 */
	public void setCmdFileEnabled(boolean cmdFileEnabled) {
		this.cmdFileEnabled = cmdFileEnabled;
	}

	/**
	 * @return the shutdownEnabled
	 */
	public boolean isShutdownEnabled() {
		return shutdownEnabled;
	}

	/**
	 * @param shutdownEnabled the shutdownEnabled to set
	 */
	public void setShutdownEnabled(boolean shutdownEnabled) {
		this.shutdownEnabled = shutdownEnabled;
	}

	public String getCmdFileName() {
		return cmdFileName;
	}

	public void setCmdFileName(String cmdFileName) {
		this.cmdFileName = cmdFileName;
	}

	public String getCmdFileListPosition() {
		return cmdFileListPosition;
	}

	/**
	 * Kept as a string, not an index number.
	 */
	public void setCmdFileListPosition(String cmdFileListPosition) {
		this.cmdFileListPosition = cmdFileListPosition;
	}

	public int getCmdFileDuration() {
		return cmdFileDuration;
	}
	
	/**
	 * Total duration is stored apart from its minute and second parts, and none is recomputed from
	 * the others.
	 */
	public void setCmdFileDuration(int cmdFileDuration) {
		this.cmdFileDuration = cmdFileDuration;
	}

	public int getCmdFileDurationMin() {
		return cmdFileDurationMin;
	}

	public void setCmdFileDurationMin(int cmdFileDurationMin) {
		this.cmdFileDurationMin = cmdFileDurationMin;
	}

	public int getCmdFileDurationSec() {
		return cmdFileDurationSec;
	}

	public void setCmdFileDurationSec(int cmdFileDurationSec) {
		this.cmdFileDurationSec = cmdFileDurationSec;
	}

	/**
	 * @return the eventCategoryDescriptor
	 */
	public ICategoryDescriptor getEventCategoryDescriptor() {
		return eventCategoryDescriptor;
	}

	/**
	 * @param eventCategoryDescriptor the eventCategoryDescriptor to set
	 */
	public void setEventCategoryDescriptor(ICategoryDescriptor eventCategoryDescriptor) {
		this.eventCategoryDescriptor = eventCategoryDescriptor;
	}

	/**
	 * Delegate the status checks to the category descriptor.
	 * @return true if the event category is critical
	 */
	public boolean isCritical() {
		// Throws NullPointerException until setEventCategoryDescriptor has been given a
		// descriptor.
		return eventCategoryDescriptor.isCritical();
	}

	/**
	 * Same delegation as isCritical; requires a descriptor to have been set.
	 */
	public boolean isWarning() {
		return eventCategoryDescriptor.isWarning();
	}

	/**
	 * Same delegation as isCritical; requires a descriptor to have been set.
	 */
	public boolean isInformational() {
		return eventCategoryDescriptor.isInformational();
	}
	
}
