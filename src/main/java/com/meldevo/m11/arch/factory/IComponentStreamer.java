/*
 * Declares a source of component data as an InputStream together with a preferred name.
 */
package com.meldevo.m11.arch.factory;

import java.io.InputStream;

public interface IComponentStreamer {
    
    public InputStream getInputStream();
    
    public String getPreferredName();
}
