/*
 * Places a form submit button on a layout and, on publish, registers a form-handler CGI and its
 * configuration as site assets, or points the form at a mailto address. onInstall and onPublish
 * supply the asset manager, onDrop creates the button and the asset table, and onInspect and
 * PropertyListener expose properties keyed by labels from the bundle. onPublish removes the
 * previous publish's assets, adds new ones for the chosen target, writes hidden input tags before
 * the button and sets the layout's form action; onFinalize removes what the last publish recorded.
 * The required-field table is resized from the count of layout elements named "1", "2" and so on.
 */
package DraroVik;

import com.netobjects.nfc.api.CStringArray;
import com.netobjects.nfc.api.ComponentApp;
import com.netobjects.nfc.api.DAssetManager;
import com.netobjects.nfc.api.DDrawFormButton;
import com.netobjects.nfc.api.DFile;
import com.netobjects.nfc.api.DLayout;
import com.netobjects.nfc.api.DMessageBox;
import com.netobjects.nfc.api.DRect;
import com.netobjects.nfc.api.IDInspector;

import java.util.ResourceBundle;

/**
 * Form-handler component: places a submit button and, on publish, adds the handler CGI and its
 * config for Windows, Mac or Unix, or sets a mailto action. All labels and property names come
 * from the DraroVik bundle.
 */
public class DraroVik_2 extends ComponentApp
{
    DMessageBox msg = new DMessageBox();
    /**
     * Shows the warning raised when prefix stripping changes a CGI-bin or storage directory the
     * user entered.
     */
    DMessageBox db = new DMessageBox();       // dialog box
    DMessageBox d = new DMessageBox();
    /**
     * Both hold asset IDs of linked pages, parsed as base-10 integers from the inspector's Link
     * values; 0 means nothing is linked, which makes ComposeHiddenInputTags alert and emit no
     * tags.
     */
    int cpSuccessURL = 0;                     // success url
    int cpErrorURL = 0;                       // error url

    /**
     * Older-model fields: migrationPatch moves any nonzero value into cpErrorURL or cpSuccessURL
     * and then zeroes them.
     */
    int ErrorURL = 0;
    int SuccessURL = 0;

    /**
     * Fallbacks that onInspect and onPublish re-create when null, and from which the working
     * storage and absolute-path values are reset.
     */
    String StorageDirConst = "assets/webdata";    // constants
    String CgiBinDirConst = "assets/cgi-bin";
    String PCAbsolutePathConst = "C:\\webdata\\";
	
    /**
     * Read from the bundle when the object is constructed; onDrop reads them again.
     */
    String useremail = ResourceBundle.getBundle("DraroVik").getString("Default_User_Email");      // default e-mail address
    String SubmitName = ResourceBundle.getBundle("DraroVik").getString("Default_Button_Name");    // default button name
    String outputFile = "webinfo.txt";        // default output file
    /**
     * The target is compared against the bundle strings Publish_Windows, Publish_Unix, Publish_Mac
     * and Publish_Email; the Publish_to setter always stores one of those bundle strings.
     */
    String UnixWindows = "Windows";           // default publish target
    String PerlPath = "/usr/bin/perl";        // default Perl interpreter path
    /**
     * storageDir is a site-relative directory for form data on Mac and Unix; cpCgiBinDir is the
     * directory every CGI and config asset is added under.
     */
    String storageDir = "assets/webdata";         // storage directory
    String cpCgiBinDir = "assets/cgi-bin";        // CGI-bin directory
    /**
     * Written into the Windows config file; the Absolute_Path_Storage setter keeps a trailing
     * backslash on it.
     */
    String PCAbsolutePath = "C:\\webdata\\";

    /**
     * Stays null until onInstall or onPublish runs; cleanPath, ComposeHiddenInputTags and onCopy
     * all call through it.
     */
    DAssetManager am = null;                  // Asset manager
    DDrawFormButton cdp;                      // this pointer for current button
    int ImageID;                              // ID for the image object to delete
    int perlScriptID;                         // ID of the perl script to delete
    String codeBase;

    /**
     * Size of assetControl. One publish records at most three entries.
     */
    final static int MAXASSET = 50;           // Maximum number of assets to track
    /**
     * Set by the first onPublish; gates asset removal both at the next publish and in onFinalize.
     */
    boolean published = false;                // Remember if we have published
    
    /**
     * Entry k belongs to the layout element named k+1; true means required. Its length is kept
     * equal to reqFieldCount.
     */
    boolean cpReqField[];           // Required field answer table
    /**
     * Older-model table, copied into cpReqField by migrationPatch and then cleared.
     */
    boolean reqField[] = null;
    int reqFieldCount = 0;                    // Number of required fields
    /**
     * Holds the IDs of the assets added by the last publish in entries 0 to assetCount-1;
     * allocated only in onDrop and onCopy.
     */
    int assetControl[];                 // asset control table, used to remove assets
    int assetCount = 0;                       // asset counter
    int tAssetCount = 0;                      // temp. asset counter variable
    /**
     * onPublish first stores the handler CGI asset here, then overwrites it with the ID returned
     * by setFormActionWithID, so later removals act on that ID; the CGI asset itself stays listed
     * in assetControl.
     */
    int actionCGIAsset = 0;			 // asset ID of the action CGI
    DRect rect;

