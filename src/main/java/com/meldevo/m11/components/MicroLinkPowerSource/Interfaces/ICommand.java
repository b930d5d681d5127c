package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

/**
 * Interface for all commands used in a power source's thread
 */
public interface ICommand
{
    /**
     * Set error result for command failure (sends result to command client
     *
     * @pre result has already been set if context allows it
     * @post everything that does not require executing the result on the
     * command's client has been done; result is sent to client
     */
    public void setErrorResult();
}
