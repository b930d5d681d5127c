/*
 * Marker type with no methods, stored and fetched per object id by the data cache formatter
 * accessors.
 */
package com.meldevo.components.MicrolinkSlave.Interfaces;

public interface IFormatter {
}
