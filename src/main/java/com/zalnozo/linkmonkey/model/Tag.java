/*
 * Holds one tag's data and turns raw text into tag names that keep only lowercase letters, digits
 * and a few symbols. Free-text lists split into names through the same single-name cleanup the
 * constructor uses, and names also come out HTML-escaped or URL-encoded. Equality rests on id
 * alone.
 */
package com.zalnozo.linkmonkey.model;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class Tag {
    private int id;
    private String name;
    private int level;
    private int weight;
    private boolean isShownOnHomePage;
    private long modifiedTime;
    private int cssClass;

    /**
     * Any character not in this list is dropped by cleanseSingleTagString.
     */
    private final static String allowedChars = "abcdefghijklmnopqrstuvwxyz0123456789:!@#-_$.*";

    public Tag(int id, String name, int level, int weight, boolean isShownOnHomePage, long modifiedTime){
        this.id = id;
        // Cleansing here means a null or blank name is stored as "".
        this.name = cleanseSingleTagString(name);
        this.level = level;
        this.weight = weight;
        this.isShownOnHomePage = isShownOnHomePage;
        this.modifiedTime = modifiedTime;
    }

    /**
     * Fields keep Java defaults here, so name stays null and weight is 0.
     */
    public Tag(){ }

    public int getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String htmlForName() { return StringEscapeUtils.escapeHtml4(name); }
    public int getLevel() { return level; }
    public int getWeight() {
        // -1 marks a weight that was never loaded.
        if (weight == -1)
            throw new RuntimeException("Weight has not been read from db!");
        return weight;
    }
    public boolean isShownOnHomePage() { return isShownOnHomePage; }
    public long getModifiedTime() {
        return modifiedTime;
    }

    @Override
    public String toString() {
        return "Tag{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", level=" + level +
                ", weight=" + weight +
                ", isShownOnHomePage=" + isShownOnHomePage +
                ", modifiedTime=" + modifiedTime +
                '}';
    }

    public String urlEncodedName() throws Exception {
        // HTML-escapes before URL-encoding, e.g. "a&b" becomes "a&amp;b", then "a%26amp%3Bb".
        return URLEncoder.encode(StringEscapeUtils.escapeHtml4(name), "UTF-8");
    }

    public void setCssClass(int cssClass) {
        this.cssClass = cssClass;
    }
    public String cssClassString() {
        return new Integer(cssClass).toString();
    }

    public String favouritesClass(){
        // An asterisk anywhere in the name marks the tag as a favourite.
        if (!StringUtils.isBlank(name) && name.contains("*"))
            return "favorite";
        else
            return "notfavorite";
    }

    public static String cleanseSingleTagString(String s){
        if (StringUtils.isBlank(s))
            return "";

        // Whitespace turns into hyphens before filtering, e.g. "Café Bar" becomes "café-bar", then
        // "caf-bar" once é is dropped.
        s = s.replaceAll("\\s", "-").toLowerCase().trim();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (allowedChars.indexOf(s.charAt(i)) != -1)
                sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    public static List<String> cleanseManyTagsStringToList(String s){
        if (StringUtils.isBlank(s))
            return new ArrayList<>();

        // "java, Web  dev" becomes ["java", "web", "dev"]; a leading space yields an empty first
        // piece, which the blank check skips.
        s = s.replaceAll(",", " "); //turn commas to spaces
        String[] split = s.split("\\s+"); //split on one or more spaces
        List<String> rv = new ArrayList<>();
        for (int i = 0; i < split.length; i++) {
            String tag = cleanseSingleTagString(split[i]);
            if (!StringUtils.isBlank(tag))
                rv.add(tag);
        }

        return rv;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Tag tag = (Tag) o;
        // Two tags with the same id but different names count as equal.
        return id == tag.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
