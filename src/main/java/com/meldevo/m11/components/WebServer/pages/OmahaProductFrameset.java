/*
 * Builds a fixed two-frame page titled "PowerChute Network Shutdown". It holds a menu frame loaded
 * from the menu servlet path and a content frame that starts on the event log, nested in its own
 * borderless frameset. The whole tree is assembled once in the constructor, and toHTML only
 * renders it between debug markers.
 */
package com.meldevo.m11.components.WebServer.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.WebServer.html.apc.ApcFrameset;
import com.meldevo.m11.components.WebServer.html.document.Head;
import com.meldevo.m11.components.WebServer.html.document.Html;
import com.meldevo.m11.components.WebServer.html.document.Title;
import com.meldevo.m11.components.webserver.html.frame.Frame;
import com.meldevo.m11.components.webserver.html.frame.Frameset;

/**
* This class provides the base New Omaha Browser Frameset Page <br>
* This class composites the abstract HTML object.
*/
public class OmahaProductFrameset implements HTML
{
    Html thePage = new Html();
    ApcFrameset theFrameset = new ApcFrameset();

    public OmahaProductFrameset()
    {
        Head head = new Head();       
        Title title = new Title();
        
        title.add( new Text("PowerChute Network Shutdown") );
        head.add( title );
        thePage.add( head );
        thePage.add( theFrameset );

        Frame menu = new Frame();
        Frame content = new Frame();
        
        menu.setSource( OmahaServletPaths.kMenuPath );
        // The names "menu" and "content" are the targets that menu entries use to load pages into
        // the right frame.
        menu.setName( "menu" );
        menu.setScrolling( "no" );
        menu.setBorder( "0" );
        menu.setNoResize( "" );
		
        content.setSource( OmahaServletPaths.kEventLogPath );
        content.setName( "content" );
        content.setScrolling( "auto" );
        content.setBorder( "0" );
        content.setNoResize( "" );

        // Frameset wrapping the content frame
        Frameset contentFrameset = new Frameset(); 
        // A border and frame border of zero hide the divider around the content frame.
        contentFrameset.setBorder( "0" );
        contentFrameset.setFrameBorder( "0" );     
        contentFrameset.add( content );
        
        theFrameset.add( menu );
        theFrameset.add( contentFrameset );
        
    }

    /**
     * Adds nothing to the prebuilt tree, so repeated calls render the same structure.
     */
    public StringBuilder toHTML( PageContext capability )
    {
        StringBuilder theStringBuffer = new StringBuilder();
        HTMLDebug.htmlComment( theStringBuffer, "Begin OmahaProductFrameset" );
        theStringBuffer.append( thePage.toHTML( capability ));
        HTMLDebug.htmlComment( theStringBuffer, "End OmahaProductFrameset" );
        return( theStringBuffer );
    }
		
}
