// Stand-in for the host's component API (the web-design program that loads the component); not the host's code.
package com.netobjects.nfc.api;

/**
 * An object on a page.
 */
public class DDrawObj
{
    DLayout layout;                     // set by DLayout.AddObject
    private DRect rect;
    private String htmlBefore = "";

    public void SetPositionRect(int left, int top, int right, int bottom)
    {
        rect = new DRect(left, top, right, bottom);
    }

    public DRect getObjectRect()
    {
        return rect;
    }

    /**
     * The layout the object was added to, or null.
     */
    public DLayout getLayout()
    {
        return layout;
    }

    /**
     * The host's code base, which holds Forms/ and ends in the path separator. It is known
     * through the layout the object is on.
     */
    public String getCodeBase()
    {
        return layout.getCodeBase();
    }

    /**
     * HTML written just before the object in the published page.
     */
    public void setHTMLBefore(String html)
    {
        htmlBefore = html;
    }

    public String getHTMLBefore()
    {
        return htmlBefore;
    }
}
