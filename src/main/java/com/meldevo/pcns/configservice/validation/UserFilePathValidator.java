package com.meldevo.pcns.configservice.validation;

import com.meldevo.pcns.util.FileUtils;

import java.io.File;
import java.text.Normalizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class contains the logic that validates that user supplied file path
 * commands are located in the safe directory.
 */
public class UserFilePathValidator extends AbstractConfigurationEntryValidator<String> {

    /** The class logger. */
    private static final Logger logger = LogManager.getLogger(UserFilePathValidator.class);

    private String applicationDir;
    private String safeDir = "user_files";
    private String safeDirWildcard;
    private FileUtils fileUtils;

    public UserFilePathValidator() {
        super(null);
        String userDir = System.getProperty("user.dir") + File.separator;
        applicationDir = FilenameUtils.normalize(userDir + ".." + File.separator + safeDir);
        safeDirWildcard = applicationDir + File.separator + "*";
        logger.trace("UserFilePathValidator() - Application Directory: {}, File Selector: {}", applicationDir,
                safeDirWildcard);
        fileUtils = new FileUtils();
    }

    /**
     * {@inheritDoc}
     * <p>
     * Validates that the file path exists
     */
    @Override
    public boolean isValid(String runCommand) {
        return isValid(runCommand, false);
    }

    /**
     * Validates that the file path exists, and is readable/executable
     * 
     * @param exeCmd     The file path to the application need to be executed
     *
     * @param executable Boolean used to indicate that the program must be execuatble
     */
    public boolean isValid(String exeCmd, boolean executable) {

        if (StringUtils.isBlank(exeCmd)) {
            logger.debug("isValid() - File path is blank");
            return false;
        }

        // Normalize the Unicode form of the string
        String unicodeExeCmd = Normalizer.normalize(exeCmd.trim(), Normalizer.Form.NFKC);

        // This command fixes up any issues with path traversal by removing (but) not
        // blocking the input
        String normalized = FilenameUtils.normalize(unicodeExeCmd);

        // "*" also matches separators, so files in subdirectories of user_files are accepted. Case
        // sensitivity follows the operating system.
        if (!FilenameUtils.wildcardMatchOnSystem(normalized, safeDirWildcard)) {
            logger.error("isValid() - File path {} is not in in user_files folder", normalized);
            return false;
        }

        // Executable mode checks only executability, and the default mode checks only readability,
        // never both.
        if (executable && !fileUtils.isExecutable(normalized)) {
            logger.error("isValid() - file {} is not executable", normalized);
            return false;
        }

        if (executable == false && !fileUtils.isReadable(normalized)) {
            logger.error("isValid() - file {} is not readable", normalized);
            return false;
        }

        logger.trace("isValid() - file path {} is valid", normalized);
        return true;
    }
}
