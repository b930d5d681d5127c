package com.meldevo.m11.components.webserver.html.frame;

import com.meldevo.m11.components.webserver.html.HTMLTagWithOptions;

//////////////////////////////////////////////////////////////////////////////
// Class Frameset
//////////////////////////////////////////////////////////////////////////////
public class Frameset extends HTMLTagWithOptions
{
   private static final String kTag						= "FRAMESET";
   private static final String kColumnOptions		= "cols";
   private static final String kIEBorderOptions		= "framespacing";
   private static final String kNSBorderOptions		= "border";
   private static final String kFrameBorderOptions	= "frameborder";
   private static final String kRowOptions			= "rows";

   /**
    * Constructor.
    */
   public Frameset()
   {
      // The tag is set once here, and the setters below only add attributes to it.
      setTag(kTag);
   }
   /**
    * Set the Columns for the Frame Set
    *
    * @param value  String containing the columns value
    */
   public void setColumns(String value)
   {
      setOption(kColumnOptions,value);
   }

   /**
    * Set the Frame Border for the Frame Set.
    *
    * @param  value  String containing the frame border value.
    */
   public void setFrameBorder(String value)
   {
      setOption(kFrameBorderOptions,value);
   }

   /**
    * Set the Border for the Frame Set
    *
    * @param value  String containing the border value
    */
   public void setBorder(String value)
   {
      // One border value is written under two attribute names, border and framespacing, so both
      // spellings get the same width.
      setOption(kNSBorderOptions,value);
      // Keep both calls together so the two attributes never differ.
      setOption(kIEBorderOptions,value);
   }

   /**
    * Set the Rows for the Frame Set
    *
    * @param value  String containing the rows value
    */
   public void setRows(String value)
   {
      setOption(kRowOptions,value);
   }

}
