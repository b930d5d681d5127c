package com.meldevo.pcns.datagramservice;

/**
 * Datagram service
 *
 */
public class DatagramService
{
    private static DatagramService instance;
    private DatagramManager manager = null;
    
    /**
     * Constructor
     */
    private DatagramService()
    {
        this.manager = new DatagramManagerImpl();
    } // End of constructor.

    /**
     * Singleton - get instance of this service.
     */
    public static DatagramService getInstance()
    {
        // The instance is created lazily without locking, so two first calls on different threads
        // can each build a manager.
        if(instance == null)
        {
            instance = new DatagramService();
        }
        
        return instance;
    } // End of getInstance method.
    
    /**
     * Get the current datagram manager
     * @return manager
     */
    public DatagramManager getDatagramManager()
    {
        return this.manager;
    } // End of getDatagramManager method.
}
