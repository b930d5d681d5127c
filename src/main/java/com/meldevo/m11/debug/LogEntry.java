package com.meldevo.m11.debug;

import java.io.Serializable;
import java.util.Date;

/**
 * An entry in a session log file
 *
 */
public class LogEntry implements Serializable {
	
	/** The group (as a name into fGroups) */
	private String theGroup = null;
	
	/** The message */
	private String theMessage = null;
	
	/** The object model being viewed */
	private IDebugModel theModel = null;
	
	/** When the entry was logged */
	private Date theTime = null;
  /**
   * Creates an entry stamped with the current time.
   */
  public LogEntry(String group, String message, IDebugModel objectModel) {
    super();
    theGroup = group;
    theMessage = message;
    // The model may be null, and hasModel reports this. Serializing an entry needs a serializable
    // model when one is attached.
    theModel = objectModel;
    // The timestamp is fixed at construction.
    theTime = new Date();
  }
  /**
   * @return Returns the group.
   */
  public String getGroup() {
    return theGroup;
  }
  /**
   * @return Returns the message.
   */
  public String getMessage() {
    return theMessage;
  }
  /**
   * @return Returns the model.
   */
  public IDebugModel getModel() {
    return theModel;
  }
  /**
   * @return Returns the time.
   */
  public Date getTime() {
    // Returns the stored Date itself, so changes made by the caller alter this entry.
    return theTime;
  }
  /**
   * @return Returns true if a model is attached.
   */
  public boolean hasModel() {
    return theModel != null;
  }
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Returns only the message, which may be null.
    return theMessage;
  }
}
