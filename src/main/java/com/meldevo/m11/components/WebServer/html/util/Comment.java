package com.meldevo.m11.components.WebServer.html.util;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;

//////////////////////////////////////////////////////////////////////////////
// Class Comment
//////////////////////////////////////////////////////////////////////////////
public class Comment implements HTML
{
   private StringBuilder theText = new StringBuilder();

   /**
    * Constructor.
    */
   public Comment() {}

   /**
    * Constructor.
    */
   public Comment(String text)
   {
      setText(text);
   }

   /**
    * Set Text into Comment.
    *
    * @param  text  new text.
    */
   public void setText(String text)
   {
      // This replaces the old buffer, so text added earlier with addText is dropped.
      theText = new StringBuilder(text);
   }

   /**
    * Add text to comment.
    *
    * @param  text  additional text.
    */
   public void addText(String text)
   {
      theText.append(text);
   }

   /**
    * Output the Comment Block to HTML.
    *
    * @param  context  PageContext.
    */
   public StringBuilder toHTML(PageContext context)
   {
      StringBuilder buf = new StringBuilder();
      // The comment starts on a new line and ends with one, so it sits on its own lines in the
      // page.
      buf.append("\n<!-- ");
      // The text is not escaped, so text that contains "-->" ends the comment early.
      buf.append(theText);
      buf.append(" -->\n");
      return buf;
   }
}
