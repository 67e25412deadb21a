// Stand-in for the host's component API (the web-design program that loads the component); not the host's code.
package com.netobjects.nfc.api;

/**
 * Base of components.
 */
public class ComponentApp implements Cloneable
{
    /**
     * The host calls this when the component is deleted.
     */
    protected void onFinalize()
    {
    }

    /**
     * The host's copy of a component: field for field, sharing whatever the fields point to. The
     * host then calls onCopy on the copy.
     */
    public ComponentApp copyFields()
    {
        try {
            return (ComponentApp) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
