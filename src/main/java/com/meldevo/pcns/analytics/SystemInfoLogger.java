/*
 * Writes the host's operating system, Java runtime, VM, specification, Java home, user country,
 * language and time zone to the log at info level when start() is called. The values come from
 * Apache Commons Lang SystemUtils, which reads system properties, so a property that cannot be
 * read is logged as null.
 */
package com.meldevo.pcns.analytics;

import com.meldevo.pcns.serviceaware.InitializationAdapter;

import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemInfoLogger extends InitializationAdapter {
    private static final Logger logger = LogManager.getLogger(SystemInfoLogger.class);
    /**
     * Overrides the InitializationAdapter start hook; it only logs and changes no state.
     */
    @Override
    public void start() {
        logger.info("OS Name: {}, Version: {}, Architecture: {}", SystemUtils.OS_NAME, SystemUtils.OS_VERSION, SystemUtils.OS_ARCH);
        logger.info("Java Vendor: {} ({})", SystemUtils.JAVA_VENDOR, SystemUtils.JAVA_VENDOR_URL);
        logger.info("Java Runtime Name: {}, Version: {}", SystemUtils.JAVA_RUNTIME_NAME, SystemUtils.JAVA_RUNTIME_VERSION);
        logger.info("Java VM Vendor: {}, Name: {}, Version: {}, Info: {}", SystemUtils.JAVA_VM_VENDOR, SystemUtils.JAVA_VM_NAME, SystemUtils.JAVA_VM_VERSION, SystemUtils.JAVA_VM_INFO);
        logger.info("Java Specification Vendor: {}, Name: {}, Version: {}", SystemUtils.JAVA_VM_SPECIFICATION_VENDOR, SystemUtils.JAVA_VM_SPECIFICATION_NAME, SystemUtils.JAVA_VM_SPECIFICATION_VERSION);
        logger.info("Java Home: {}", SystemUtils.JAVA_HOME);
        logger.info("User Country: {}, Language: {}, Time Zone: {}", SystemUtils.USER_COUNTRY, SystemUtils.USER_LANGUAGE, SystemUtils.USER_TIMEZONE);
    }
}
