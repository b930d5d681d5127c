package com.meldevo.pcns.datagramservice;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the task for the Threads to send the data to listeners
 * 
 */
public class UpdaterTask implements Runnable
{
    static private final Logger logger = LogManager.getLogger(UpdaterTask.class);

    private DatagramListener listener;
    private byte[] buffer;

    /**
     * Constructor
     * 
     * @param listener listener for update
     * @param buffer buffer which is for update to reference
     */
    public UpdaterTask(DatagramListener listener, byte[] buffer)
    {
        this.listener = listener;
        // A non-null buffer is copied, so a null buffer is kept as null.
        if(buffer != null)
        {
            this.buffer = buffer.clone();
        }
        else
        {
            this.buffer = null;
        }
    } // End of Constructor.

    /**
     * Passes the buffer to the listener, then frees the buffer
     * so garbage collection can reclaim it.
     */
    public void run()
    {
        logger.trace("started");
        // A null listener or buffer skips the update without error.
        if(this.listener != null && this.buffer != null)
        {
            // The array is a copy taken when the task was created, so it holds this
            // task's packet data.
            this.listener.update(this.buffer);
		}

        // Clearing the field drops this task's reference once the update returns.
        this.buffer = null;
        logger.trace("completed");
    } // End of run method.
} // End of UpdaterTask class.
