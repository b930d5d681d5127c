/*
 * Models a label element whose text is added as Text children and whose for attribute ties it to
 * another element's id.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithAlignClassStyle;
import com.meldevo.m11.components.webserver.html.Text;

public class Label extends HTMLTagWithAlignClassStyle
{
    private static final String kLabel = "label";
    private static final String kFor   = "for";
    
    public Label()
    {
        setTag(kLabel);
    }
    
    public Label(String text)
    {
        this();
        setText(text);
    }
    
    public void setText(String text)
    {
        add(new Text(text));
    }
    
    public void setFor(String forId)
    {
        // A null, empty or blank id is ignored, so no empty for attribute is set and any earlier
        // value is kept.
        if ((forId!=null) && (!forId.trim().isEmpty()))
        {
            setAttribute(kFor, forId);
        }
    }
}