    /**
     * Prefixes a site-root-relative path with one "../" per directory of the CGI asset's location,
     * so the handler can reach it. Example: location "./assets/cgi-bin/Forms-Handler.cgi" is
     * stripped to "assets/cgi-bin/Forms-Handler.cgi", which has two slashes, so "thanks.html"
     * becomes "../../thanks.html".
     */
    String cleanPath(String path, int CGIAsset, int context)
    {
      String CGIPath = am.GetAssetLocation(CGIAsset, context, 1);
      String cutString = "./";
      if (cutString.compareTo(CGIPath.substring(0,2)) == 0) {
        CGIPath = CGIPath.substring(2);
      }
      // Every leading "../" is dropped so the slash count starts at the site root.
      cutString = "../";
      while (cutString.compareTo(CGIPath.substring(0,3)) == 0) {
        CGIPath = CGIPath.substring(3);
      }

      String relativeToRoot = ""; // no relative prefix for javascript: URLs
      String jscript = "javascript";
      // The length test keeps substring(0, 10) from throwing on paths shorter than ten characters;
      // a path starting with "javascript" is returned unprefixed.
      if (!(path.length() >= 10 && jscript.compareTo(path.substring(0, 10)) == 0)) {
        relativeToRoot = getRelativeToRoot(CGIPath);
      }
      
      return relativeToRoot + path;
    }

    // This function adds the form hidden input tags.  The tags hold the success location,
    //  the error location, the number of text input boxes, the output file name and the required fields
    String ComposeHiddenInputTags(int context, int cgiAsset)  {

        DMessageBox msg = new DMessageBox();

        // The alert texts are built up front so that both missing-link alerts can be shown in a
        // single call.
        String commonErrorMsg = ResourceBundle.getBundle("DraroVik").getString("Will_not_work_warning");

        String noFailureSpecified =
                    ResourceBundle.getBundle("DraroVik").getString("No_failure_location")
                    + "  " + commonErrorMsg;

        String noSuccessSpecified =
                    ResourceBundle.getBundle("DraroVik").getString("No_success_location")
                    + "  " + commonErrorMsg;

        // Resolves the two linked asset IDs to location strings for the publish context being
        // generated.
        String successLoc = am.GetAssetLocation (cpSuccessURL, context, 1);
        String errorLoc = am.GetAssetLocation (cpErrorURL, context, 1);

        // Both checks run before returning, so the user sees every missing link at once; returning
        // "" leaves the button with no hidden tags.
        boolean fail = false;
        if (successLoc == null || successLoc.length() == 0) {
          msg.Alert(noSuccessSpecified);
          fail = true;
        }
        if (errorLoc == null || errorLoc.length() == 0) {
          msg.Alert(noFailureSpecified);
          fail = true;
        }
        if (fail) {

          return("");
        }

        // One leading "./" and then every leading "../" are removed to bring the location back to
        // the site root before cleanPath re-prefixes it. Example: "../../thanks.html" becomes
        // "thanks.html". The length guards keep short strings from throwing.
        String cutString = "./";
        if (successLoc.length() >= 2 && cutString.compareTo(successLoc.substring(0,2)) == 0) {
          successLoc = successLoc.substring(2);
        }
        if (errorLoc.length() >= 2 && cutString.compareTo(errorLoc.substring(0,2)) == 0) {
          errorLoc = errorLoc.substring(2);
        }

        cutString = "../";

          while (successLoc.length() >= 3 && cutString.compareTo(successLoc.substring(0,3)) == 0) {
            successLoc = successLoc.substring(3);
          }
          while (errorLoc.length() >= 3 && cutString.compareTo(errorLoc.substring(0,3)) == 0) {
            errorLoc = errorLoc.substring(3);
          }
        boolean successLocIsExternal = isExternal(successLoc);
        boolean errorLocIsExternal = isExternal(errorLoc);
        String hold;

        if (successLocIsExternal) { // is external
          hold = "<INPUT TYPE=\"HIDDEN\" NAME=\"success\" VALUE=\"" +
                       successLoc  + "\">\n";
        } else {
          hold = "<INPUT TYPE=\"HIDDEN\" NAME=\"success\" VALUE=\"" +
                       cleanPath(successLoc, cgiAsset, context)  + "\">\n";
        }
        if (errorLocIsExternal) {
          hold += "<INPUT TYPE=\"HIDDEN\" NAME=\"error\" VALUE=\"" +
                       errorLoc + "\">\n";
        } else {
          hold += "<INPUT TYPE=\"HIDDEN\" NAME=\"error\" VALUE=\"" +
                       cleanPath(errorLoc, cgiAsset, context) + "\">\n";
        }

        // "fields" carries the number of numbered elements on the layout, not the number marked
        // required.
        hold += "<INPUT TYPE=\"HIDDEN\" NAME=\"fields\" VALUE=\"" +
                         reqFieldCount + "\">\n";

        hold += "<INPUT TYPE=\"HIDDEN\" NAME=\"filename\" VALUE=\"" +
                    outputFile + "\">\n"; // output file name
        // Each required element gets a tag named by its number plus "a"; for example, element "2"
        // (k = 1) gives NAME="2a". Indexing is safe because countElementsOnSameLayoutAsButton
        // keeps cpReqField at reqFieldCount entries.
        for (int k=0; k < reqFieldCount; k++) {
        	if (cpReqField[k]) {
        		hold += "<INPUT TYPE=\"HIDDEN\" NAME=\"" + (k+1) + "a\"" + " VALUE=\"TRUE\">\n";
        	}
        }
        return(hold);
    }

