package com.meldevo.components.MicrolinkSlave.Interfaces;

/**
 * Loading can fail with SecurityException or UnsatisfiedLinkError, and callers must handle them.
 */
public interface IProtocolResourceLoader extends com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader {
    
    /**
     * Load the protocol library
     * @param libPath -- the location where protocol stack class is
     * @throws SecurityException, UnsatisfiedLinkError
     */
    void loadProtocolLibrary(String libPath) throws SecurityException, UnsatisfiedLinkError;
}
