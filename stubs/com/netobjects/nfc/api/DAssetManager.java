// Stand-in for the host's component API (the web-design program that loads the component); not the host's code.
package com.netobjects.nfc.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The site's asset list: the files, folders and links that publishing puts into the site.
 */
public class DAssetManager
{
    private static class Asset
    {
        String path, type, dir;
        int mode = -1;                  // Unix file mode of the published file; -1: not set
    }

    private final Map<Integer, Asset> assets = new LinkedHashMap<>();
    private int lastID = 0;

    /**
     * Registers path (type "SubDir": a folder) to publish into site folder dir. Returns a new ID
     * above 0.
     */
    public int AddAsset(String path, String type, String dir)
    {
        Asset asset = new Asset();
        asset.path = path;
        asset.type = type;
        asset.dir = dir;
        assets.put(++lastID, asset);
        return lastID;
    }

    /**
     * Where the asset stands in the published site, relative to its root: dir + "/" + the path's
     * file name, or the path as given when dir is empty. "" for an ID not listed.
     */
    public String GetAssetLocation(int id, int context, int mode)
    {
        Asset asset = assets.get(id);
        if (asset == null) return "";
        if (asset.dir.isEmpty()) return asset.path;
        int cut = Math.max(asset.path.lastIndexOf('/'), asset.path.lastIndexOf('\\'));
        return asset.dir + "/" + asset.path.substring(cut + 1);
    }

    public String GetAssetRelativeLocation(int id, int context, int mode)
    {
        return GetAssetLocation(id, context, mode);
    }

    public void SetPublishAssetMode(int id, int mode)
    {
        Asset asset = assets.get(id);
        if (asset != null) asset.mode = mode;
    }

    /**
     * Lists a second asset like the one with this ID and returns the new ID; 0 for an unknown ID.
     */
    public int CopyAsset(int id)
    {
        Asset asset = assets.get(id);
        if (asset == null) return 0;
        int copy = AddAsset(asset.path, asset.type, asset.dir);
        assets.get(copy).mode = asset.mode;
        return copy;
    }

    public void RemoveAsset(int id)
    {
        assets.remove(id);
    }

    /**
     * One line per listed asset: its site location, its type and its mode in octal.
     */
    public List<String> GetAssetList()
    {
        List<String> list = new ArrayList<>();
        for (Map.Entry<Integer, Asset> entry : assets.entrySet()) {
            Asset asset = entry.getValue();
            list.add(GetAssetLocation(entry.getKey(), 0, 1) + " " + asset.type
                     + (asset.mode < 0 ? "" : " 0" + Integer.toOctalString(asset.mode)));
        }
        return list;
    }
}