    /**
     * Counts elements named "1", "2", ... and stops at the first gap, so names "1", "2", "4" give
     * 2. It then resizes cpReqField to that count, keeping the flags of surviving indices, and
     * updates reqFieldCount.
     */
    int countElementsOnSameLayoutAsButton() // and resize the required field table
    {
      DLayout cidLayout = cdp.getLayout();

      int count = 1;
      int tempCounter = 0;
      // Concatenating with an empty string yields the decimal element name, for example "3".
      while(cidLayout.IsElementName(new String()+count)) {
          count++;
      }
      // The loop stops one past the last name that exists.
      count--;
      // On first use, every field starts out not required.
      if (cpReqField == null) {
          cpReqField = new boolean[count];
          for (tempCounter = 0; tempCounter < count; tempCounter++) {
              cpReqField[tempCounter] = false;
          }
          reqFieldCount = count;
          return (count);
      }
      int minCount = min(reqFieldCount,count);
      boolean tempField[] = cpReqField;
      cpReqField = new boolean[count];
      for (tempCounter = 0; tempCounter < minCount; tempCounter++) {
          cpReqField[tempCounter] = tempField[tempCounter];
      }
      // Only when the count grew are the new slots cleared. Example: reqFieldCount 3 and count 5
      // copies 3 flags and clears indices 3 and 4; count 2 copies 2 and skips this loop, which
      // would otherwise run past the new array.
      if (reqFieldCount != max(reqFieldCount,count)) {
        for(; tempCounter<max(reqFieldCount,count); tempCounter++) {
            cpReqField[tempCounter] = false;
        }
      }
      reqFieldCount = count;
      return (count);
    }

    /**
     * PropertyListener matches events against this exact label, so onInspect and both loops in
     * PropertyListener must build it the same way.
     */
    String getFieldName(int i)
    {
      return(ResourceBundle.getBundle("DraroVik").getString("Required_field") +" "+ (i+1));
    }

    /**
     * Returns "::" plus one ":" per colon in the path, after dropping a trailing "/"; an empty
     * path gives "". Example: "assets:cgi-bin" has one colon and gives ":::".
     */
    private String getMacRelativeToRoot(String path)
    {
      String result = new String("::");
      int pathLength = path.length();
      if (pathLength == 0) return("");
      String lastChar = path.substring(pathLength - 1, pathLength);
      if (lastChar.compareTo("/") == 0) {
          path = path.substring(0, pathLength -1);
          pathLength = path.length();
      }
      for (int i=0; i< pathLength; i++) {
          if (path.substring(i, i+1).compareTo(":") == 0) {
              result = result + ":";
          }
      }
      return (result);
    }

    /**
     * Like getRelativeToRoot but emits "..\" per "/": "a/b/" gives "..\..\"; an empty path gives
     * null.
     */
    private String getNTRelativeToRoot(String path)
    {
      String result = new String();
      int pathLength = path.length();
      if (pathLength == 0) return(null);
      String firstTwoChars = path.substring(0, 2);
      if (firstTwoChars.compareTo("./") == 0) {
          path = path.substring(2, pathLength -1);
      }

      pathLength = path.length();
      for (int i=0; i< pathLength; i++) {
          if (path.substring(i, i+1).compareTo("/") == 0) {
              result = result + "..\\";
          }
      }
      pathLength = result.length();
      String lastChar = result.substring(pathLength - 1, pathLength);
      if (lastChar.compareTo("\\") != 0) {
        result = result + "\\";
      }
      return (result);
    }


    /**
     * Returns one "../" per "/" in the path and null for an empty path. Example: "assets/cgi-bin/"
     * has two slashes and gives "../../". With a leading "./" the last character is cut too, so
     * "./a/b/" becomes "a/b" and gives "../".
     */
    private String getRelativeToRoot(String path)
    {
      String result = new String();
      int pathLength = path.length();
      if (pathLength == 0) return(null);
      String firstTwoChars = path.substring(0, 2);
      if (firstTwoChars.compareTo("./") == 0) {
          path = path.substring(2, pathLength -1);
      }
      pathLength = path.length();
      for (int i=0; i< pathLength; i++) {
          if (path.substring(i, i+1).compareTo("/") == 0) {
              result = result + "../";
          }
      }
      pathLength = result.length();
      String lastChar = result.substring(pathLength - 1, pathLength);
      if (lastChar.compareTo("/") != 0) {
        result = result + "/";
      }
      return (result);
    }

    boolean isExternal(String url)
    {
        for (int i=0; i< url.length() -1; i++) {
            String curChar = url.substring(i, i+1);
            if (curChar.compareTo("/") == 0 && url.substring(i+1, i+2).compareTo("/") == 0) {
                return true;
            }
        }
        return false;
    }

    int max(int i, int j)
    {
        if (i > j) return i;
        return j;
    }

    /**
     * Moves older-model values into the current fields, then clears the old ones, so every later
     * call changes nothing. PropertyListener and onPublish call it first so that objects saved
     * under the older model are converted before use.
     */
    public void migrationPatch()
    {
      // A zero old value leaves the current one alone.
      if (ErrorURL != 0)
          cpErrorURL = ErrorURL;
      if (SuccessURL != 0)
          cpSuccessURL = SuccessURL;
      if (reqField != null) {
          int length = reqField.length;
          cpReqField = new boolean[length];
          for (int i = 0; i<length; i++) {
              cpReqField[i] = reqField[i];
              
          }
      }

      SuccessURL = 0;
      ErrorURL = 0;
      reqField = null;
    }

