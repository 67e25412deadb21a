// Stand-in for the host's component API (the web-design program that loads the component); not the host's code.
package com.netobjects.nfc.api;

/**
 * The host's property inspector, told when the component changed a property.
 */
public interface IDInspector
{
    void OnPropertyChanged(int index);
}
