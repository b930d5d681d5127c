package com.meldevo.pcns.configservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.configuration.ConfigurationUtils;
import org.apache.commons.configuration.FileConfiguration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A reloading strategy that is capable of determining if a save operation is
 * in progress, and if it is not, will request a reload of a configuration file
 * when an MD5 digest of its contents has changed.
 */
public class SaveSafeFileChangedReloadingStrategy implements SaveSafeReloadingStrategy
{
    
    /** Constant for the protocol of a jar URL.*/
    private static final String JAR_PROTOCOL = "jar";
    private static final Logger logger = LogManager.getLogger(SaveSafeFileChangedReloadingStrategy.class);
    /** counter to track if there are any saves in progress? */
    private int saveInProgress = 0;
    
    /** 
     * Stores the digest of the watched file.
     */
    private String digest;

    protected FileConfiguration configuration;
    
    private boolean reloading = false;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized boolean isSaveInProgress()
    {
        // A counter, not a boolean, so overlapping saves keep reloads blocked until the last save
        // finishes.
        return saveInProgress != 0;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void setSaveInProgress(boolean save)
    {
        if (save)
        {
            saveInProgress ++;
        }
        else
        {
            saveInProgress --;
        }
        // Clamped so that an extra "false" call cannot drive the count negative and hide a later
        // save.
        if (saveInProgress < 0)
        {
            saveInProgress = 0;
        }
    }

    /**
     * Checks whether the watched object may have been changed. This is
     * determined by the value of the flag <em>reloading</em> and by a digest
     * of the watched object. The following constellations are test:
     * <ol>
     * <li>If there is currently a save operation, no reload is necessary.</li>
     * <li>If the <em>reloading</em> flag is set, a reload was not yet
     * performed, and is necessary.</li>
     * <li>If the reloading flag is not set, the digest of the watched file
     * is calculated and compared against <em>digest</em>.</li></ol>
     *
     * @return a flag whether the configuration may have been changed
     */
    public boolean reloadingRequired()
    {
        
        // During a save the on-disk file may be half written, so no digest is taken.
        if (this.isSaveInProgress())
        {
            return false;
        }
        else
        {
            // Once a change is seen, the flag stays true until reloadingPerformed recomputes the
            // digest, so repeated checks don't hash the file again.
            if (!reloading && hasChanged())
            {
                reloading = true;
            }
            return reloading;
        }
    }

    /**
     * Initialises this strategy by calculating the digest of the watched file.
     */
    public void init()
    {
        logger.debug("Init");
        // init must run before reloadingRequired, because hasChanged dereferences digest, which
        // stays null until it is first set.
        updateDigest();
    }

    /**
     * {@inheritDoc} Resets this strategy. This means that the current digest
     * of the watched file is calculated and stored. It will also reset the
     * <em>reloading</em> flag.
     */
    public void reloadingPerformed()
    {
        logger.debug("Reloading Performed.");
        updateDigest();
    }

    /**
     * {@inheritDoc}
     */
    public void setConfiguration(FileConfiguration configuration)
    {
        this.configuration = configuration;
    }

    /**
     * Updates the digest. This method calculates a digest for the current
     * content of the watched file and stores it. It also resets the
     * <em>reloading</em> flag.
     */
    private void updateDigest()
    {
        File file = getFile();
        if (file != null)
        {
            digest = md5Hex(file);
            logger.debug("Updating digest to: " + digest);
        }
        // The stored digest now matches the file, so no reload is pending.
        reloading = false;
    }

    /**
     * Gets the file that this strategy is configured to monitor. This is
     * typically called by <code>updateDigest()</code>.
     *
     * @return The actual file to monitor
     */
    private File getFile()
    {
        // A URL wins over the file; for a "jar:" URL the file of the jar itself is watched.
        return configuration.getURL() != null ? fileFromURL(configuration.getURL()) : configuration.getFile();
    }

    /**
     * Tries to extract a file object from the specified URL. This method is called if the configuration has been set from
     * an URL. Some special handling for URLs using the jar protocol is implemented. If the file that is represented by
     * the URL cannot be determined, result is <b>null </b>.
     *
     * @param url the url pointing to the configuration source
     * @return the resulting file or <b>null </b>
     */
    private File fileFromURL(URL url)
    {

        // check for a jar URL
        if (JAR_PROTOCOL.equals(url.getProtocol()))
        {
            String path = url.getPath();

            try
            {
                // For example, "jar:file:/a.jar!/x.ini" has the path "file:/a.jar!/x.ini", which
                // is cut to "file:/a.jar". A path without '!' throws
                // StringIndexOutOfBoundsException here.
                return ConfigurationUtils.fileFromURL(new URL(path.substring(0, path.indexOf('!'))));
            }
            catch (MalformedURLException mex)
            {
                return null;
            }
        }

        // normal processing
        return ConfigurationUtils.fileFromURL(url);
    }

    /**
     * Calculates the digest of the specified file.
     *
     * @param file the file to be investigated
     * @return the MD5 digest of this file
     */
    private String md5Hex(File file)
    {
        // A read error yields an empty string, which then differs from any real digest and counts
        // as a change.
        String hash = "";
        FileInputStream in = null;
        
        try
        {
            in = new FileInputStream(file);
            hash = DigestUtils.md5Hex(in);
        }
        catch (FileNotFoundException e)
        {
            logger.error(e);
        }
        catch (IOException e)
        {
            logger.error(e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException ignored)
                {
                    logger.error(ignored);
                }
            }
        }

        return hash;
    }

    /**
     * Checks whether the watched file has changed in comparison to the stored
     * digest.
     *
     * @return a flag whether the digest has changed since the last reload
     */
    private boolean hasChanged()
    {
        File file = getFile();
        // A missing file is treated as unchanged, so deleting it never triggers a reload.
        if (file != null && file.exists())
        {
            String hash = md5Hex(file);
            return !digest.equals(hash);
        }
        else
        {
            return false;
        }
    }
}
