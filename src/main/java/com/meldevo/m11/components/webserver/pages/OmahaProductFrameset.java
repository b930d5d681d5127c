/*
 * Builds a fixed two-pane frameset page once, in the constructor, and renders it on each request.
 * The head carries the title and page icon; the body is a frameset whose first child is the menu
 * frame and whose second is a nested frameset holding the content frame. toHTML only renders that
 * stored tree, wrapped in debug comment markers.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTMLPageIcon;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcFrameset;
import com.meldevo.m11.components.webserver.html.document.Head;
import com.meldevo.m11.components.webserver.html.document.Html;
import com.meldevo.m11.components.webserver.html.document.Title;
import com.meldevo.m11.components.webserver.html.frame.Frame;
import com.meldevo.m11.components.webserver.html.frame.Frameset;

public class OmahaProductFrameset implements HTML {

   /**
    * Built once by the constructor and never rebuilt, so every toHTML call renders the same
    * structure.
    */
   Html thePage;
   ApcFrameset theFrameset;

   public OmahaProductFrameset () {
      thePage = new Html();
      theFrameset = new ApcFrameset();
      Head theHead = new Head();
      Title theTitle = new Title();

      theTitle.add(new Text("PowerChute Network Shutdown"));
      theHead.add(theTitle);
      theHead.add(new HTMLPageIcon());

      thePage.add(theHead);
      thePage.add(theFrameset);

      Frame theMenuFrame = new Frame();
      Frame theContentFrame = new Frame();
         // Menu
      theMenuFrame.setSource(OmahaServletPaths.kMenuPath);
      // Frame names are what HTML link targets use to address a frame.
      theMenuFrame.setName("menu");
      theMenuFrame.setScrolling("no");
      theMenuFrame.setBorder("0");
      theMenuFrame.setNoResize("");

         // Product Content
      theContentFrame.setSource(OmahaServletPaths.kEventLogPath);
      theContentFrame.setName("content");
      theContentFrame.setScrolling("auto");
      theContentFrame.setBorder("0");
      theContentFrame.setNoResize("");

      Frameset theSubFrameset = new Frameset();
      theSubFrameset.setBorder("0");
      theSubFrameset.setFrameBorder("0");
      theSubFrameset.add(theContentFrame);

      // The order of these adds fixes the pane order: the menu comes first, then the nested
      // content frameset.
      theFrameset.add(theMenuFrame);
      theFrameset.add(theSubFrameset);
   }

   @Override
   public StringBuilder toHTML (PageContext thePageContext) {
      StringBuilder theFramesetString = new StringBuilder();

      HTMLDebug.htmlComment(theFramesetString, "Begin OmahaProductFrameset");
      theFramesetString.append(thePage.toHTML(thePageContext));
      HTMLDebug.htmlComment(theFramesetString, "End OmahaProductFrameset");

      // Drops spare buffer capacity before the builder is returned.
      theFramesetString.trimToSize();
      return theFramesetString;
   }

}
