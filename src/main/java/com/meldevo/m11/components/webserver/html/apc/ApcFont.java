package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.font.Font;

/**
 * Represents an Apc Font.
 */
public class ApcFont extends Font {

   /**
    * Create using the default font settings
    */
   public ApcFont() {
      // Size "2" and black are the defaults; the face list falls back to a generic sans-serif.
      this("2", "#000000");
   }
   
   /**
    * Create using the default font face, and the given properties.
    * @param inSizeStr
    * @param inColorStr
    */
   public ApcFont(String inSizeStr, String inColorStr) {
      setFace("Verdana, Arial, Helvetica, sans-serif");
      setSize(inSizeStr);
      setColor(inColorStr);
   }
}
