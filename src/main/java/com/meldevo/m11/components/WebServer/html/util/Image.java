package com.meldevo.m11.components.WebServer.html.util;

import com.meldevo.m11.components.webserver.html.HTMLTagWithOptions;

//////////////////////////////////////////////////////////////////////////////
// class Image - creates an HTML image Tag
//////////////////////////////////////////////////////////////////////////////
public class Image extends HTMLTagWithOptions
{
   private static final String kTag             = "IMG";
   private static final String kAlignmentOption = "align";
   private static final String kBorderOption    = "border";
   private static final String kHeightOption    = "height";
   private static final String kWidthOption     = "width";
   private static final String kSourceOption    = "src";

   /**
    * Constructor.
    */
   public Image()
   {
      setTag(kTag);
   }

   /**
    * Constructor.<br>
    *
    * @param source  String containg source of image.
    */
   public Image(String source)
   {
      // Run the default constructor first so the IMG tag is set before src is stored.
      this();
      setSource(source);
   }

   /**
    * Constructor.<br>
    * <ul>
    * <li>source - locatio of the image.
    * <li>height - height of the image in pixels.
    * <li>width - width of the image in pixels.
    * </ul>
    *
    * @param source  String containing the source of the image.
    * @param height  String containing height.
    * @param width   String containing width.
    */
   public Image(String source, String height, String width)
   {
      // The source is set first, then height and width, so all three go through the same setters a
      // caller would use.
      this(source);
      setHeight(height);
      setWidth(width);
   }

   /**
    * Set the alignment for an Image Icon.
    *
    * @param value  value indicating the alignment
    */
   public void setAlignment(String value)
   {
      setOption(kAlignmentOption,value);
   }

   /**
    * Set the Border for the Image.
    *
    * @param value  value indicating the border value.
    */
   public void setBorder(String value)
   {
      setOption(kBorderOption,value);
   }

   /**
    * Set the height of the Image.
    *
    * @param value  size of the height
    */
   public void setHeight(String value)
   {
      setOption(kHeightOption,value);
   }

   /**
    * Set the width of the Image.
    *
    * @param value  size of the width
    */
   public void setWidth(String value)
   {
      // Width and height are taken as text and written unchanged as attribute values.
      setOption(kWidthOption, value);
   }

   /**
    * Set the source for the Image.
    *
    * @param value  String containing the file name of the image.
    */
   public void setSource(String value)
   {
      setOption(kSourceOption,value);
   }
}
