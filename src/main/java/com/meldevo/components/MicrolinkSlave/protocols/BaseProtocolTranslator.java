package com.meldevo.components.MicrolinkSlave.protocols;

import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolTranslatorClient;

/**
 * This is the base class for ProtocolTranslators.
 * 
 * 
 */
public abstract class BaseProtocolTranslator {

    /**
     * This is the name of THIS class (trimmed off with Fully Qualified name)
     */
    protected String theClassName = this.getClass().getName();

    /**
     * This is the client that is responsible for instantiating/managing this object
     */
    protected IProtocolTranslatorClient theClient = null;

    /**
     * Whether or not this specific protocol is supported. This is specific to the protocol itself.
     */
    protected boolean theIsProtocolSupportedFlag = false;

    /**
     * Lock object that needs to be obtained on all storage methods
     */
    protected Object theMutex = null;

    /**
     * The key name that is associated with the communication parameters sub-key name associated with this protocol. This
     * needs to be correct to allow the translator to put/get data into communication parameter key.
     */
    protected String theProtocolSubKeyName = null;

    /**
     * Constructor for this protocol translator. This shall set up the translator for use by a specific protocol, and
     * attempt to identify the device that is connected to the associated UPS.
     * 
     * @param aClient The IProtocolTranslatorClient who is controlling the use of this protocol.
     * @param aCommunicationMutex the lock instance that should be used when storing information
     * @param anIsProtocolSupportedFlag Inidicates if this particular protocol is supported or not
     */
    protected BaseProtocolTranslator(IProtocolTranslatorClient aClient, Object aCommunicationMutex,
            boolean anIsProtocolSupportedFlag) {
        // Set up our name string
        int indexOfName = theClassName.lastIndexOf(".");
        // A class in the default package has no dot, so the full name is kept as is.
        if (indexOfName >= 0) {
            theClassName = theClassName.substring(indexOfName + 1);
        }

        // The client and mutex are stored without a null check; subclasses that lock on the mutex
        // need a non-null value.
        theClient = aClient;
        theMutex = aCommunicationMutex;
        // Set from the constructor argument, so each translator reports its own support.
        theIsProtocolSupportedFlag = anIsProtocolSupportedFlag;

        // By default, no communication parameter is named for this protocol. This may be the same name as the protocol
        // itself, or it may be custom for this protocol. This will be the key associated with storage of the comm
        // parameters.
        theProtocolSubKeyName = null;

    }

    /**
     * Default Accessor for retrieving the communication parameters supported by this class.
     * 
     * This will return a an empty String array since it is defaulted. If the protocol needs to be helped by the
     * protocol translator, it should override this method to specify those custom parameter fields.
     * 
     * @return String[] The ordered list of comm parameters needed by this protocol
     */
    public String[] getCommParameterList() {
        // Returns a new empty array on each call, so callers can change it without affecting later
        // calls.
        return new String[0];
    }

}
