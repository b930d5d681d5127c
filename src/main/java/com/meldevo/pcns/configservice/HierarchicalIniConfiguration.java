package com.meldevo.pcns.configservice;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URL;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalINIConfiguration;

/**
 * Enhancement to HierarchicalINIConfiguration, which uses knowledge of the
 * SaveSafeFileChangedReloadingStrategy to update details about pending save
 * operations on a SaveSafeFileChangedReloadingStrategy so that reloading can
 * be facilitated.
 * 
 * While a save operation is running, the configuration should not be
 * re-loaded, otherwise stale configuration values would be re-loaded.
 */
public class HierarchicalIniConfiguration extends HierarchicalINIConfiguration
{

    private static final long serialVersionUID = -2965718509002510102L;

    public HierarchicalIniConfiguration()
    {
        super();
    }

    public HierarchicalIniConfiguration(String filename) throws ConfigurationException
    {
        super(filename);
    }

    public HierarchicalIniConfiguration(File file) throws ConfigurationException
    {
        super(file);
    }

    public HierarchicalIniConfiguration(URL url) throws ConfigurationException
    {
        super(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save() throws ConfigurationException
    {
        // The counter is raised before writing so that a reload check during the write sees a save
        // in progress. The decrement runs even if super.save throws, so reloads resume afterwards.
        setSaveInProgress(true);
        try
        {
            super.save();
        }
        finally
        {
            setSaveInProgress(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(File file) throws ConfigurationException
    {
        // Same pairing as save(): every overload must raise and lower the flag once so the
        // strategy's counter stays balanced.
        setSaveInProgress(true);
        try
        {
            super.save(file);
        }
        finally
        {
            setSaveInProgress(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(OutputStream out) throws ConfigurationException
    {
        setSaveInProgress(true);
        try
        {
            super.save(out);
        }
        finally
        {
            setSaveInProgress(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(OutputStream out, String encoding) throws ConfigurationException
    {
        setSaveInProgress(true);
        try
        {
            super.save(out, encoding);
        }
        finally
        {
            setSaveInProgress(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(String fileName) throws ConfigurationException
    {
        setSaveInProgress(true);
        try
        {
            super.save(fileName);
        }
        finally
        {
            setSaveInProgress(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(URL url) throws ConfigurationException
    {
        setSaveInProgress(true);
        try
        {
            super.save(url);
        }
        finally
        {
            setSaveInProgress(false);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save(Writer writer) throws ConfigurationException
    {
        setSaveInProgress(true);
        try
        {
            super.save(writer);
        }
        finally
        {
            setSaveInProgress(false);
        }
    }

    /**
     * If we have a SaveSafeFileChangedReloadingStrategy then set it's
     * save in progress flag to the value supplied.
     * 
     * @param saveInProgress The New Save in progress flag
     */
    private void setSaveInProgress(boolean saveInProgress)
    {
        // With any other reloading strategy, saves are not tracked and the flag calls do nothing.
        if (getReloadingStrategy() instanceof SaveSafeFileChangedReloadingStrategy)
        {
            SaveSafeFileChangedReloadingStrategy strategy = (SaveSafeFileChangedReloadingStrategy) getReloadingStrategy();
            strategy.setSaveInProgress(saveInProgress);
        }
    }
}
