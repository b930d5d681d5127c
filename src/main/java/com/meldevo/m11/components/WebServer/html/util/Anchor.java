package com.meldevo.m11.components.WebServer.html.util;

import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;

//////////////////////////////////////////////////////////////////////////////
// class Anchor - creates an HTML Anchor Tag
//////////////////////////////////////////////////////////////////////////////
public class Anchor extends HTMLTagWithClassStyle
{
   private static final String kTag                      = "A";
   private static final String kHypertextReferenceOption = "href";
   private static final String kTargetOption             = "target";


   /**
    * Constructor.
    */
   public Anchor()
   {
      // The tag is set once here; href and target are added only when their setters are called.
      setTag(kTag);
   }

   /**
    * Sets the hypertext reference option for this tag.
    * @param value  String containing the name of the hypertext reference.
    */
   public void setHypertextReference(String value)
   {
      // The value is stored exactly as given, so any URL encoding is the caller's job.
      setOption(kHypertextReferenceOption,value);
   }

   /**
    * Set the Target for the Anchor Tag
    *
    * @param value  String containing the traget name.
    */
   public void setTarget(String value)
   {
      setOption(kTargetOption,value);
   }
}
