package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

/**
 * Loads the protocol's native library. Both failure modes are declared, so callers can catch a
 * denied load separately from a library that cannot be found or linked, and so keep running
 * without the protocol.
 */
public interface IProtocolResourceLoader
{
    /**
     * Load protocol native library
     *
     * @param libraryName Name of the library to load
     *
     * @throws SecurityException Loading the library is not allowed
     * @throws UnsatisfiedLinkError Library could not be loaded
     */
    void loadProtocolLibrary(String libraryName)
            throws SecurityException, UnsatisfiedLinkError;

}
