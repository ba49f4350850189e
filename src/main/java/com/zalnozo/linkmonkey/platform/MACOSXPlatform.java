package com.zalnozo.linkmonkey.platform;

import com.apple.eawt.Application;
import com.zalnozo.linkmonkey.bookmarkimporter.ChromeImporter;
import com.zalnozo.linkmonkey.bookmarkimporter.SafariPListImporter;
import com.zalnozo.linkmonkey.bookmarkimporter.UrlInfo;
import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.SystemMenuHelper;

import java.awt.Desktop;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * macOS implementation; uses the Apple eawt API for the dock menu and osascript for Finder.
 */
public class MACOSXPlatform implements IPlatform {

    private static final Logger log = Logger.getLogger(MACOSXPlatform.class);

    @Override
    public void doOneTimeInit(Config config) {
        //no need to do anything on mac
    }

    @Override
    public void init(Config config) {
        //Add menu to dock
        Application.getApplication().setDockMenu(SystemMenuHelper.getPopupMenu(config));
    }

    @Override
    public String getDemoLinksFileName() {
        return "LinkMonkey-MAC.lmk";
    }

    @Override
    public void openBrowserWindow(String url) {
        if (Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI(url));
            } catch (Exception e) {
                log.error("Could not open browser!", e);
            }
        }
    }

    //When the application is run for the first time, this is the default location for the app data (under Library)
    @Override
    public String getPlatformDefaultLinkMonkeyRootDir(){
        return System.getProperty("user.home") + "/Library/Application Support/LinkMonkey";
    }

    //Opens the given folder in the Finder
    @Override
    public void openFileExplorer(String dir) {
        try {
            openFinder(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void importExistingBookmarks(IDao dao){
        //import Chrome bookmarks if not already done.
        try {
            String timeChromeImport = dao.getMetaData("ChromeBookmarksImported");
            if (timeChromeImport == null) {
                String fileName = getChromeDefaultBookmarksFileName();
                FileSystem fileSystem = FileSystems.getDefault(); //real file system
                ChromeImporter importer = new ChromeImporter(fileSystem, fileName);
                //get links to import
                List<UrlInfo> urlList = importer.getUrlList();
                // The metadata flag is set only when at least one link was imported, so an empty
                // or missing bookmarks file is retried on the next start.
                if (urlList != null && urlList.size() > 0){
                    //import them here
                    for (UrlInfo urlInfo : urlList) {
                        // A -1 argument and empty strings are passed for fields bookmarks do not
                        // supply; the link keeps the browser's creation time.
                        dao.addOrUpdate(FileType.URL, urlInfo.url, urlInfo.name, "", "", urlInfo.tagStrings, urlInfo.createdTime, "", -1, dao.getLocalSystemId());
                    }
                    // Stores the import time; any non-null value means done.
                    dao.setMetaData("ChromeBookmarksImported", Long.toString(System.currentTimeMillis()));
                }
            }
        } catch (Exception e) {
            log.error("Could not import Chrome Bookmarks", e);
        }

        //import Safari bookmarks if not already done.
        try {
            String timeSafariImport = dao.getMetaData("SafariBookmarksImported");
            if (timeSafariImport == null) {
                String fileName = getSafariDefaultBookmarksFileName();
                SafariPListImporter importer = new SafariPListImporter(fileName);
                //get links to import
                List<UrlInfo> urlList = importer.getUrlList();
                if (urlList != null && urlList.size() > 0){
                    //import them here
                    for (UrlInfo urlInfo : urlList) {
                        dao.addOrUpdate(FileType.URL, urlInfo.url, urlInfo.name, "", "", urlInfo.tagStrings, urlInfo.createdTime, "", -1, dao.getLocalSystemId());
                    }
                    dao.setMetaData("SafariBookmarksImported", Long.toString(System.currentTimeMillis()));
                }
            }
        } catch (Exception e) {
            log.error("Could not import Safari Bookmarks", e);
        }
    }

    @Override
    public PlatformType getPlatformType() {
        return PlatformType.MACOSX;
    }

    //returns the location of the Chrome bookmarks file:
    //    //Mac location is ~/Library/Application Support/Google/Chrome/Default/Bookmarks
    public String getChromeDefaultBookmarksFileName(){
        return System.getProperty("user.home") + "/Library/Application Support/Google/Chrome/Default/Bookmarks";
    }
    //returns the location of the Safari bookmarks file:
    //    //Mac location is ~/Library/Safari/Bookmarks.plist
    public String getSafariDefaultBookmarksFileName(){
        return System.getProperty("user.home") + "/Library/Safari/Bookmarks.plist";
    }

    /*
    * This builds a nested command that uses the Finder to open the given folder path.
    * Each folder of the path is added as "folder ... of" the next one up the tree,
    * so the command names the final folder relative to the startup disk.
    * */
    private static void openFinder(String folderPath) throws Exception {
        // Every "/iCloud" anywhere in the path is replaced, not only a leading one.
        folderPath = folderPath.replaceAll("/iCloud", "/Library/Mobile Documents/com~apple~CloudDocs"); //convert an /iCloud path to the local iCloud Drive folder

        // Each AppleScript line needs its own "-e"; index 6 is the placeholder filled below, so
        // adding entries before it would shift that index.
        String[] command = new String[] {"osascript", "-e",
                "tell application \"Finder\"", "-e",
                "activate",
                "-e", "<openCmdGoesHere>", "-e",
                "end tell"};

        //Here is where the final command is built:
        command[6] = buildFolderCommand(folderPath); //sets the <openCmdGoesHere> param
        // Blocks until osascript finishes, so callers wait for Finder.
        Runtime.getRuntime().exec(command).waitFor();
    }

    /**
     * For "/Users/Joe/Desktop" this returns: open folder "Desktop" of folder "Joe" of folder
     * "Users" of startup disk.
     */
    private static String buildFolderCommand(String folderPath){
        StringBuilder openCommand = new StringBuilder("open ");
        String[] pathParts = folderPath.split("/"); //splits on the / char
        //root of the path looks like this: /Volumes/HD/Users/Joe/Desktop  --- therefore works in reverse order from last part of the array
        for (int i = pathParts.length-1; i > 0; i--) { //stop at i = 1 since 0 is blank bit before the first /
            //escape backslashes and quotes so the folder name stays inside the AppleScript string
            String part = pathParts[i].replace("\\", "\\\\").replace("\"", "\\\"");
            openCommand.append("folder \"").append(part).append("\" of ");
        }
        String rv = openCommand.append("startup disk").toString();//this gets the hd name
        System.out.println(rv);
        return rv;
    }
}
