package com.meldevo.m11.components.webserver.util.virtualization.vmware;

/**
 * Enumeration to describe all supported types of ESXi hosts
 * 
 */
public enum VMWareESXiHostType {
    /**
     * Inserting a constant before existing ones shifts their ordinal() values, so append new types
     * last.
     */
    STANDARD,
    VSAN,
    VSAN_WITNESS;
}
