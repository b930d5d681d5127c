package com.meldevo.m11.components.http.servlet.helper;

import java.util.ArrayList;

/**
 * A value shown as a button, with an id, a function name and a list of options.
 */
public class RESTButtonValue extends Value
{
   private ArrayList<String> options = new ArrayList<String>();
   private String function;
   /**
    * valueTXT has no setter here, so it stays null unless a subclass or reflection sets it.
    */
   private String valueTXT;
   
   public RESTButtonValue(String id, String function)
   {
      super(id);
      this.function = function;
   }
   
   public RESTButtonValue()
   {
      super();
   }
   
   /**
    * Adds an option to the list of options this value has
    * @param option option to add
    */
   public void addOption(String option)
   {
      options.add(option);
   }
   
   /**
    * get options the value has
    * @return the options
    */
   public ArrayList<String> getOptions()
   {
      // Returns the live list, so changes by the caller affect this value directly.
      return options;
   }
   
   @Override
   public boolean isRESTButtonValue()
   {
      return true;
   }
   
   public String getFunction()
   {
      return function;
   }
   
   public String getValueTXT()
   {
      return valueTXT;
   }
}
