/*
 * Runs a basic validation pass over the main INI configuration, reporting each problem through the
 * ApplicationErrorHandler and repairing some SNMP values in place. run fetches the configuration
 * manager and error handler from the ConfigurationService singleton, then checks the section
 * names, the ScheduledShutdown section and the SNMP section. The check methods share the
 * errorCount field, which run resets at the start of each pass. If more than five errors are
 * counted, run copies pcssconfig.ini to a timestamped .faulty file.
 */
package com.meldevo.util.configservice.validation;

import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.util.errorservice.ApplicationErrorHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.configuration2.ex.ConversionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigurationValidationTask implements Runnable
{
    private static final Logger logger = LogManager.getLogger( ConfigurationValidationTask.class);

    /**
     * Both lists are static, so every instance and every run share them; checkSections treats a
     * section as known if either list contains it.
     */
    public static List<String> requiredSectionList = new ArrayList<>();
    public static List<String> optionalSectionList = new ArrayList<>();

    public static final Integer DEFAULT_HTTPS_PORT = 443;
    public static final Integer DEFAULT_HTTP_PORT = 80;
    public static final Integer DEFAULT_SNMP_PORT = 161;

    /**
     * Highest profile number the SNMP profile loops check; the SNMPv3 protocol loops start at 1,
     * while the access-type loops start at 0.
     */
    private static final int kMaxUsers = 5;

    /**
     * Adds the optional names to the shared static list on each construction, so the list can hold
     * repeats; contains checks give the same answer either way.
     */
    public ConfigurationValidationTask() {
        logger.debug( "create");
        optionalSectionList.add( "Credentials");
        optionalSectionList.add( "ScheduledShutdown");
        optionalSectionList.add( "Errors");
        optionalSectionList.add( "LostComms");
        optionalSectionList.add( "General");
        optionalSectionList.add( "SNMP");
        optionalSectionList.add( "SMTP");
        optionalSectionList.add("CustomerExperienceImprovement");
    }

    /**
     * Incremented by each check method and read by run to decide whether to copy the faulty file.
     */
    private int errorCount = 0;
    public void run()
    {
        logger.info("Running basic ini file validation.");

        // Reset on every run so that errors from an earlier pass do not count towards this pass's
        // threshold.
        errorCount = 0;

        ConfigurationManager configurationManager = ConfigurationService.getInstance().getConfigurationManager();
        ApplicationErrorHandler applicationErrorHandler = ConfigurationService.getInstance().getApplicationErrorHandler();

        // Locks on this task object, so two concurrent runs of the same instance do not interleave
        // their updates to errorCount.
        synchronized (this) {
            logger.debug("Running Configuration Validation task.");

            checkSections( configurationManager, applicationErrorHandler);


            if ( configurationManager.containsSection( "ScheduledShutdown"))
            {
                checkScheduledShutdownSection(configurationManager, applicationErrorHandler);
            }


            if ( configurationManager.containsSection( "SNMP"))
            {
                // A read failure inside checkSNMPSection abandons the rest of the SNMP checks and
                // counts as one error, whatever was already checked.
                try {
                    checkSNMPSection(configurationManager, applicationErrorHandler);
                } catch ( NoSuchElementException e) {
                    errorCount++;
                    logger.error( "SNMP section validation stopped", e);
                } catch (ConversionException e) {
                    errorCount++;
                    logger.error( "SNMP section validation stopped", e);
                }
            }

            // Many errors: keep a copy of the faulty configuration file
            if( errorCount > 5) {
                logger.error( "Lots of config errors, making a backup of the config file");
                // Uses the fixed name pcssconfig.ini in the working directory, regardless of the
                // iniFile system property that ConfigurationService reads.
                File pcssConfigFile = new File( "pcssconfig.ini");
                try {
                    logger.error( " full path:" + pcssConfigFile.getCanonicalPath());
                } catch (IOException e) {
                }
                logger.error( " Exists:" + pcssConfigFile.exists());
                logger.error( " Readable:" + pcssConfigFile.canRead());
                logger.error( " Writeable:" + pcssConfigFile.canWrite());
                Date now = new Date();

                // The suffix is the current time in epoch milliseconds, so successive faulty
                // copies get distinct names.
                File backupFile = new File( "pcssconfig.ini" + "." + now.getTime() + ".faulty");
                try
                {
                    // Without copy options, Files.copy fails if the target already exists; that
                    // failure and any other I/O error are only logged.
                    Files.copy(pcssConfigFile.toPath(), backupFile.toPath());
                }
                catch( IOException e)
                {
                    logger.error( "unable to make a backup", e);
                }
            }
        }
        logger.debug("Running Configuration Validation task done");
    }

    private void checkSNMPSection( ConfigurationManager configurationManager, ApplicationErrorHandler applicationErrorHandler)
            throws NoSuchElementException, ConversionException {
        Set<String> snmpKeys = configurationManager.getSectionKeys( "SNMP");

        List<String> required = new ArrayList<>();
        required.add( "SNMP_DiscoveryPort");
        required.add( "SNMPv1_Enabled");

        for( String keyName : required)
        {
            if( !configurationManager.containsKey( "SNMP", keyName))
            {
                errorCount++;
                applicationErrorHandler.put( "SNMP", "key.missing",
                        new Object[]{"SNMP", keyName});
            }
            else
            {
                // keyCount above 1 means the key appears more than once in the section; one error
                // is counted per duplicated key.
                if ( configurationManager.keyCount( "SNMP", keyName) > 1)
                {
                    errorCount++;
                    applicationErrorHandler.put( "SNMP", "key.duplicate",
                            new Object[]{"SNMP", keyName});
                }
            }
            snmpKeys.remove( keyName);
        }

        required.clear();

        if ( configurationManager.containsKey( "SNMP", "SNMP_DiscoveryPort"))
        {
            IntRangeSetValidator intValidator = new IntRangeSetValidator( DEFAULT_SNMP_PORT);
            intValidator.add( 80, 44444);
            intValidator.setNullsAllowed(false);

            // The value returned through the validator, which is given 161 and the bounds 80 to
            // 44444 and does not allow nulls, is written back, so the file holds what validation
            // returned.
            int value = configurationManager.getInt( "SNMP", "SNMP_DiscoveryPort", intValidator);
            configurationManager.setProperty( "SNMP", "SNMP_DiscoveryPort", value);
        }
        if ( configurationManager.containsKey( "SNMP", "SNMPv1_Enabled"))
        {
            // The returned value is discarded; the call matters only when reading fails, and the
            // resulting exception ends SNMP validation in run.
            configurationManager.getBoolean("SNMP", "SNMPv1_Enabled");

            if (boolean.class != boolean.class)
            {
                configurationManager.setProperty("SNMP", "SNMPv1_Enabled", true);
            }
        }
        if ( configurationManager.containsKey( "SNMP", "SNMPv3_Enabled"))
        {
            configurationManager.getBoolean("SNMP", "SNMPv3_Enabled");

            if (boolean.class != boolean.class)
            {
                configurationManager.setProperty("SNMP", "SNMPv3_Enabled", true);
            }
        }

        // Any key with one of these prefixes starts a scan of all profile numbers for that prefix.
        // A later matching key rescans them, but invalid values were already replaced, so each bad
        // value is counted once. Profile numbers above kMaxUsers start a scan but are never
        // checked themselves.
        for( String keyName : configurationManager.getSectionKeys( "SNMP"))
        {
            if( keyName.startsWith( "SNMPv3_AUTH_PROTOCOL_Profile_"))
            {
                String param;

                for( int user = 1; user <= kMaxUsers; user++)
                {
                    if ( configurationManager.containsKey("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_" + user))
                    {
                        param = configurationManager.getString("SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_" + user );

                        // The comparison ignores case, and a valid value is written back
                        // unchanged, keeping its original case. Any other value is replaced with
                        // MD5 and reported as invalid.usingother.
                        if (  param.equalsIgnoreCase( "MD5") ||
                             param.equalsIgnoreCase( "SHA1") ||
                             param.equalsIgnoreCase( "SHA256") ||
                             param.equalsIgnoreCase( "SHA512") ||
                             param.equalsIgnoreCase( "NONE")
                        )
                        {
                            configurationManager.setProperty( "SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_" + user, param);
                        }
                        else
                        {
                            errorCount++;
                            configurationManager.setProperty( "SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_" + user, "MD5");
                            applicationErrorHandler.put( "SNMP", "invalid.usingother",
                                    new Object[] {"SNMP", "SNMPv3_AUTH_PROTOCOL_Profile_" + user, "MD5"});
                        }
                    }
                }
            }

            if( keyName.startsWith( "SNMPv3_PRIV_PROTOCOL_Profile_"))
            {
                String param;

                for( int user = 1; user <= kMaxUsers; user++)
                {
                    if ( configurationManager.containsKey("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_" + user))
                    {
                        param = configurationManager.getString("SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_" + user);

                        // The accepted cipher names are compared without regard to case; any other
                        // value becomes AES128 and is reported.
                        if ( param.equalsIgnoreCase( "AES128") ||
                             param.equalsIgnoreCase( "AES192") ||
                             param.equalsIgnoreCase( "AES192EX") ||
                             param.equalsIgnoreCase( "AES256") ||
                             param.equalsIgnoreCase( "AES256EX") ||
                             param.equalsIgnoreCase( "DES") ||
                             param.equalsIgnoreCase( "NONE")
                        )
                        {
                            configurationManager.setProperty( "SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_" + user, param);
                        }
                        else
                        {
                            errorCount++;
                            configurationManager.setProperty( "SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_" + user, "AES128");
                            applicationErrorHandler.put( "SNMP", "invalid.usingother",
                                    new Object[] {"SNMP", "SNMPv3_PRIV_PROTOCOL_Profile_" + user, "AES128"});
                        }
                    }
                }
            }

            if( keyName.startsWith( "SNMPv1_AccessType_Profile_"))
            {
                String param;

                // Checks profiles 0 to 5; an unknown access type falls back to READONLY.
                for( int user = 0; user <= kMaxUsers; user++)
                {
                    if ( configurationManager.containsKey("SNMP", "SNMPv1_AccessType_Profile_" + user))
                    {
                        param = configurationManager.getString("SNMP", "SNMPv1_AccessType_Profile_" + user);

                        if ( param.equalsIgnoreCase( "READONLY") ||
                            param.equalsIgnoreCase( "READWRITE") ||
                            param.equalsIgnoreCase( "DISABLED")
                        )
                        {
                            configurationManager.setProperty( "SNMP", "SNMPv1_AccessType_Profile_" + user, param);
                        }
                        else
                        {
                            errorCount++;
                            configurationManager.setProperty( "SNMP", "SNMPv1_AccessType_Profile_" + user, "READONLY");
                            applicationErrorHandler.put( "SNMP", "invalid.usingother",
                                    new Object[] {"SNMP", "SNMPv1_AccessType_Profile_" + user, "READONLY"});
                        }
                    }
                }
            }

            if( keyName.startsWith( "SNMPv3_ACCESS_TYPE_Profile_"))
            {
                String param;

                // Applies the same three access values and the READONLY fallback as the SNMPv1
                // loop above, over the same profile range.
                for( int user = 0; user <= kMaxUsers; user++)
                {
                    if ( configurationManager.containsKey("SNMP", "SNMPv3_ACCESS_TYPE_Profile_" + user))
                    {
                        param = configurationManager.getString("SNMP", "SNMPv3_ACCESS_TYPE_Profile_" + user);

                        if ( param.equalsIgnoreCase( "READONLY") ||
                            param.equalsIgnoreCase( "READWRITE") ||
                            param.equalsIgnoreCase( "DISABLED")
                        )
                        {
                            configurationManager.setProperty( "SNMP", "SNMPv3_ACCESS_TYPE_Profile_" + user, param);
                        }
                        else
                        {
                            errorCount++;
                            configurationManager.setProperty( "SNMP", "SNMPv3_ACCESS_TYPE_Profile_" + user, "READONLY");
                            applicationErrorHandler.put( "SNMP", "invalid.usingother",
                                    new Object[] {"SNMP", "SNMPv3_ACCESS_TYPE_Profile_" + user, "READONLY"});
                        }
                    }
                }
            }
        }
    }

    private void checkSections( ConfigurationManager configurationManager, ApplicationErrorHandler applicationErrorHandler) {
        Set<String> sectionSet = configurationManager.getSections();

        // Each required section absent from the configuration counts one error, reported under
        // General as section.missing.
        for (String requiredSection : requiredSectionList) {
            if (!sectionSet.contains(requiredSection)) {
                errorCount++;
                applicationErrorHandler.put("General", "section.missing", new Object[]{requiredSection});
            }
        }

        Iterator<String> i = sectionSet.iterator();
        while( i.hasNext())
        {
            String name = i.next();
            // A null section name stands for keys that sit outside any named section; it is
            // reported as global.entries.
            if ( name == null)
            {
                errorCount++;
                applicationErrorHandler.put( "General", "global.entries", new Object[]{});
            }
            else
            {
                // Section names are matched exactly, so a differently cased name such as snmp is
                // reported as section.extra.
                if (!requiredSectionList.contains(name)) {
                    if (!optionalSectionList.contains(name)) {
                            errorCount++;
                            applicationErrorHandler.put("General", "section.extra", new Object[]{name});
                    }

                }
            }
        }
    }

    private void checkScheduledShutdownSection( ConfigurationManager configurationManager, ApplicationErrorHandler applicationErrorHandler)
    {
        List<String> keyNamePatternList = new ArrayList<>();
        keyNamePatternList.add( "schedule_Name_");
        keyNamePatternList.add( "schedule_Start_");
        keyNamePatternList.add( "schedule_Duration_Minutes_");
        keyNamePatternList.add( "schedule_Frequency_");
        keyNamePatternList.add( "schedule_Outlet_Groups_");

        Set<String> schedSectionKeys = configurationManager.getSectionKeys( "ScheduledShutdown");

        // Collects the numeric suffixes in use, such as 3 from schedule_Start_3, so that every
        // expected key for each schedule number can be derived.
        Set<Integer> sectionIndexList = new HashSet<>();
        for (String key : schedSectionKeys) {
            try {
                int locationUnderscore = key.lastIndexOf('_');
                int indexEnd = key.length();
                Integer sectionIndex = Integer.valueOf(key.substring(locationUnderscore + 1, indexEnd));
                sectionIndexList.add(sectionIndex);
            } catch (java.lang.NumberFormatException e) {
                // Keys whose text after the last underscore is not an integer add no index; they
                // stay in schedSectionKeys and are reported as unrecognised below.
                logger.debug("Invalid key end, will be processed: " + e);
            }
        }

        for (int indexValue : sectionIndexList) {
            for (String pattern : keyNamePatternList) {
                // Builds each expected name for the index, e.g. index 2 gives schedule_Name_2
                // through schedule_Outlet_Groups_2.
                String keyName = pattern + indexValue;

                if (configurationManager.keyCount("ScheduledShutdown", keyName) > 1) {
                    errorCount++;
                    applicationErrorHandler.put("ScheduledShutdown", "key.duplicate", new Object[]{"ScheduledShutdown", keyName});

                }

                // Removing every expected name leaves only unrecognised keys in the set. A key
                // like schedule_Foo_2 still yields index 2, but no pattern produces it, so it
                // remains.
                schedSectionKeys.remove(keyName);
            }
        }

        if (!schedSectionKeys.isEmpty())
        {

            // Each leftover key counts one error and is reported under the key.deleted message.
            for ( String k : schedSectionKeys)
            {
                errorCount++;
                applicationErrorHandler.put("ScheduledShutdown", "key.deleted", new Object[]{"ScheduledShutdown", k});
            }
        }
    }
}
