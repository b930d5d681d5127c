package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Header;
import com.meldevo.m11.components.webserver.html.layout.Break;
import com.meldevo.m11.components.webserver.html.util.Anchor;

/**
 * This class encapsulates the standard banner for the NMC app.
 */
public class ApcBanner implements HTML {
   /**
    * Id of the banner's server-name element, kept public for code that refers to it; this class
    * itself sets the id "bannerServerName" and does not read this constant.
    */
   public static final String kServerNameId = "ServerName";
   
   @Override
public StringBuilder toHTML(PageContext inPageContext) {
      StringBuilder builder = new StringBuilder();
      
      // the header itself 
      Header header = new Header();
      header.setId("banner");
      
      // the header is just a div, add it
      Division div = new Division();
      header.add(div);
      div.setId("bannerServerName");
      
      // add server name
      div.add(new Text(ApcServerName.getInstance().getName()));
      div.add(new Break());
      
      // add logout button
      Anchor anchor = new Anchor();
      anchor.setId("bannerLogout");
      // Fixed root-relative path, so the logout link works the same from any page depth.
      anchor.setHypertextReference ("/logout");
      anchor.add (new Text ("Logout"));
      div.add (anchor);
      
      // generate HTML
      builder.append(header.toHTML (inPageContext));
      // Trimming frees the spare capacity, since the builder is returned and may be held by the
      // caller.
      builder.trimToSize();
      
      return builder;
   }
}
