package com.meldevo.m11.components.webserver.html.frame;

import com.meldevo.m11.components.webserver.html.HTMLTagWithOptions;

//////////////////////////////////////////////////////////////////////////////
// Class Frame
//////////////////////////////////////////////////////////////////////////////
public class Frame extends HTMLTagWithOptions
{
   private static final String kTag                 = "FRAME";
   private static final String kBorderOption        = "frameborder";
   private static final String kMarginHeightOption  = "marginheight";
   private static final String kMarginWidthOption   = "marginwidth";
   private static final String kNameOption          = "name";
   private static final String kNoResizeOption      = "noresize";
   private static final String kScrollingOption     = "scrolling";
   private static final String kSourceOption        = "src";

   /**
    * Constructor.
    */
   public Frame()
   {
      // The tag name is fixed here; every setter below only adds attributes to it through the
      // inherited option store.
      setTag(kTag);
   }

   /**
    * Set the Border for the Frame
    *
    * @param value  String containing the border value
    */
   public void setBorder(String value)
   {
      setOption(kBorderOption,value);
   }

   /**
    * Set the MarginHeight for the Frame
    *
    * @param value  String containing the marginHeight value
    */
   public void setMarginHeight(String value)
   {
      setOption(kMarginHeightOption,value);
   }

   /**
    * Set the MarginWidth for the Frame
    *
    * @param value  String containing the marginWidth value
    */
   public void setMarginWidth(String value)
   {
      // The method name keeps its spelling, but the attribute written is marginwidth.
      setOption(kMarginWidthOption,value);
   }

   /**
    * Set the Name for the Frame
    *
    * @param value  String containing the name value
    */
   public void setName(String value)
   {
      setOption(kNameOption,value);
   }

   /**
    * Set the NoResize for the Frame
    *
    * @param value  String containing the noResize value
    */
   public void setNoResize(String value)
   {
      // The value is passed through as given, so the caller decides what text the noresize
      // attribute carries.
      setOption(kNoResizeOption,value);
   }

   /**
    * Set the Scrolling for the Frame
    *
    * @param value  String containing the scrolling value
    */
   public void setScrolling(String value)
   {
      setOption(kScrollingOption,value);
   }

   /**
    * Set the Source for the Frame
    *
    * @param value  String containing the source
    */
   public void setSource(String value)
   {
      // Each setter writes one attribute under a fixed key, so calling a setter again for the same
      // key goes through setOption with that key.
      setOption(kSourceOption,value);
   }
}
