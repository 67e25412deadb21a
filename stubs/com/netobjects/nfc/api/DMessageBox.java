// Stand-in for the host's component API (the web-design program that loads the component); not the host's code.
package com.netobjects.nfc.api;

/**
 * The host's dialogs, printed to standard output.
 */
public class DMessageBox
{
    public void Alert(String text)
    {
        System.out.println("Alert: " + text);
    }

    public void Warning(String text)
    {
        System.out.println("Warning: " + text);
    }
}
