/*
 * Wraps a Frameset preset to two columns with borders off: the first column is 230 wide and the
 * second takes the rest. add passes children straight through, and toHTML puts debug comments
 * around the frameset markup.
 */
package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.frame.Frameset;

public class ApcFrameset implements HTML {

	private Frameset theFrameSet;

	public ApcFrameset() {

		theFrameSet = new Frameset();
		// "230,*" fixes the first frame's width and gives any remaining width to the second.
		theFrameSet.setColumns("230,*");
		theFrameSet.setBorder("0");
		theFrameSet.setFrameBorder("0");

	}

	public void add (HTML element) {
		theFrameSet.add(element);
	}

	public StringBuilder toHTML( PageContext cxt ) {
		StringBuilder rc = new StringBuilder();

		HTMLDebug.htmlComment( rc, "Begin ApcFrameSet" );
		rc.append(theFrameSet.toHTML(cxt));
		HTMLDebug.htmlComment( rc, "Begin ApcFrameSet" );

		rc.trimToSize();
		return rc;
	}
}
