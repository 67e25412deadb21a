/*
 * Drives the DraroVik_2 form component through the host API's install, drop, property, publish,
 * copy and delete calls, and checks what lands on the page, in the asset list and on disk. Helpers
 * build a page whose element names are the form's fields, drop the component at a fixed rectangle,
 * and read or edit properties by name. Dialogs are captured by swapping System.out, because
 * DMessageBox prints there. JUnit makes a fresh instance per test, so assets and changes start
 * empty. Files under Forms/cgi-bin in the working folder are shared, and each Unix or Mac publish
 * rewrites them.
 */
package DraroVik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs DraroVik_2 as the host does, on the host stand-in, with the project root as code base.
 */
class DraroVik_2Test
{
    /**
     * Dialog texts and the install name are compared against this bundle rather than literals, so
     * the tests don't depend on the wording.
     */
    static final ResourceBundle bundle = ResourceBundle.getBundle("DraroVik");
    /**
     * The working folder with a trailing separator, the form DDrawObj.getCodeBase documents; tests
     * must run where Forms/ is found.
     */
    static final String codeBase = Paths.get("").toAbsolutePath() + File.separator;
    /**
     * The folder the tests read generated config, MAC_form.cfg and Forms-Handler.cgi from after a
     * publish.
     */
    static final Path written = Paths.get(codeBase, "Forms", "cgi-bin");
    /**
     * Expected for three fields with field 2 required: "fields" is the count, "2a" TRUE marks
     * field 2, and each link location gets a ../../ prefix.
     */
    static final String hiddenInputs =
        "<INPUT TYPE=\"HIDDEN\" NAME=\"success\" VALUE=\"../../thanks.html\">\n"
        + "<INPUT TYPE=\"HIDDEN\" NAME=\"error\" VALUE=\"../../sorry.html\">\n"
        + "<INPUT TYPE=\"HIDDEN\" NAME=\"fields\" VALUE=\"3\">\n"
        + "<INPUT TYPE=\"HIDDEN\" NAME=\"filename\" VALUE=\"webinfo.txt\">\n"
        + "<INPUT TYPE=\"HIDDEN\" NAME=\"2a\" VALUE=\"TRUE\">\n";
    /**
     * GetAssetList prints modes in octal with a leading 0, and config has none; the FormAction
     * entry shows the path itself because setFormActionWithID registers it with an empty dir.
     */
    static final List<String> windowsAssets = List.of("thanks.html Link", "sorry.html Link",
        "assets/cgi-bin/Forms-Handler.cgi CGI 0705", "assets/cgi-bin/Buf.dll CGI 0705", "assets/cgi-bin/config CGI",
        Paths.get(codeBase, "Forms", "cgi-bin-NT", "Forms-Handler.cgi") + " FormAction");
    /**
     * Unlike Windows, the storage folder is listed as a SubDir, and the handler is the file
     * generated under written, not the template.
     */
    static final List<String> unixAssets = List.of("thanks.html Link", "sorry.html Link", "assets/webdata/ SubDir 0733",
        "assets/cgi-bin/Forms-Handler.cgi CGI 0755", written.resolve("Forms-Handler.cgi") + " FormAction");
    DAssetManager assets = new DAssetManager();
    int changes = 0;
    /**
     * Counts every OnPropertyChanged call, whatever index it gets.
     */
    IDInspector inspector = index -> changes++;

    DLayout page(String... fieldNames)
    {
        // IsElementName on these names decides which form fields exist.
        return new DLayout(assets, codeBase, fieldNames);
    }

    DraroVik_2 dropOn(DLayout page)
    {
        DraroVik_2 component = new DraroVik_2();
        component.onInstall(assets, codeBase);
        // Drop mode 1 is what places the button; dropPlacesTheDefaultButton... shows mode 0 adds
        // nothing.
        component.onDrop(page, new DRect(10, 20, 110, 44), 1);
        return component;
    }

    String get(DraroVik_2 component, String name)
    {
        // Reads pass mode 1 with an empty value and edits pass mode 0; the row index is always 0,
        // so these tests rely on the property name alone.
        return component.PropertyListener(name, "", 1, 0, inspector);
    }

