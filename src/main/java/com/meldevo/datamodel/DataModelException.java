package com.meldevo.datamodel;

/**
 * A catch-all exception that is inherited for the unique data model exceptions, 
 * but still remains separate from implementation exceptions such as those for opening a data source.
 */
public class DataModelException extends Exception {
    
    //******************************************************************************
    //
    // Private Members
    //
    //******************************************************************************
    /** Serial identifier */
	private static final long serialVersionUID = 476691289392455851L;
	
	/** this exception's validation message */
	private String theValidationMessage = null;
	

    //******************************************************************************
    //
    // Public Methods
    //
    //******************************************************************************
    /**
     * Create a Data Model Exception without any parameters.
     */
	public DataModelException() {
        // The validation message stays null until setValidationMessage is called, whichever
        // constructor is used.
        super();
    }

    /**
     * Create a Data Model Exception with a nested exception.
     * @param inRootException the nested exception
     */
    public DataModelException(Exception inRootException) {
        // The root exception becomes the cause, so the message defaults to its toString.
        super(inRootException);
    }

    /**
     * Create a Data Model Exception with a message.
     * @param inMessage The message
     */
    public DataModelException( String inMessage ) {
        super(inMessage);
    }

    /**
     *  Create a Data Model Exception with a message and a nested exception.
     * @param inMessage The message
     * @param inRootException The nested exception
     */
    public DataModelException( String inMessage, Exception inRootException ) {
        // Both the message and the cause are kept; the validation message is separate and not
        // derived from either.
        super(inMessage,inRootException);
    }

    /**
     * Set the validation message for a Data Model Exception.
     * @param inValidationMessage The message to set
     */
    public void setValidationMessage(String inValidationMessage) {
        // Overwrites any earlier value; passing null clears it.
        theValidationMessage = inValidationMessage;
    }

    /**
     * @return the theValidationMessage
     */
    public String getValidationMessage() {
        return theValidationMessage;
    }

}
