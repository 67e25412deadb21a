// Stand-in for the host: a short example that plays the web-design program's part with the
// DraroVik_2 component (install, drop, inspector, publish, copy, delete). Not the host's code.
package com.netobjects.nfc.api;

import DraroVik.DraroVik_2;

import java.io.File;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Arguments: [--fields N] then steps, in order: "Name=Value" edits a property of the newest
 * component as the inspector does; "publish" shows its inspector rows and publishes it; "copy"
 * copies it on the same page; "delete" deletes the oldest component on the page. Without a
 * publish step the newest component is published at the end. The code base is the working folder.
 */
public class HostExample
{
    static DAssetManager assets = new DAssetManager();
    static DLayout page;
    static Map<DraroVik_2, DDrawObj> onPage = new LinkedHashMap<>();   // in page order, with their buttons
    static IDInspector inspector = index -> { };

    public static void main(String[] args)
    {
        int fields = 0;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--fields")) fields = Integer.parseInt(args[i + 1]);
        }
        String[] names = new String[fields];
        for (int i = 0; i < fields; i++) names[i] = Integer.toString(i + 1);
        String codeBase = Paths.get("").toAbsolutePath() + File.separator;
        page = new DLayout(assets, codeBase, names);

        DraroVik_2 newest = new DraroVik_2();
        System.out.println("Installed: " + newest.onInstall(assets, codeBase));
        newest.onDrop(page, new DRect(20, 300, 100, 324), 1);
        place(newest);

        boolean published = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--fields")) {
                i++;
            } else if (args[i].equals("publish")) {
                publish(newest);
                published = true;
            } else if (args[i].equals("copy")) {
                newest = (DraroVik_2) newest.copyFields();
                newest.onCopy();
                place(newest);
                System.out.println("Copied the component.");
            } else if (args[i].equals("delete")) {
                DraroVik_2 oldest = onPage.keySet().iterator().next();
                page.getObjects().remove(onPage.remove(oldest));
                ((ComponentApp) oldest).onFinalize();
                System.out.println("Deleted the oldest component. Assets:");
                printAssets();
            } else {
                edit(newest, args[i]);
            }
        }
        if (!published && onPage.containsKey(newest)) publish(newest);
    }

    /** Remembers the object that the component just put on the page as its button. */
    static void place(DraroVik_2 component)
    {
        onPage.put(component, page.getObjects().get(page.getObjects().size() - 1));
    }

    /**
     * Edits a row the inspector shows. A Link row's value is a page's site path or a URL: the
     * link picker registers it and passes its ID.
     */
    static void edit(DraroVik_2 component, String edit)
    {
        int equals = edit.indexOf('=');
        if (equals < 0) throw new IllegalArgumentException("not a step: " + edit);
        String name = edit.substring(0, equals), value = edit.substring(equals + 1);
        CStringArray names = new CStringArray(), types = new CStringArray();
        component.onInspect(names, types);
        int row = -1;
        for (int i = 0; i < names.GetSize(); i++) {
            if (names.GetAt(i).equals(name)) row = i;
        }
        if (row < 0) {
            System.out.println("Not a row of the inspector now: " + name);
            return;
        }
        if (types.GetAt(row).equals("Link")) {
            value = Integer.toString(assets.AddAsset(value, "Link", ""));
        }
        component.PropertyListener(name, value, 0, row, inspector);
    }

    static void publish(DraroVik_2 component)
    {
        CStringArray names = new CStringArray(), types = new CStringArray();
        component.onInspect(names, types);
        System.out.println("Inspector:");
        for (int i = 0; i < names.GetSize(); i++) {
            String value = component.PropertyListener(names.GetAt(i), "", 1, i, inspector);
            if (types.GetAt(i).equals("Link")) {
                value += " (" + assets.GetAssetLocation(Integer.parseInt(value), 0, 1) + ")";
            }
            System.out.println("  " + names.GetAt(i) + " [" + types.GetAt(i) + "] = " + value);
        }
        component.onPublish(assets, 0);
        System.out.println("Form action: " + page.getFormAction());
        System.out.println("HTML before the button:");
        System.out.print(onPage.get(component).getHTMLBefore());
        System.out.println("Assets:");
        printAssets();
    }

    static void printAssets()
    {
        for (String line : assets.GetAssetList()) System.out.println("  " + line);
    }
}
