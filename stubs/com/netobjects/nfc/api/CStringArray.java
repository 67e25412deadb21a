// Stand-in for the host's component API (the web-design program that loads the component); not the host's code.
package com.netobjects.nfc.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings that the component fills row by row.
 */
public class CStringArray
{
    private final List<String> rows = new ArrayList<>();

    /**
     * Appends a row.
     */
    public void Set(String text)
    {
        rows.add(text);
    }

    public int GetSize()
    {
        return rows.size();
    }

    public String GetAt(int index)
    {
        return rows.get(index);
    }
}
