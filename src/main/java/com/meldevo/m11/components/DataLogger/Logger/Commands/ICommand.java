package com.meldevo.m11.components.DataLogger.Logger.Commands;

/** Specific logger command.
 */
public interface ICommand
  {
    /**
     * Marks this command's result as failed; each command decides how its own result records the
     * failure.
     */
    public void setErrorResult();
  }
