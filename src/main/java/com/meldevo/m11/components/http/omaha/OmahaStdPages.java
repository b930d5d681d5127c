/*
 * Builds two fixed error pages. Each method creates a new page, adds a level-one heading and one
 * section label, and returns the page as HTML. The problem report shows the caller's reason after
 * a "Message: " prefix, and the authorization page always shows the same product label.
 */
package com.meldevo.m11.components.http.omaha;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.http.html.Text;
import com.meldevo.m11.components.http.html.apc.ApcPage;
import com.meldevo.m11.components.http.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.http.html.document.Heading;

    public class OmahaStdPages {

        public static HTML GetProblemReport(String reason) 
            {
            ApcPage ret = new ApcPage();

            Heading title = new Heading(1);
            title.add(new Text("System Problem Report"));
            ret.add(title);
        
            // The reason is joined as is, so a null reason shows as "Message: null" by Java string
            // concatenation.
            ret.add(new ApcSectionLabel("Message: "+reason));

            return(ret);
            }

        public static HTML GetAuthorizationFailure() 
            {
            ApcPage ret = new ApcPage();

            Heading title = new Heading(1);
            title.add(new Text("Authorization Failure"));
            ret.add(title);
        
            ret.add(new ApcSectionLabel("Product: PowerChute Network Shutdown"));

            return(ret);
            }

    }