    int min(int i, int j)
    {
        if (i < j) return i;
        return j;
    }

    /**
     * The rectangle and layout must be read from the old button before cdp is replaced: the new
     * button takes the old one's label and rect and goes on its layout, as onDrop places one. The
     * required table is rebuilt at reqFieldCount length, and the copy tracks copies of the
     * original's assets and form action, so it shares none of them with the original.
     */
    public void onCopy()
    {
        SubmitName = new String (SubmitName);
        outputFile = new String (outputFile);
        PerlPath = new String (PerlPath);
        storageDir = new String (storageDir);
        codeBase = new String (codeBase);
        rect = cdp.getObjectRect();
        DLayout layout = cdp.getLayout();
        cdp = new DDrawFormButton();
        cdp.setText(SubmitName);
        cdp.SetPositionRect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom());
        layout.AddObject(cdp);
        // Rebuilds the table at exactly reqFieldCount entries; with a null table and a count of 0
        // the loop does not run.
        boolean temp[] = new boolean[reqFieldCount];
        int i = 0;
        for (; i< reqFieldCount; i++) {
            temp[i] = cpReqField[i];
        }
        cpReqField = temp;

        // Clone gives the copy its own array, so the writes below do not change the original's
        // table.
        assetControl = assetControl.clone();
        actionCGIAsset = am.CopyAsset(actionCGIAsset);
        // assetCount is kept, so the copy's table covers the same number of entries.
        tAssetCount = 0;
        // Every tracked asset is copied for the new object, which keeps the copies' IDs.
        while (tAssetCount < assetCount) {
            assetControl[tAssetCount] = am.CopyAsset(assetControl[tAssetCount]);
            tAssetCount++;
        }
    }

    public void onDrop(DLayout layout, DRect r, int fDrop)
    {
        // Any other drop mode leaves the object without a button or an asset table.
        if (fDrop != 1)
        return;
        int tCount = 0;

        // onPublish and onCopy index into this table, so the object must be dropped before either
        // runs.
        assetControl = new int[MAXASSET];
        for (tCount = 0; tCount < MAXASSET; tCount++)
        assetControl[tCount] = 0;           // no asset to remove

        // Restores every property default, so a dropped object starts fresh whatever it held
        // before.
        useremail = ResourceBundle.getBundle("DraroVik").getString("Default_User_Email");      // default e-mail address
        SubmitName = ResourceBundle.getBundle("DraroVik").getString("Default_Button_Name");    // default button name
        outputFile = "webinfo.txt";        // default output file
        UnixWindows = "Windows";           // default publish target
        PerlPath = "/usr/bin/perl";        // default Perl interpreter path
        storageDir = "assets/webdata";         // storage directory
        cpCgiBinDir = "assets/cgi-bin";        // CGI-bin directory

        cdp = new DDrawFormButton();// this pointer for current button
        cdp.setText(SubmitName);    //<INPUT TYPE="SUBMIT" VALUE="Submit" NAME="button">
        // The button takes the drop rectangle and is added to the layout the component was dropped
        // on.
        cdp.SetPositionRect(r.getLeft(), r.getTop(), r.getRight(), r.getBottom());
        layout.AddObject(cdp);      // Attach this IO object to the layout object
    }

    /**
     * Runs only after a publish; removes the ID in actionCGIAsset, which onPublish last set from
     * setFormActionWithID, and every entry in the asset table.
     */
    protected void onFinalize()
    {
        if (!published) return;
        am.RemoveAsset(actionCGIAsset);
        tAssetCount = 0;
        while (tAssetCount < assetCount) {
            am.RemoveAsset(assetControl[tAssetCount]);
            tAssetCount++;
        }
    }

    /**
     * Each Names.Set is paired with the Types.Set that follows it, and that order gives the
     * inspector its rows. "Set(...)" types list their choices from the bundle, while "Link" rows
     * hold asset IDs.
     */
    public void onInspect(CStringArray Names, CStringArray Types)
    {
        Names.Set(ResourceBundle.getBundle("DraroVik").getString("Button_Name"));
        Types.Set("String");

        Names.Set(ResourceBundle.getBundle("DraroVik").getString("Publish_to"));
        Types.Set("Set("+ResourceBundle.getBundle("DraroVik").getString("Publish_to_List")+")");

        // The e-mail target shows only the address; the other targets show links, output file,
        // CGI-bin and storage rows instead.
        if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Email")) == 0 ) {
          Names.Set(ResourceBundle.getBundle("DraroVik").getString("Email_Address"));
          Types.Set("String");
        }

        if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Email")) != 0) {
        	Names.Set(ResourceBundle.getBundle("DraroVik").getString("Success_URL"));
        	Types.Set("Link");
        	Names.Set(ResourceBundle.getBundle("DraroVik").getString("Error_URL"));
        	Types.Set("Link");
        	Names.Set(ResourceBundle.getBundle("DraroVik").getString("Output_File"));    //<INPUT TYPE="HIDDEN" NAME="filename" VALUE="webinfo.txt">
        	Types.Set("String");
        }

        // The Perl path is shown only for Unix, since only the Unix publish writes it into the
        // handler's first line.
        if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Unix")) == 0 ) { // portable perl script path
            Names.Set(ResourceBundle.getBundle("DraroVik").getString("Perl_Path"));
            Types.Set("String");
        }

        if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Email")) != 0) { // Set the CGI-Bin Directory
        	Names.Set(ResourceBundle.getBundle("DraroVik").getString("CGI-Bin_Directory"));
        	Types.Set("String");
        }
        else {
        	// In e-mail mode the CGI-bin row is hidden, so null values are reset here instead.
        	if (CgiBinDirConst == null) CgiBinDirConst = "assets/cgi-bin";
        	if (cpCgiBinDir == null) cpCgiBinDir = CgiBinDirConst;

        }

        if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Email")) != 0) { // test if publish email or not

            // Windows labels the storage row Absolute_Path_Storage, which PropertyListener maps to
            // PCAbsolutePath; the other targets use Storage_Directory, mapped to storageDir.
            if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Windows")) == 0) {
               Names.Set(ResourceBundle.getBundle("DraroVik").getString("Absolute_Path_Storage")); // local windows storage directory name
            } else {
               Names.Set(ResourceBundle.getBundle("DraroVik").getString("Storage_Directory")); // unix relative storage directory name
            }
            Types.Set("String");


          // One inspector control per required field
          int fieldCount = countElementsOnSameLayoutAsButton();
          int marker = 0;
          for (; marker < fieldCount; marker++) {
              Names.Set(getFieldName(marker));
              Types.Set("Set("+ResourceBundle.getBundle("DraroVik").getString("True_False_List")+")");
          }
      }

      // A null constant is rebuilt and the working value reset from it; a non-null constant leaves
      // storageDir untouched.
      if (StorageDirConst == null) {
      	StorageDirConst = "assets/webdata";
      	storageDir = StorageDirConst;
      }

      if (PCAbsolutePathConst == null) {
      	PCAbsolutePathConst = "C:\\webdata\\";
      	PCAbsolutePath = PCAbsolutePathConst;
      }


    }

    /**
     * Keeps the asset manager and code base for later calls and returns the component's display
     * name.
     */
    public String onInstall(DAssetManager asm, String codeBaseOut)
    {
        am = asm;   // Asset Manager
        codeBase = codeBaseOut;
        return (ResourceBundle.getBundle("DraroVik").getString("Component_Name"));
    }

    public void onPublish(DAssetManager asm, int context) // publish
    {

        // The manager passed in here replaces any earlier one and is used for this whole publish.
        am = asm;                                 // Asset Manager

        migrationPatch();  // last ditch attempt to update old object data model
                            // after new component has been installed

        // Place a default value in any empty property

        if (UnixWindows == null) UnixWindows = ResourceBundle.getBundle("DraroVik").getString("Publish_Windows");

        if (useremail == null) useremail = ResourceBundle.getBundle("DraroVik").getString("Default_User_Email");

        if (cpCgiBinDir == null) cpCgiBinDir = "assets/cgi-bin";

        if (storageDir == null) storageDir = "assets/webdata";

        if (PCAbsolutePathConst == null) {
        	PCAbsolutePathConst = "C:\\webdata\\";
        	PCAbsolutePath = PCAbsolutePathConst;
        }

        // The code base is the root for the handler templates, so files are read from FusionPath +
        // "Forms" + separator + subfolder.
        codeBase = cdp.getCodeBase();

        String FusionPath = codeBase;

        DLayout cidLayout = cdp.getLayout();
        String cgiPath = "";

        // Called for its side effect: reqFieldCount and cpReqField must match the layout before
        // the hidden tags are built.
        countElementsOnSameLayoutAsButton();

        DFile file = new DFile();
        DFile fileFrom = new DFile();
        DFile theScript = new DFile();                  // path file
        // The platform path separator is used only to build the local template paths.
        String pathChar = theScript.GetPathChar();

        String localPath = "";

        // Assets from the previous publish are removed so that republishing does not pile up
        // copies; the table then restarts at entry 0.
        if (published) {                    // clean up old asset table
            asm.RemoveAsset(actionCGIAsset);
            tAssetCount = 0;
            while (tAssetCount < assetCount) {
                asm.RemoveAsset(assetControl[tAssetCount]);
                tAssetCount++;
            }
        }

        assetCount = 0;                     // reset asset table
        published = true;                   // remember we are publishing

        // do Windows NT publish
        if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Windows")) == 0) {
            // The Windows target records three assets: the handler, its DLL and the config file,
            // all under cpCgiBinDir.
            actionCGIAsset = asm.AddAsset(FusionPath + "Forms" + pathChar + "cgi-bin-NT" + pathChar + "Forms-Handler.cgi", "CGI", cpCgiBinDir);
            assetControl[assetCount] = actionCGIAsset;
            asm.SetPublishAssetMode(assetControl[assetCount++], 0x01C5);
            cgiPath = am.GetAssetRelativeLocation(actionCGIAsset, context, 0);
            assetControl[assetCount] = asm.AddAsset(FusionPath + "Forms"+ pathChar + "cgi-bin-NT" + pathChar + "Buf.dll", "CGI", cpCgiBinDir);
            asm.SetPublishAssetMode(assetControl[assetCount++], 0x01C5);
            // The form action is later set to this full local path.
            localPath = FusionPath + "Forms"+ pathChar + "cgi-bin-NT" + pathChar + "Forms-Handler.cgi"; // leave full path on local machine
            // The hidden tags are emitted as HTML before the button, inside the form.
            cdp.setHTMLBefore(ComposeHiddenInputTags(context, actionCGIAsset));
            // The config holds only PCAbsolutePath. It is written into the shared cgi-bin template
            // folder and closed before being added as an asset.
            file.Open(FusionPath + "Forms" + pathChar + "cgi-bin" + pathChar + "config", 0x1001);
            file.WriteString(PCAbsolutePath, -1);                   // storage dir
            file.Close();
            assetControl[assetCount] = asm.AddAsset(FusionPath + "Forms"+ pathChar +"cgi-bin" + pathChar + "config", "CGI", cpCgiBinDir);
            assetCount++;
        }
        // do MacOS publish
        else if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Mac")) == 0) {        /*********************   MAC SECTION   *****************************/
            // The Mac target records three assets: the storage subdirectory, the handler and
            // MAC_form.cfg.
            assetControl[assetCount] = asm.AddAsset(storageDir + pathChar + "", "SubDir", "");
            asm.SetPublishAssetMode(assetControl[assetCount++], 0x01DB);
            actionCGIAsset = am.AddAsset(FusionPath+"Forms" + pathChar +
                "cgi-bin-mac" + pathChar + "Forms-Handler.cgi","CGI", cpCgiBinDir);
            cgiPath = asm.GetAssetRelativeLocation(actionCGIAsset, context, 0);
            assetControl[assetCount] = actionCGIAsset;
            asm.SetPublishAssetMode(assetControl[assetCount++], 0x01C5);
            localPath = FusionPath+"Forms" + pathChar +
                "cgi-bin-mac" + pathChar + "Forms-Handler.cgi";        // leave full path on local machine
            cdp.setHTMLBefore(ComposeHiddenInputTags(context, actionCGIAsset));
            file.Open(FusionPath+"Forms" + pathChar + "cgi-bin" + pathChar + "MAC_form.cfg", 0x1001);
            // Example: cpCgiBinDir "assets/cgi-bin" gives ":::" and storageDir "assets/webdata"
            // gives "assets:webdata", so the line written is $STORAGEDIR=":::assets:webdata:";.
            file.WriteString("$STORAGEDIR=\"" + getMacRelativeToRoot(Unix2MacPath(cpCgiBinDir)) + Unix2MacPath(storageDir) + ":\";", -1);         // Storage directory relative to the cgi-bin directory
            assetControl[assetCount] = asm.AddAsset(FusionPath+"Forms" + pathChar + "cgi-bin" + pathChar + "MAC_form.cfg","CGI", cpCgiBinDir);
            asm.SetPublishAssetMode(assetControl[assetCount++], 0x01C5);
            file.Close();
        }
        // do Unix publish
        else if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Unix")) == 0) {
            // The Unix target records two assets: the storage subdirectory and the generated
            // handler.
            assetControl[assetCount] = asm.AddAsset(storageDir + pathChar + "", "SubDir", "");
            asm.SetPublishAssetMode(assetControl[assetCount++], 0x01DB);
            actionCGIAsset = asm.AddAsset(FusionPath+"Forms" + pathChar + "cgi-bin" + pathChar + "Forms-Handler.cgi", "CGI", cpCgiBinDir);
            cgiPath = am.GetAssetRelativeLocation(actionCGIAsset, context, 0);
            assetControl[assetCount] = actionCGIAsset;
            asm.SetPublishAssetMode(assetControl[assetCount++], 0x01ED);
            localPath = FusionPath+"Forms" + pathChar + "cgi-bin" + pathChar + "Forms-Handler.cgi"; // leave full path on local machine
            // The handler is generated in the cgi-bin folder from the cgi-bin-Unix template: a
            // "#!" line with PerlPath, then the STORAGEDIR line, then up to 10000 characters read
            // from the template.
            fileFrom.Open(FusionPath+"Forms" + pathChar + "cgi-bin-Unix" + pathChar + "Forms-Handler.cgi", 0x0000);
            file.Open(FusionPath+"Forms" + pathChar + "cgi-bin" + pathChar + "Forms-Handler.cgi", 0x1001);
            file.WriteString("#!" + PerlPath + "\n", -1);
            int cgibinLength = cpCgiBinDir.length();
            String theCgibindir;
            // A trailing "/" is ensured so that getRelativeToRoot counts the last segment too:
            // "assets/cgi-bin" becomes "assets/cgi-bin/", giving "../../" and
            // $STORAGEDIR="../../assets/webdata/";.
            if ((cpCgiBinDir.substring(cgibinLength-1, cgibinLength).compareTo("/")) != 0) {
            	theCgibindir = cpCgiBinDir + "/";
            }
            else {
            	theCgibindir = cpCgiBinDir;
            }
            file.WriteString("$STORAGEDIR=\"" + getRelativeToRoot(theCgibindir) + storageDir + "/\";", -1); // this is the relative path from cgi-bin
            file.WriteString(fileFrom.ReadString(10000), -1);
            file.Close();
            fileFrom.Close();
            cdp.setHTMLBefore(ComposeHiddenInputTags(context, actionCGIAsset));
        }


        // In e-mail mode the action carries its own quote before ENCTYPE and none after
        // Text/Plain, so ENCTYPE forms a separate attribute only when the layout wraps the action
        // value in quotes.
        if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Email")) == 0) { // mailto
            cgiPath = "mailto:" + useremail;
            actionCGIAsset = cidLayout.setFormActionWithID(    // set the form action
                                      cgiPath + "\" ENCTYPE=\"Text/Plain" );
        } else {

            // For the CGI targets the action is the local handler path worked out above; the ID
            // returned replaces actionCGIAsset.
            actionCGIAsset = cidLayout.setFormActionWithID (  // set the form action
                                      localPath  );
        }

    }

    /**
     * With Get == 1 the matching property is returned as a string; otherwise Value is stored.
     * Events are matched against the same bundle labels onInspect registers. A matched read
     * returns at once, while a set, or a read that matches nothing, ends by notifying the
     * inspector.
     */
    public String PropertyListener(String Event, String Value, int Get, int propIndex, IDInspector insp)
    {
        /*** always place this as the first statement ** DON'T DELETE ME **/
        migrationPatch();
        if (Get == 1) {

            if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Button_Name")) == 0) {
                return(SubmitName);
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Success_URL")) == 0) {
                return( Integer.toString(cpSuccessURL) );
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Error_URL")) == 0) {
                return( Integer.toString(cpErrorURL) );
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Output_File")) == 0) {
            	return ( outputFile );
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_to")) == 0) {
            	// The getter and setter share the index mapping 0 Windows, 1 Unix, 2 Mac and 3
            	// Email; a target that matches none of them falls through to the notification at
            	// the end.
            	if (UnixWindows == null) UnixWindows = ResourceBundle.getBundle("DraroVik").getString("Publish_Windows");
                if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Windows")) == 0) {
                	return("0");
                }
                else if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Unix")) == 0) {
                	return("1");
                }
                else if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Mac")) == 0) {
                	return("2");
                }
                else if (UnixWindows.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_Email")) == 0) {
                	return("3");
                }
            } // end Publish To

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Perl_Path")) == 0) {
            	return(PerlPath);
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Email_Address")) == 0) {
                if (useremail == null) useremail = ResourceBundle.getBundle("DraroVik").getString("Default_User_Email");
                return( useremail);
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("CGI-Bin_Directory")) == 0) {
                if (cpCgiBinDir == null) cpCgiBinDir = "assets/cgi-bin";
                return(cpCgiBinDir);
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Storage_Directory")) == 0) {
                if (storageDir == null) storageDir = "assets/webdata";
                return(storageDir);
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Absolute_Path_Storage")) == 0) {
                if (PCAbsolutePath == null) {
                	PCAbsolutePathConst = "C:\\webdata\\";
                	PCAbsolutePath = PCAbsolutePathConst;
                }
                return(PCAbsolutePath);
            }

            int marker = 0;

            // The count is taken again on each pass, so the table is resized to the current layout
            // before it is indexed.
            for (; marker < countElementsOnSameLayoutAsButton(); marker++) {
                // 0 = required, 1 = not required
                if (Event.compareTo(getFieldName(marker)) == 0) { // field name match
                   if (!cpReqField[marker]) return("1");
                   return("0");
                }
            } // end of for loop
        }
        else { // Here if Get != 1 so set
            if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Button_Name")) == 0) { // Set the Submit Button Label
                SubmitName = Value;
                cdp.setText(SubmitName);
            }

           else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Success_URL")) == 0) {
           	 // Integer.parseInt throws NumberFormatException on any Value that is not a base-10
           	 // integer.
           	 cpSuccessURL = Integer.parseInt(Value, 10);
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Error_URL")) == 0) {
            	cpErrorURL = Integer.parseInt(Value, 10);
            }

           else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Output_File")) == 0) {
            	outputFile = Value;
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Publish_to")) == 0) {
                if (Value.compareTo("0") == 0) UnixWindows = ResourceBundle.getBundle("DraroVik").getString("Publish_Windows");

                else if (Value.compareTo("1") == 0) UnixWindows = ResourceBundle.getBundle("DraroVik").getString("Publish_Unix");

                else if (Value.compareTo("2") == 0) UnixWindows = ResourceBundle.getBundle("DraroVik").getString("Publish_Mac");

                else if (Value.compareTo("3") == 0) UnixWindows = ResourceBundle.getBundle("DraroVik").getString("Publish_Email");
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Perl_Path")) == 0) {
                PerlPath = Value;
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Email_Address")) == 0) {
                useremail = Value;
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("CGI-Bin_Directory")) == 0) {
                // Leading "/", "./" and "../" are removed; the user is warned only when the stored
                // value differs from what was typed.
                cpCgiBinDir = StripPrefixes(Value);     // Set the CGI-Bin Directory
                if (cpCgiBinDir.compareTo(Value) != 0) {              // Strip anybad prefix
            	            db.Warning(
			ResourceBundle.getBundle("DraroVik").getString("Bad_strings_warning_1")+
			"\r\n"+
			"       (1)  ../ "+
			"\r\n"+
			"       (2)  ./ "+
			"\r\n"+
			"       (3)  / "+
			"\r\n"+
			ResourceBundle.getBundle("DraroVik").getString("Bad_strings_warning_2")+
			"\r\n");
                }
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Storage_Directory")) == 0) { // Set the Storage Directory
                storageDir = StripPrefixes(Value);
                if (storageDir.compareTo(Value) != 0) {
                    db.Warning(
			ResourceBundle.getBundle("DraroVik").getString("Bad_strings_warning_1")+
			"\r\n"+
			"       (1)  ../ "+
			"\r\n"+
			"       (2)  ./ "+
			"\r\n"+
			"       (3)  / "+
			"\r\n"+
			ResourceBundle.getBundle("DraroVik").getString("Bad_strings_warning_2")+
			"\r\n");
                }
            }

            else if (Event.compareTo(ResourceBundle.getBundle("DraroVik").getString("Absolute_Path_Storage")) == 0) {
                    int valLength = Value.length();
                    // An empty value returns at once, leaving PCAbsolutePath unchanged and
                    // skipping the inspector notification.
                    if (valLength == 0) return("");
                    // A trailing backslash is ensured so the config holds a directory: "C:\data"
                    // becomes "C:\data\".
                    if (Value.substring(valLength-1, valLength).compareTo("\\") != 0) {
                	PCAbsolutePath = Value + "\\";
                    }
                    else {
                        PCAbsolutePath = Value;
                    }
            }

            int marker = 0;                     // Required fields

            for (; marker < countElementsOnSameLayoutAsButton(); marker++) {
                // 0 = required, 1 = not required
                if (Event.compareTo(getFieldName(marker)) == 0) { // field name match
                        // Only "0" marks a field required; any other value clears the flag.
                        if (Value.compareTo("0") == 0) cpReqField[marker] = true;
                        else cpReqField[marker] = false;
                }
            } // end of for loop

        }
        if (insp != null) insp.OnPropertyChanged(-1);
        return ("");
    }

    /**
     * Removes leading "/", "./" and "../" in any mix, checking again after each cut. Examples:
     * "../../a" gives "a", "/./x" gives "x", "./../b" gives "b"; a path without these prefixes,
     * including "", is returned as is.
     */
    public String StripPrefixes(String path)
    {
        String prefix = "";
        int prefixLen = 0;
        if (path.length() >= 1 && path.substring(0,1).compareTo("/") == 0) {
            prefix = "/";
        }
        else if (path.length() >= 2 && path.substring(0,2).compareTo("./") == 0) {
            prefix = "./";
        }
        else if (path.length() >= 3 && path.substring(0,3).compareTo("../") == 0) {
            prefix = "../";
        }
        prefixLen = prefix.length();
        if (prefixLen == 0) return path;

        while (path.length() >= prefixLen && prefix.compareTo(path.substring(0,prefixLen)) == 0) {
            path = path.substring(prefixLen);
            // If none of the three matches, prefix keeps its old value, which then fails the loop
            // test and ends the loop.
            if (path.length() >= 1 && path.substring(0,1).compareTo("/") == 0) {
                prefix = "/";
            }
            else if (path.length() >= 2 && path.substring(0,2).compareTo("./") == 0) {
                prefix = "./";
            }
            else if (path.length() >= 3 && path.substring(0,3).compareTo("../") == 0) {
                prefix = "../";
            }

            prefixLen = prefix.length();
        }

        return path;
    }
    
    /**
     * Converts to a colon-separated path: one leading "./" and one "/" are dropped, "/" becomes
     * ":", and "../" adds a ":" of its own; a dot inside a name stays. Examples: "assets/webdata"
     * gives "assets:webdata", "a/../b" gives "a::b" and "site.data/forms" gives "site.data:forms".
     */
    protected String Unix2MacPath(String unixPath)
    {
        String result = "";
        boolean tokenFound = false;
        String tokenBuffer = new String("");
    
        // 0 means no pending dots, 1 one pending ".", and 2 a pending "..".
        int state = 0;  /* state machine var */
        
        if (unixPath.length() >= 2 && unixPath.substring(0,2).compareTo("./") == 0) 
          unixPath = unixPath.substring(2, unixPath.length());
          
        if (unixPath.substring(0,1).compareTo("/") == 0)
          unixPath = unixPath.substring(1, unixPath.length());
            
        for (int i = 0; i < unixPath.length(); i++) {
            tokenBuffer = unixPath.substring(i, i+1);
            /* This deals with ., or .. but not ./ or ../ */
            if (tokenBuffer.compareTo(".") == 0) {
                if (state == 0)
                  state = 1;
                else if (state == 1)
                  state = 2;
            } else if (tokenBuffer.compareTo("/") == 0) {
              // A "/" after a name or after ".." writes ":", while a "/" after a single "." writes
              // nothing, so "a/./b" gives "a:b".
              if (state == 2 || state == 0) {
                result = result + ":";
              }
              state = 0;
            } else {
              // Pending dots are part of a name only when a non-separator follows them.
              if (state == 1) result = result + ".";
              else if (state == 2) result = result + "..";
              result = result + tokenBuffer;
              state = 0;
            }
        }
        
        // A result starting with a dot gets a leading ":"; for example ".hidden" becomes
        // ":.hidden".
        if (result.substring(0, 1).compareTo(".") == 0)
          result = ":" + result;
            
        return result;
    }
    /**
     * Replaces each "/" with a backslash and keeps every other character: "assets/webdata" gives
     * "assets\webdata".
     */
    private String unixToWinPath(String unixPath)
    {
        String winPath = new String("");
        int len = unixPath.length();
        String cur;
        for (int i = 0; i < len; i++) {
            cur = unixPath.substring(i, i+1);
            if ( cur.compareTo("/") == 0) {
                winPath = winPath + "\\";
            } else {
                winPath = winPath + cur;
            }
        }
        return winPath;
    }
}
