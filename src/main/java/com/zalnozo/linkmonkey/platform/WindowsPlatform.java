package com.zalnozo.linkmonkey.platform;

import com.zalnozo.linkmonkey.bookmarkimporter.ChromeImporter;
import com.zalnozo.linkmonkey.bookmarkimporter.InternetExplorerImporter;
import com.zalnozo.linkmonkey.bookmarkimporter.UrlInfo;
import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.SystemMenuHelper;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Windows implementation; imports from Chrome and Internet Explorer and opens folders with
 * Explorer.
 */
public class WindowsPlatform implements IPlatform {

    private static final Logger log = Logger.getLogger(WindowsPlatform.class);

    @Override
    public void doOneTimeInit(Config config) {
        //copies the bookmarklet file "Add-To-Link-Monkey.url" from within the jar file out to disk in the location where users usually put their links.
        String resourceName = "/pc/Add-To-Link-Monkey.url";
        // Writes into the user's Favorites\Links folder; if that folder does not exist the write
        // fails silently.
        String outputFileName = System.getProperty("user.home") + File.separator + "Favorites" + File.separator + "Links" + File.separator + "Add-To-Link-Monkey.url";
        createFileFromResource(resourceName, outputFileName);

        //also put a copy in the users Link Monkey app data dir so it's easy to find
        // Both copies come from the same resource; the second is in the app root dir so it can be
        // found from there.
        String rootDirFileName = config.getLinkMonkeyRootDir() + File.separator + "Add-To-Link-Monkey.url";
        createFileFromResource(resourceName, rootDirFileName);

        //also put an edge bookmark file so it's easy to find
        String edgeResourceName = "/pc/link-monkey-bookmark.htm";
        String edgeOutputFileName = config.getLinkMonkeyRootDir() + File.separator + "Edge-link-monkey-bookmark.htm";
        createFileFromResource(edgeResourceName, edgeOutputFileName);
    }

    @Override
    public void init(Config config) {
        //creates the main JFrame with the system menu
        SystemMenuHelper.createMainJFrame(config);
    }

    /**
     * Copies a text resource line by line; line endings are normalised to this system's separator.
     * Any failure, including a missing resource, is swallowed and the file is simply not written.
     */
    private static void createFileFromResource(String resourceName, String outputFileName ){
        try {
            InputStream in = WindowsPlatform.class.getResourceAsStream(resourceName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while((line = reader.readLine()) != null)  {
                sb.append(line + System.getProperty("line.separator"));
            }
            reader.close();

            FileOutputStream outputStream = new FileOutputStream(outputFileName);
            // Uses the platform default charset when writing, although the resource was read as
            // UTF-8, so non-ASCII characters may change.
            byte[] strToBytes = sb.toString().getBytes();
            outputStream.write(strToBytes);
            outputStream.close();
        } catch(Exception e){
            //not much we can do if this fails
        }
    }

    @Override
    public String getDemoLinksFileName() {
        return "LinkMonkey-PC.lmk";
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

    @Override
    public String getPlatformDefaultLinkMonkeyRootDir() {
        return System.getProperty("user.home") + File.separator + "LinkMonkey";
    }

    @Override
    public void openFileExplorer(String dir) {
        try {
            // The directory is wrapped in quotes so paths with spaces stay a single argument.
            String cmd = "Explorer.exe \"" + dir + "\"";
            // Does not wait for Explorer, unlike the Finder path on macOS.
            Runtime.getRuntime().exec(cmd);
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
                if (urlList != null && urlList.size() > 0){
                    //import them here
                    for (UrlInfo urlInfo : urlList) {
                        dao.addOrUpdate(FileType.URL, urlInfo.url, urlInfo.name, "", "", urlInfo.tagStrings, urlInfo.createdTime, "", -1, dao.getLocalSystemId());
                    }
                    dao.setMetaData("ChromeBookmarksImported", Long.toString(System.currentTimeMillis()));
                }
            }
        } catch (Exception e) {
            log.error("Could not import Chrome Bookmarks", e);
        }

        //import IE bookmarks if not already done.
        try {
            String timeIEImport = dao.getMetaData("IEBookmarksImported");
            if (timeIEImport == null) {
                // The IE importer finds its own source location; only the file system is passed
                // in.
                InternetExplorerImporter importer = new InternetExplorerImporter(FileSystems.getDefault());
                //get links to import
                List<UrlInfo> urlList = importer.getUrlList();
                if (urlList != null && urlList.size() > 0){
                    //import them here
                    for (UrlInfo urlInfo : urlList) {
                        dao.addOrUpdate(FileType.URL, urlInfo.url, urlInfo.name, "", "", urlInfo.tagStrings, urlInfo.createdTime, "", -1, dao.getLocalSystemId());
                    }
                    dao.setMetaData("IEBookmarksImported", Long.toString(System.currentTimeMillis()));
                }
            }
        } catch (Exception e) {
            log.error("Could not import IE Bookmarks", e);
        }
    }

    @Override
    public PlatformType getPlatformType() {
        return PlatformType.WINDOWS;
    }

    //returns the location of the Chrome bookmarks file:
    //  Windows location is %LOCALAPPDATA%\Google\Chrome\User Data\Default\Bookmarks
    // e.g.: C:\Users\<username>\AppData\Local\Google\Chrome\User Data\Default\Bookmarks
    public String getChromeDefaultBookmarksFileName(){
        // Built from user.home rather than %LOCALAPPDATA%, so it assumes the standard
        // AppData\Local layout and the Default profile.
        return System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local" + File.separator + "Google" + File.separator + "Chrome" + File.separator + "User Data" + File.separator + "Default" + File.separator + "Bookmarks";
    }
}
