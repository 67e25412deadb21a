// Stand-in for the host's component API (the web-design program that loads the component); not the host's code.
package com.netobjects.nfc.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A page layout: its named elements (the form's fields), the objects put on it, and its form.
 */
public class DLayout
{
    private final DAssetManager assets;
    private final String codeBase;
    private final Set<String> elementNames;
    private final List<DDrawObj> objects = new ArrayList<>();
    private String formAction = "";

    public DLayout(DAssetManager assets, String codeBase, String... elementNames)
    {
        this.assets = assets;
        this.codeBase = codeBase;
        this.elementNames = new HashSet<>(Arrays.asList(elementNames));
    }

    public boolean IsElementName(String name)
    {
        return elementNames.contains(name);
    }

    public void AddObject(DDrawObj obj)
    {
        obj.layout = this;
        objects.add(obj);
    }

    /**
     * Sets the page form's ACTION to action and registers it with the site's asset manager.
     * Returns that asset's ID.
     */
    public int setFormActionWithID(String action)
    {
        formAction = action;
        return assets.AddAsset(action, "FormAction", "");
    }

    public String getFormAction()
    {
        return formAction;
    }

    public List<DDrawObj> getObjects()
    {
        return objects;
    }

    public String getCodeBase()
    {
        return codeBase;
    }
}
