/*
 * One imported bookmark; createdTime holds epoch milliseconds, tagStrings its tags.
 */
package com.zalnozo.linkmonkey.bookmarkimporter;

import java.util.List;

public class UrlInfo {
    public String url;
    public String name;
    public long createdTime;
    public List<String> tagStrings;
}
