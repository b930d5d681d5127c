/*
 * Declares a contract for reading entries typed as Object, either one at a time with
 * hasMoreElements and getNext, or all together through getAll.
 */
package com.meldevo.m11.ds.services.eventlogginggroup;

import com.meldevo.m11.arch.InvalidValueException;

import java.util.List;

/**
 * 
 * Log accessor interface.
 * 
 */
public interface ILogAccessor
{
   void reverseOrder();

   Object getNext() throws InvalidValueException;

   List<Object> getAll();

   int getSize();

   void goTop();

   void goBottom();
   
   boolean hasMoreElements();
}
