package com.meldevo.m11.components.WebServer.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.frame.Frameset;

/**
Main screen that represents a frameset created from a
main menu and client area.
*/
public class ApcFrameset implements HTML {
  //M E M B E R S
  private Frameset theFrameSet;

  public ApcFrameset() {
    theFrameSet = new Frameset();
    // The first column is 230 pixels wide and the second takes the rest, so the first added object
    // is the menu and the second is the client area.
    theFrameSet.setColumns("230,*");
    theFrameSet.setBorder("0");
    theFrameSet.setFrameBorder("0");
  }


  /**
   * Frames fill columns in the order they are added.
   */
  public void add(HTML object) {
    theFrameSet.add(object);
  }


  public StringBuilder toHTML(PageContext pc) {
    StringBuilder html = new StringBuilder();   
    
    HTMLDebug.htmlComment(html, "Begin ApcFrameSet"); 
    html.append(theFrameSet.toHTML(pc)); 
    HTMLDebug.htmlComment(html, "End ApcFrameSet");   
       
    return html;
  }
}
