package com.valbeza.net;

/**
 * Told which file of a Downloader's list is being fetched.
 */
public interface DownloaderStatus
{
    public void setFilename(String name);

    /**
     * Downloader sends 0 before the list loads, then counts accepted entries from 1.
     */
    public void setFileIndex(int fileIndex);

    public void setTotalFileCount(int count);

    public void setDone(boolean done);
}
