/*
 * Builds an Anchor that shows a status level as a CSS class and holds a Division that collects
 * status messages as paragraphs. The constructor sets the NORMAL class before creating the
 * Division, so setText works on any constructed instance and setStatus can change the class later.
 */
package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.layout.Paragraph;
import com.meldevo.m11.components.webserver.html.util.Anchor;

public class ApcStatusIcon extends Anchor 
{
    /// ..........................................................................................................................................................
    /// Static constants
    /// ..........................................................................................................................................................
    public final static int NORMAL = 0;
    public final static int INFO = 1;
    public final static int WARN = 2;
    public final static int ERROR = 3;
    public final static int CRITICAL = 4;
    
    /// ..........................................................................................................................................................
    /// Implementation variables
    /// ..........................................................................................................................................................
    private Division div;
    
    /// ..........................................................................................................................................................
    /// Implementation methods
    /// ..........................................................................................................................................................

	public ApcStatusIcon()
	{
		setStatus(ApcStatusIcon.NORMAL);
		div = new Division();
		// The Division is placed inside the anchor, and setText adds to this Division rather than
		// to the anchor directly.
		super.add(div);
	}

    public ApcStatusIcon(String id)
    {
        this();
        setId(id);
    }
    
    public void setText(String statusMessage)
    {
        // Each call appends another Paragraph, so calling it twice shows both messages instead of
        // replacing the first.
        Paragraph p = new Paragraph(new Text(statusMessage));
        div.add(p);
    }
    
    public void setStatus(int status)
    {
		// Maps levels 0 through 4 to StatusIcon CSS classes; for example, WARN (2) gives
		// StatusIconWarn.
		switch (status)
		{
			case NORMAL :
			{
				setCssClass("StatusIconNormal");
				break;
			}
			
			case INFO :
			{
				setCssClass("StatusIconInfo");
				break;
			}
			
			case WARN :
			{
				setCssClass("StatusIconWarn");
				break;
			}
			
			case ERROR :
			{
				setCssClass("StatusIconError");
				break;
			}
			case CRITICAL :
			{
				setCssClass("StatusIconCritical");
				break;
			}
			// Any other value leaves the current CSS class unchanged, so an out-of-range status
			// keeps the previous look.
			default:
		}
    }
}
