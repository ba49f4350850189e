package com.zalnozo.linkmonkey.platform;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

/**
 * Per-operating-system behaviour; one implementation is chosen for the running platform.
 */
public interface IPlatform {

     public enum PlatformType {WINDOWS, MACOSX, OTHER}

     /**
      * Runs only on the first start, before or alongside init, for setup that should happen once.
      */
     public void doOneTimeInit(Config config);

     public void init(Config config);

     public String getDemoLinksFileName();

     //opens the systems default browser to the specified url
     public void openBrowserWindow(String url);

     //Uses the local db to check what is already imported and to store the imported links.
    public void importExistingBookmarks(IDao dao);

    public String getPlatformDefaultLinkMonkeyRootDir();
    public void openFileExplorer(String dir);

    public PlatformType getPlatformType();
}
