/*
 * Supplies SNMP4J with Log4j-backed adapters, one cached per class, falling back to a single root
 * adapter when a name does not resolve to a loadable class.
 */
package com.meldevo.pcns.snmp.utils;

import java.util.HashMap;
import java.util.Iterator;

import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;

public class ApcSNMP4jLogFactory extends LogFactory {

	private static ApcSNMP4jLogAdapter rootlogger = new ApcSNMP4jLogAdapter(ApcSNMP4jLogFactory.class);
	/**
	 * Cache read and filled by createLogger(Class); loggers() iterates its values.
	 */
	HashMap<Class, ApcSNMP4jLogAdapter>loggers = new HashMap<Class, ApcSNMP4jLogAdapter>();

	@Override
	public LogAdapter getRootLogger() {
		return rootlogger;
	}

	@Override
	protected LogAdapter createLogger(Class c) {
		ApcSNMP4jLogAdapter x;
		x = loggers.get(c);
		if (x == null) {
			x = new ApcSNMP4jLogAdapter(c);
			loggers.put(c, x);
		}
		return x;
	}
	@Override
    protected LogAdapter createLogger(String name) {
        // fall back to the root logger when the class cannot be found
        try {
            // A name that loads as a class reuses that class's cached adapter.
            return createLogger(Class.forName(name));
        } catch (ClassNotFoundException cnfe) {
            // Ignore
        }
        return rootlogger;
    }
	@Override
	public Iterator loggers() {
		return loggers.values().iterator();
	}
   

}
