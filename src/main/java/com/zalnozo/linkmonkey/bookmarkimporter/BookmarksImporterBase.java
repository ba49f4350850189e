/*
 * Shared URL cleanup for the importers: blank input becomes empty, YouTube URLs are rewritten, and
 * javascript URLs throw so callers skip that entry.
 */
package com.zalnozo.linkmonkey.bookmarkimporter;

import com.zalnozo.linkmonkey.utils.YouTubeUtils;

import org.apache.commons.lang3.StringUtils;

public class BookmarksImporterBase {

    protected static String cleanseUrl(String url) throws Exception {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        if (YouTubeUtils.isYouTubeUrlString(url)) {
            url = YouTubeUtils.cleanseYouTubeUrl(url);
        }
        // The check is case-insensitive and matches any javascript prefix; callers catch the
        // exception and drop the bookmark.
        if (url.toLowerCase().startsWith("javascript")) {
            throw new Exception();
        }
        return url;
    }

}
