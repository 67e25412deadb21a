// Stand-in for the host's component API (the web-design program that loads the component); not the host's code.
package com.netobjects.nfc.api;

/**
 * A submit button on a page's form.
 */
public class DDrawFormButton extends DDrawObj
{
    private String text = "";

    public void setText(String label)
    {
        text = label;
    }

    public String getText()
    {
        return text;
    }
}
