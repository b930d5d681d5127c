package com.meldevo.m11.components.eventlogger.logger.commands;

/**
 * The interface for the command objects which are
 * passed between the logger and the DataSource
 */
public interface ICommand {

  /**
   * Sets the command execution result to
   * an error state
   * @param isError if true - command has error, if false does not have error
   */
  public void setErrorResult(boolean isError);
}
