package DraroVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.netobjects.nfc.api.CStringArray;
import com.netobjects.nfc.api.DAssetManager;
import com.netobjects.nfc.api.DDrawFormButton;
import com.netobjects.nfc.api.DLayout;
import com.netobjects.nfc.api.DRect;
import com.netobjects.nfc.api.IDInspector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * Runs DraroVik_2 as the host does, on the host stand-in, with the project root as code base.
 */
class DraroVik_2Test
{
    static final ResourceBundle bundle = ResourceBundle.getBundle("DraroVik");
    static final String codeBase = Paths.get("").toAbsolutePath() + File.separator;
    DAssetManager assets = new DAssetManager();
    int changes = 0;
    IDInspector inspector = index -> changes++;

    DLayout page(String... fieldNames)
    {
        return new DLayout(assets, codeBase, fieldNames);
    }

    DraroVik_2 dropOn(DLayout page)
    {
        DraroVik_2 component = new DraroVik_2();
        component.onInstall(assets, codeBase);
        component.onDrop(page, new DRect(10, 20, 110, 44), 1);
        return component;
    }

    String get(DraroVik_2 component, String name)
    {
        return component.PropertyListener(name, "", 1, 0, inspector);
    }

    void set(DraroVik_2 component, String name, String value)
    {
        component.PropertyListener(name, value, 0, 0, inspector);
    }

    List<String> rows(DraroVik_2 component)
    {
        CStringArray names = new CStringArray(), types = new CStringArray();
        component.onInspect(names, types);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < names.GetSize(); i++) rows.add(names.GetAt(i));
        return rows;
    }

    /** What the host's dialogs showed while action ran. */
    static String dialogs(Runnable action)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return shown.toString();
    }

    @Test
    void installNamesTheComponentFromTheBundle()
    {
        assertEquals(bundle.getString("Component_Name"), new DraroVik_2().onInstall(assets, codeBase));
    }

    @Test
    void dropPlacesTheDefaultButtonAndResetsEveryProperty()
    {
        DraroVik_2 component = new DraroVik_2();
        component.onInstall(assets, codeBase);
        component.SubmitName = "Old";
        component.UnixWindows = "Email";
        component.useremail = component.outputFile = component.PerlPath = "x";
        component.storageDir = component.cpCgiBinDir = "x";
        DLayout page = page("1");
        component.onDrop(page, new DRect(10, 20, 110, 44), 0);
        assertTrue(page.getObjects().isEmpty());

        component.onDrop(page, new DRect(10, 20, 110, 44), 1);
        DDrawFormButton button = (DDrawFormButton) page.getObjects().get(0);
        DRect rect = button.getObjectRect();
        assertEquals(List.of("Submit", 10, 20, 110, 44),
                     List.of(button.getText(), rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()));
        assertEquals(List.of("Submit", "0", "user@example.com", "webinfo.txt", "/usr/bin/perl", "assets/cgi-bin", "assets/webdata"),
                     List.of(get(component, "Button name"), get(component, "Publish to"), get(component, "E-mail address"),
                             get(component, "Output file"), get(component, "Perl path"),
                             get(component, "CGI-bin directory"), get(component, "Storage directory")));
    }

    @Test
    void inspectorRowsFollowTheTargetAndCountFieldsUpToTheFirstGap()
    {
        DraroVik_2 component = dropOn(page("1", "2", "3", "5"));
        set(component, "Publish to", "3");
        assertEquals(List.of("Button name", "Publish to", "E-mail address"), rows(component));

        set(component, "Publish to", "1");
        assertEquals(List.of("Button name", "Publish to", "Success URL", "Error URL", "Output file", "Perl path",
                             "CGI-bin directory", "Storage directory",
                             "Required field 1", "Required field 2", "Required field 3"), rows(component));

        set(component, "Required field 2", "0");
        set(component, "Publish to", "0");
        assertEquals(List.of("Button name", "Publish to", "Success URL", "Error URL", "Output file",
                             "CGI-bin directory", "Absolute storage path",
                             "Required field 1", "Required field 2", "Required field 3"), rows(component));
        assertEquals("0", get(component, "Required field 2"));
    }

    @Test
    void editsReachTheButtonReadBackAndTellTheInspector()
    {
        DLayout page = page("1", "2");
        DraroVik_2 component = dropOn(page);
        set(component, "Button name", "Send");
        set(component, "Publish to", "2");
        set(component, "Absolute storage path", "D:\\forms");
        set(component, "Absolute storage path", "");
        set(component, "Required field 2", "0");

        assertEquals("Send", ((DDrawFormButton) page.getObjects().get(0)).getText());
        assertEquals("2", get(component, "Publish to"));
        assertEquals("D:\\forms\\", get(component, "Absolute storage path"));
        assertEquals("0", get(component, "Required field 2"));
        assertEquals("1", get(component, "Required field 1"));
        assertEquals(4, changes);
    }

    @Test
    void leadingPrefixesOfFoldersAreStrippedWithAWarning()
    {
        DraroVik_2 component = dropOn(page());
        String shown = dialogs(() -> {
            set(component, "CGI-bin directory", "../db");
            set(component, "Storage directory", "/a");
        });
        assertEquals(List.of("db", "a"), List.of(get(component, "CGI-bin directory"), get(component, "Storage directory")));
        assertEquals(2, shown.split("Warning: " + bundle.getString("Bad_strings_warning_1"), -1).length - 1);

        shown = dialogs(() -> set(component, "Storage directory", ".././/forms/data"));
        assertEquals("forms/data", get(component, "Storage directory"));
        assertTrue(shown.startsWith("Warning: "));
        assertEquals("", dialogs(() -> set(component, "CGI-bin directory", "cgi/bin")));
        assertEquals("cgi/bin", get(component, "CGI-bin directory"));
    }
}