    void set(DraroVik_2 component, String name, String value)
    {
        component.PropertyListener(name, value, 0, 0, inspector);
    }

    /** Three fields, field 2 required, success and error pages picked as the host's link picker does. */
    DraroVik_2 publishOn(DLayout page, String target)
    {
        DraroVik_2 component = dropOn(page);
        set(component, "Success URL", Integer.toString(assets.AddAsset("thanks.html", "Link", "")));
        set(component, "Error URL", Integer.toString(assets.AddAsset("sorry.html", "Link", "")));
        set(component, "Required field 2", "0");
        set(component, "Publish to", target);
        // Publishing comes after every edit; on a fresh manager the links get IDs 1 and 2. The "0"
        // for Required field 2 is what yields the 2a TRUE input, and the copy test shows "1" drops
        // it.
        component.onPublish(assets, 0);
        return component;
    }

    static List<Object> labelAndRect(DDrawFormButton button)
    {
        DRect rect = button.getObjectRect();
        // Label and rectangle in one list so a single assertEquals checks both; autoboxed ints
        // compare equal to literals like 10.
        return List.of(button.getText(), rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
    }

    static String htmlBefore(DLayout page)
    {
        // The dropped button is the first object added to the page.
        return page.getObjects().get(0).getHTMLBefore();
    }

    List<String> rows(DraroVik_2 component)
    {
        CStringArray names = new CStringArray(), types = new CStringArray();
        // Only the row names are kept, in the order onInspect set them; types are ignored.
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
        // Autoflush so every println reaches the buffer before it is read.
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
        // Junk values set before the drop prove the drop resets them all.
        component.SubmitName = "Old";
        component.UnixWindows = "Email";
        component.useremail = component.outputFile = component.PerlPath = "x";
        component.storageDir = component.cpCgiBinDir = "x";
        DLayout page = page("1");
        component.onDrop(page, new DRect(10, 20, 110, 44), 0);
        assertTrue(page.getObjects().isEmpty());

        component.onDrop(page, new DRect(10, 20, 110, 44), 1);
        DDrawFormButton button = (DDrawFormButton) page.getObjects().get(0);
        assertEquals(List.of("Submit", 10, 20, 110, 44), labelAndRect(button));
        assertEquals(List.of("Submit", "0", "user@example.com", "webinfo.txt", "/usr/bin/perl", "assets/cgi-bin", "assets/webdata"),
                     List.of(get(component, "Button name"), get(component, "Publish to"), get(component, "E-mail address"),
                             get(component, "Output file"), get(component, "Perl path"),
                             get(component, "CGI-bin directory"), get(component, "Storage directory")));
    }

    @Test
    void inspectorRowsFollowTheTargetAndCountFieldsUpToTheFirstGap()
    {
        // Fields 1, 2, 3 and 5: the gap at 4 caps the count at 3, so no row for field 5 is
        // expected.
        DraroVik_2 component = dropOn(page("1", "2", "3", "5"));
        set(component, "Publish to", "3");
        // Target "3" (e-mail) shows just three rows.
        assertEquals(List.of("Button name", "Publish to", "E-mail address"), rows(component));

        set(component, "Publish to", "1");
        assertEquals(List.of("Button name", "Publish to", "Success URL", "Error URL", "Output file", "Perl path",
                             "CGI-bin directory", "Storage directory",
                             "Required field 1", "Required field 2", "Required field 3"), rows(component));

        set(component, "Required field 2", "0");
        set(component, "Publish to", "0");
        // Target "0" swaps Perl path and Storage directory for Absolute storage path.
        assertEquals(List.of("Button name", "Publish to", "Success URL", "Error URL", "Output file",
                             "CGI-bin directory", "Absolute storage path",
                             "Required field 1", "Required field 2", "Required field 3"), rows(component));
        // The required answer survives the target change.
        assertEquals("0", get(component, "Required field 2"));
    }

    @Test
    void editsReachTheButtonReadBackAndTellTheInspector()
    {
        DLayout page = page("1", "2");
        // Five edits follow, but four inspector notifications are expected; the test pins that
        // count.
        DraroVik_2 component = dropOn(page);
        set(component, "Button name", "Send");
        set(component, "Publish to", "2");
        set(component, "Absolute storage path", "D:\\forms");
        set(component, "Absolute storage path", "");
        set(component, "Required field 2", "0");

        assertEquals("Send", ((DDrawFormButton) page.getObjects().get(0)).getText());
        assertEquals("2", get(component, "Publish to"));
        // The empty edit left the earlier value, which gained a trailing backslash.
        assertEquals("D:\\forms\\", get(component, "Absolute storage path"));
        assertEquals("0", get(component, "Required field 2"));
        // Untouched fields keep the default "1".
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
        // The leading ../ and / are removed, and each changed value brings one warning.
        assertEquals(List.of("db", "a"), List.of(get(component, "CGI-bin directory"), get(component, "Storage directory")));
        // Counts occurrences: split with limit -1 keeps the trailing empty piece, so pieces minus
        // one is the count.
        assertEquals(2, shown.split("Warning: " + bundle.getString("Bad_strings_warning_1"), -1).length - 1);

        // Repeated prefixes go too: ".././/forms/data" becomes "forms/data".
        shown = dialogs(() -> set(component, "Storage directory", ".././/forms/data"));
        assertEquals("forms/data", get(component, "Storage directory"));
        assertTrue(shown.startsWith("Warning: "));
        // A slash inside the path is kept and shows no dialog.
        assertEquals("", dialogs(() -> set(component, "CGI-bin directory", "cgi/bin")));
        assertEquals("cgi/bin", get(component, "CGI-bin directory"));
    }

    @Test
    void windowsPublishListsTheNtHandlerAndWritesTheAbsolutePath() throws Exception
    {
        DLayout page = page("1", "2", "3");
        publishOn(page, "0");
        assertEquals(hiddenInputs, htmlBefore(page));
        assertEquals(windowsAssets, assets.GetAssetList());
        assertEquals(Paths.get(codeBase, "Forms", "cgi-bin-NT", "Forms-Handler.cgi").toString(), page.getFormAction());
        // The Windows publish writes the absolute storage path into config.
        assertEquals("C:\\webdata\\", Files.readString(written.resolve("config")));
    }

    @Test
    void macPublishListsTheStorageFolderAndWritesItsColonPath() throws Exception
    {
        DLayout page = page("1", "2", "3");
        DraroVik_2 component = publishOn(page, "2");
        assertEquals(hiddenInputs, htmlBefore(page));
        assertEquals(List.of("thanks.html Link", "sorry.html Link", "assets/webdata/ SubDir 0733",
                             "assets/cgi-bin/Forms-Handler.cgi CGI 0705", "assets/cgi-bin/MAC_form.cfg CGI 0705",
                             Paths.get(codeBase, "Forms", "cgi-bin-mac", "Forms-Handler.cgi") + " FormAction"),
                     assets.GetAssetList());
        // The relative storage folder becomes a colon path: ":::" first, then each "/" turns into
        // ":" and a colon ends it.
        assertEquals("$STORAGEDIR=\":::assets:webdata:\";", Files.readString(written.resolve("MAC_form.cfg")));

        set(component, "Storage directory", "site.data/forms");
        component.onPublish(assets, 0);
        // Dots stay: "site.data/forms" gives ":::site.data:forms:".
        assertEquals("$STORAGEDIR=\":::site.data:forms:\";", Files.readString(written.resolve("MAC_form.cfg")));
    }

    @Test
    void unixPublishGeneratesTheHandlerWithThePerlPath() throws Exception
    {
        DLayout page = page("1", "2", "3");
        DraroVik_2 component = publishOn(page, "1");
        assertEquals(hiddenInputs, htmlBefore(page));
        assertEquals(unixAssets, assets.GetAssetList());
        String body = Files.readString(Paths.get(codeBase, "Forms", "cgi-bin-Unix", "Forms-Handler.cgi"));
        // Shebang from Perl path, then the STORAGEDIR line, then the Unix template body unchanged.
        assertEquals("#!/usr/bin/perl\n$STORAGEDIR=\"../../assets/webdata/\";" + body,
                     Files.readString(written.resolve("Forms-Handler.cgi")));

        set(component, "Perl path", "/opt/perl/bin/perl");
        component.onPublish(assets, 0);
        // A later publish rewrites the handler with the new Perl path.
        assertTrue(Files.readString(written.resolve("Forms-Handler.cgi")).startsWith("#!/opt/perl/bin/perl\n$STORAGEDIR="));
    }

    /** Posts the published form, with its hidden inputs, to the generated handler in a published site. */
    @Test
    void theGeneratedUnixHandlerStoresACompleteFormAndRefusesOneMissingARequiredField(@TempDir Path site) throws Exception
    {
        // Needs perl on the PATH.
        DLayout page = page("1", "2", "3");
        publishOn(page, "1");
        // The temp site lets the handler's ../../ paths resolve: from site/assets/cgi-bin,
        // ../../assets/webdata/ is site/assets/webdata.
        Path cgiBin = Files.createDirectories(site.resolve("assets/cgi-bin"));
        Files.createDirectories(site.resolve("assets/webdata"));
        Files.copy(written.resolve("Forms-Handler.cgi"), cgiBin.resolve("Forms-Handler.cgi"));
        // Turns each hidden input into &name=value so it rides along with the posted fields.
        String hidden = htmlBefore(page).replaceAll("<INPUT TYPE=\"HIDDEN\" NAME=\"([^\"]*)\" VALUE=\"([^\"]*)\">\n", "&$1=$2");

        // Field 3 may be empty; field 2 is given, so the success page is returned.
        assertEquals("Location: ../../thanks.html", post(cgiBin, "1=Ann+Lee&2=ann%40x.test&3=" + hidden));
        // Field 2 is empty, so the error page comes back and nothing is stored.
        assertEquals("Location: ../../sorry.html", post(cgiBin, "1=Bob&2=&3=hi" + hidden));
        // One stored line: fields decoded ("+" to space, %40 to @), joined by tabs, with a
        // trailing tab for the empty field 3.
        assertEquals(List.of("Ann Lee\tann@x.test\t"), Files.readAllLines(site.resolve("assets/webdata/webinfo.txt")));
    }

    static String post(Path cgiBin, String form) throws Exception
    {
        // Runs the handler as a CGI POST, with cgi-bin as the working folder so its relative paths
        // resolve.
        ProcessBuilder cgi = new ProcessBuilder("perl", "Forms-Handler.cgi").directory(cgiBin.toFile());
        // Perl's error output goes to the test log.
        cgi.redirectError(ProcessBuilder.Redirect.INHERIT);
        cgi.environment().put("REQUEST_METHOD", "POST");
        // form.length() equals the byte count only because the bodies here are ASCII.
        cgi.environment().put("CONTENT_LENGTH", Integer.toString(form.length()));
        Process process = cgi.start();
        process.getOutputStream().write(form.getBytes());
        // Closing stdin gives the script end of input.
        process.getOutputStream().close();
        String answer = new String(process.getInputStream().readAllBytes()).trim();
        // Exit status is checked after the output is read, so a full pipe cannot block the wait.
        assertEquals(0, process.waitFor());
        return answer;
    }

    @Test
    void emailPublishSetsAMailtoActionAndListsNoFile()
    {
        DLayout page = page("1");
        DraroVik_2 component = dropOn(page);
        set(component, "Publish to", "3");
        set(component, "E-mail address", "me@site.test");
        component.onPublish(assets, 0);
        // The action carries a closing quote and an ENCTYPE attribute, so plain-text encoding ends
        // up in the form tag.
        assertEquals("mailto:me@site.test\" ENCTYPE=\"Text/Plain", page.getFormAction());
        assertEquals(List.of(page.getFormAction() + " FormAction"), assets.GetAssetList());
        // E-mail needs no hidden inputs.
        assertEquals("", htmlBefore(page));
    }

    @Test
    void publishWithoutSuccessAndErrorPagesAlertsBothAndWritesNoHiddenInputs()
    {
        DLayout page = page("1");
        DraroVik_2 component = dropOn(page);
        String shown = dialogs(() -> component.onPublish(assets, 0));
        String warning = "  " + bundle.getString("Will_not_work_warning");
        // Each alert is its own println, so %n matches the platform line separator; two spaces
        // precede the shared warning.
        assertEquals(String.format("Alert: %s%s%nAlert: %s%s%n", bundle.getString("No_success_location"), warning,
                                   bundle.getString("No_failure_location"), warning), shown);
        assertEquals("", htmlBefore(page));
    }

    @Test
    void republishingWithAnotherTargetRemovesTheEarlierTargetsAssets()
    {
        DraroVik_2 component = publishOn(page("1", "2", "3"), "1");
        set(component, "Publish to", "0");
        component.onPublish(assets, 0);
        // Only the Unix assets go; the links keep their place ahead of the Windows ones.
        assertEquals(windowsAssets, assets.GetAssetList());
    }

    @Test
    void aCopyLivesOnItsOwnWithItsButtonRequiredAnswersAndAssets()
    {
        DLayout page = page("1", "2", "3");
        DraroVik_2 original = publishOn(page, "1");
        set(original, "Button name", "Send");
        // copyFields shares what the fields point to; onCopy must give the copy its own button and
        // state.
        DraroVik_2 copy = (DraroVik_2) original.copyFields();
        copy.onCopy();
        // The copy's button is the second object, with the original's label and rectangle.
        DDrawFormButton button = (DDrawFormButton) page.getObjects().get(1);
        assertEquals(List.of("Send", 10, 20, 110, 44), labelAndRect(button));

        set(copy, "Required field 2", "1");
        // The copy's required answers are its own.
        assertEquals("0", get(original, "Required field 2"));
        copy.onPublish(assets, 0);
        assertEquals(hiddenInputs.replace("<INPUT TYPE=\"HIDDEN\" NAME=\"2a\" VALUE=\"TRUE\">\n", ""), button.getHTMLBefore());
        copy.onFinalize();
        // Deleting the copy removes only what its publish added, leaving the original's Unix
        // assets.
        assertEquals(unixAssets, assets.GetAssetList());
        original.onFinalize();
        // The links belong to the picker and stay.
        assertEquals(List.of("thanks.html Link", "sorry.html Link"), assets.GetAssetList());
    }

    @Test
    void deleteRemovesNothingBeforeAPublishAndAllItPublishedAfterOne()
    {
        DraroVik_2 unpublished = new DraroVik_2();
        // Never installed nor published, yet deleting it must not fail.
        unpublished.onDrop(page("1"), new DRect(10, 20, 110, 44), 1);
        unpublished.onFinalize();

        DraroVik_2 component = publishOn(page("1", "2", "3"), "0");
        // Removes every asset the publish added.
        component.onFinalize();
        assertEquals(List.of("thanks.html Link", "sorry.html Link"), assets.GetAssetList());
    }

    /** A component saved by an older version: its legacy fields and its field count. */
    @Test
    void legacyFieldsMoveOnTheFirstReadAndNeverOverwriteLaterEdits()
    {
        DraroVik_2 component = dropOn(page("1", "2"));
        component.SuccessURL = 7;
        component.cpErrorURL = 5;
        component.reqField = new boolean[] { false, true };
        component.reqFieldCount = 2;
        // The first read moves the legacy values: link IDs 7 and 5, and reqField[1] true shows as
        // "0" for field 2.
        assertEquals(List.of("7", "5", "0"),
                     List.of(get(component, "Success URL"), get(component, "Error URL"), get(component, "Required field 2")));
        // The legacy fields are cleared, so a second read cannot move them again.
        assertEquals(List.of(0, 0), List.of(component.SuccessURL, component.ErrorURL));
        assertNull(component.reqField);

        set(component, "Success URL", "9");
        set(component, "Required field 2", "1");
        // Dialogs are captured only to keep them out of the output.
        dialogs(() -> component.onPublish(assets, 0));
        // Edits after the move outlive a publish.
        assertEquals(List.of("9", "1"), List.of(get(component, "Success URL"), get(component, "Required field 2")));
    }
}
