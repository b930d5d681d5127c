package com.valbeza.net;

import java.net.URL;

/**
 * Told how far a WebFile download has come.
 */
public interface WebFileProgress
{
    public void setUrl(URL url);

    public void setBytesReceived(long bytesReceived);

    /**
     * The full size of the download, as distinct from the bytes received so far.
     */
    public void setTotalBytes(long totalBytes);

    public void setDone(boolean done);
}
