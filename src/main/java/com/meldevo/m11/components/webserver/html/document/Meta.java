/*
 * Models a meta element whose charset, name and content are stored as options. The constructor
 * passes false to setCloseTag, which matches HTML's rule that meta has no end tag.
 */
package com.meldevo.m11.components.webserver.html.document;

import com.meldevo.m11.components.webserver.html.HTMLTagWithOptions;

// This class implements the meta tag
public class Meta extends HTMLTagWithOptions
{
    private static final String META = "meta";
    private static final String NAME = "name";
    private static final String CONTENT = "content";
    private static final String CHARSET = "charset";
        
    public Meta()
    {
        setTag(META);
        setCloseTag(false);
    }

    public void setCharset(String charset)
    {
        setOption(CHARSET,charset);
    }
    
    public void setName(String name)
    {
        setOption(NAME,name);
    }

    public void setContent(String content)
    {
        setOption(CONTENT,content);
    }
}
