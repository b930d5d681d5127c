package com.meldevo.datamodel;

/**
 * A data model exception for energy usage.
 */
public class EnergyUsageException extends DataModelException {
    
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
     * Create an Energy Usage Exception without any parameters.
     */
	public EnergyUsageException() {
        // This class shadows the parent's validation message field with its own, so the parent
        // copy always stays null here.
        super();
    }

    /**
     * Create an Energy Usage Exception with a nested exception.
     * @param inRootException the nested exception
     */
    public EnergyUsageException(Exception inRootException) {
        super(inRootException);
    }

    /**
     * Create an Energy Usage Exception with a message.
     * @param inMessage The message
     */
    public EnergyUsageException( String inMessage ) {
        super(inMessage);
    }

    /**
     *  Create an Energy Usage Exception with a message and a nested exception.
     * @param inMessage The message
     * @param inRootException The nested exception
     */
    public EnergyUsageException( String inMessage, Exception inRootException ) {
        super(inMessage,inRootException);
    }

    /**
     * Set the validation message for an Energy Usage Exception.
     * @param inValidationMessage The message to set
     */
    @Override
    public void setValidationMessage(String inValidationMessage) {
        // Writes only this class's field; the overriding getter reads the same field, so the
        // parent's copy is never consulted.
        theValidationMessage = inValidationMessage;
    }

    /**
     * @return the theValidationMessage
     */
    @Override
    public String getValidationMessage() {
        // Returns null until setValidationMessage has been called on this instance.
        return theValidationMessage;
    }

}
