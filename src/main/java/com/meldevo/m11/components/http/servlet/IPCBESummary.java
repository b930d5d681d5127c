package com.meldevo.m11.components.http.servlet;

/**
 * Implemented by components that can write the summary as part of diagnostics.
 */
public interface IPCBESummary
{
   /**
    * Method writes the PCBE summary to a file.
    *
    * @param localeData object that is used to retrieve information.
    */
   public void writePcbeSummaryToFile(LocaleData localeData);
}
