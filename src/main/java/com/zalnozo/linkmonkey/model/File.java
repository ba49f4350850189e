package com.zalnozo.linkmonkey.model;

import com.zalnozo.linkmonkey.utils.YouTubeUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * A saved link, local file, image, note or snippet, identified by id alone for equality and
 * ordered by modifiedTime.
 */
public class File implements Comparable<File> {

    private int id;
    private String name;
    private String imageUrl;
    private String notes;
    private FileType fileType;
    private String url;
    private int votes;
    private boolean isProcessed;
    private String extraInfo; // e.g. useful in the case of YouTube vids where a start time is specified
    private long dueDateTime;
    private String sourceSystemId;

    private long modifiedTime;
    private List<Tag> tags;
    private int searchScore = 0;
    private String searchText;

    // the value for this is lazy loaded
    private String domain;

    /**
     * Constructs a file in a right state.
     * 
     * @param id - An int id that should uniquely identify the object. If not known this should be set to 0 and others should honour this contract.
     * @param name - The file's name.
     * @param imageUrl - The URL at which the associated image can be found.
     * @param notes - Rough and ready notes on what this data holding is
     * @param fileType - The type of the file
     * @param url - The URL for the file
     * @param votes - The number of votes the file has received
     * @param isProcessed - A flag that notes whether the item has been processed.
     * @param modifiedTime - The date this item was created.
     * @param tags - All the tags that apply to this file.
     * @param extraInfo - e.g. useful in the case of YouTube vids where a start time is specified, or to hold a sequence diagram, or code snippet.
     * @param dueDateTime - If the associated file is a task then this is the due date in milliseconds since epoch
     * @param sourceSystemId - optional parameter for holding the id of the item in an external system
     */
    public File(int id, String name, String imageUrl, String notes, FileType fileType, String url, int votes, boolean isProcessed, long modifiedTime, List<Tag> tags, String extraInfo, long dueDateTime, String sourceSystemId) {

        // The tags list is kept as passed, not copied, so later addTag or removeTag calls change
        // the caller's list too.
        this.id = id;
        this.name = name;
        this.imageUrl = imageUrl;
        this.notes = notes;
        this.fileType = fileType;
        this.url = url;
        this.votes = votes;
        this.isProcessed = isProcessed;
        this.modifiedTime = modifiedTime;
        this.tags = tags;
        this.extraInfo = extraInfo;
        this.dueDateTime = dueDateTime;
        this.sourceSystemId = sourceSystemId;
    }


    /**
     * Leaves extraInfo, sourceSystemId, dueDateTime and tags unset, so getTagsString and addTag
     * throw on a File built this way until setTags is called.
     */
    public File() {

        // set most things to something valid-ish so that objects can be used before fully set.
        id = 0;
        name = null;
        imageUrl = null;
        notes = null;
        fileType = FileType.UNKNOWN;
        url = null;
        votes = 0;
        isProcessed = false;
        modifiedTime = 0;
        tags = null;
    }


    public int getSearchScore() {
        return searchScore;
    }


    public void setSearchScore(int searchScore) {
        this.searchScore = searchScore;
    }


    public void setProcessed(boolean processed) {
        isProcessed = processed;
    }


    public int getId() {

        return id;
    }

    public String getName() {
        return name;
    }

    public String htmlForName() {
        return StringEscapeUtils.escapeHtml4(this.name);
    }

    public String getImageUrl() {

        return imageUrl;
    }

    public String getNotes() {
        return notes;
    }

    public FileType getFileType() {

        return this.fileType;
    }

    /**
     * Any exception, such as a null url or name, is swallowed and falls through to the next check
     * or to UNKNOWN, so this never throws.
     */
    public FileSubType getFileSubType() {

        try {
            if (FileType.URL.equals(fileType)) {
                // Gist and YouTube are checked before Vimeo, so a url matching more than one rule
                // takes the first match.
                if (url.toLowerCase().startsWith("https://gist.github.com")) return FileSubType.GITHUB_GIST;
                if (YouTubeUtils.isYouTubeUrlString(url)) return FileSubType.YOUTUBE;
                if (url.toLowerCase().startsWith("https://vimeo.com/") && (this.getVimeoMovieId() != null)) return FileSubType.VIMEO;
            }
        }
        catch (Exception ex) {

        }

        try {
            if (FileType.LOCAL_FILE_OR_FOLDER.equals(fileType)
                    || FileType.LINK_MONKEY_OWNED_FILE.equals(fileType)) {

                // test for a directory
                if (FileType.LOCAL_FILE_OR_FOLDER.equals(fileType)) {
                    // Touches the file system on every call, so a folder that no longer exists is
                    // reported by its name's extension instead.
                    Path path = FileSystems.getDefault().getPath(url);
                    if (Files.isDirectory(path)) return FileSubType.LOCAL_FOLDER;
                }

                // test for an image
                if (name.toLowerCase().endsWith(".jpg")
                    || name.toLowerCase().endsWith(".jpeg")
                    || name.toLowerCase().endsWith(".png")) {
                    return FileSubType.LOCAL_IMAGE;
                }

                // test for an email
                if (name.toLowerCase().endsWith(".eml") || name.toLowerCase().endsWith(".msg")) return FileSubType.LOCAL_EMAIL;

                // Any local file that is not a folder, image or email ends up here, never in
                // UNKNOWN.
                return FileSubType.LOCAL_FILE;
            }
        }
        catch(Exception ex) {

        }

        return FileSubType.UNKNOWN;
    }


    // Returns the numeric vimeo movie id, or null if the url isn't of the form "https://vimeo.com/<number>".
    public String getVimeoMovieId() {

        // There are 2 main forms of vimeo url :
        // https://vimeo.com/245544917
        // https://player.vimeo.com/video/245544917

        // For now test for only the "https://vimeo.com/" variant.
        String rv = null;
        try {
            String movieId = url.toLowerCase().replaceFirst("https://vimeo\\.com/", "").trim();
            // Used only to check that the rest parses as an int; an id above Integer.MAX_VALUE
            // also gives null.
            Integer.parseInt(movieId);
            rv = movieId;
        }
        catch(Exception ex) {

        }

        return rv;
    }

    public int getVotes() {

        return this.votes;
    }

    public boolean isProcessed() {

        return this.isProcessed;
    }

    public long getModifiedTime() {

        return this.modifiedTime;
    }


    /*
     * Returns the tags for the file. Beware! This MAY be null or MAY be empty.
     */
    public List<Tag> getTags() {

        return this.tags;
    }

    /**
     * Returns extra info on the file. Could be start time for playback if it's a video.
     */
    public String getExtraInfo() { return this.extraInfo; }

    /**
     * Returns the unix epoch time at which the file should be considered 'due'.
     */
    public long getDueDateTime() { return this.dueDateTime; }

    /**
     * Returns optional source system id.
     */
    public String getSourceSystemId() { return this.sourceSystemId; }

    // Returns the tag names as a comma delimited string.
    public String getTagsString() {

        // Throws a NullPointerException when tags is null, unlike getTagsStringList, which returns
        // an empty list.
        StringBuilder sb = new StringBuilder();

        // Names are joined with ", ", so tags "a" and "b" give "a, b".
        for (Tag tag : tags) {

            if (sb.length() > 0) sb.append(", ");
            sb.append(tag.getName());
        }

        return sb.toString();
    }

    public List<String> getTagsStringList() {

        List<String> rv = new ArrayList<>();

        if (tags != null) {
            for (Tag tag : tags) {
                rv.add(tag.getName());
            }
        }
        return rv;
    }

    @Override
    public String toString() {
        return "File{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", notes='" + notes + '\'' +
                ", fileType='" + fileType + '\'' +
                ", url='" + url + '\'' +
                ", votes=" + votes +
                ", isProcessed=" + isProcessed +
                ", modifiedTime=" + modifiedTime +
                ", tags=" + tags +
                '}';
    }

    /**
     * Setter for name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Setter for imageUrl.
     */
    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Setter for fileType.
     */
    public void setFileType(FileType fileType) {
        this.fileType = fileType;
    }

    /**
     * Setter for url.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Setter for votes.
     */
    public void setVotes(int votes) {
        this.votes = votes;
    }

    /**
     * Setter for modifiedTime.
     */
    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    /**
     * Setter for tags.
     */
    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Setter for extraInfo.
     */
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    /**
     * Setter for dueDateTime.
     */
    public void setDueDateTime(long dueDateTime) {
        this.dueDateTime = dueDateTime;
    }

    /**
     * Setter for sourceSystemId.
     */
    public void setSourceSystemId(String sourceSystemId) {
        this.sourceSystemId = sourceSystemId;
    }

    /**
     * Returns the local URL for the file, which is the url exactly as stored.
     */
    public String getLocalUrl() {

        // Both branches return the same url, so the type check changes nothing.
        if (FileType.LOCAL_FILE_OR_FOLDER.equals(fileType) || FileType.LINK_MONKEY_OWNED_FILE.equals(fileType)) {
            return this.url;
        }
        return url;
    }


    /**
     * Returns the url for linking to the file. For URL files this is the url itself (with the YouTube start
     * time appended for YouTube videos); for anything else it is '/<url>/<name>'.
     */
    public String getExternalUrl() {

        if (FileType.URL.equals(fileType)) {

            // Only URL files become YouTube, so the start time is appended only to links.
            if (FileSubType.YOUTUBE.equals(this.getFileSubType())) {
                return url + this.getYouTubeStartString();
            }
            else {
                return this.url;
            }
        }
        else {
            // A non-URL file with url "files" and name "a.png" gives "/files/a.png", unescaped;
            // use htmlForExternalUrl for HTML.
            return "/" + this.url + "/" + this.name;
        }
    }

    public String htmlForExternalUrl() {

        return StringEscapeUtils.escapeHtml4(this.getExternalUrl());
    }

    public boolean notesExist() {

        return !StringUtils.isBlank(notes);
    }


    // returns an HTML-escaped representation of the notes.
    public String htmlForNotes() {

        if (StringUtils.isBlank(notes)) return "";

        return StringEscapeUtils.escapeHtml4(this.notes);
    }

    public String htmlForLocalUrl() {

        return StringEscapeUtils.escapeHtml4(this.getLocalUrl());
    }

    private String getYouTubeStartString() {

        return YouTubeUtils.getYouTubeStartString(this.extraInfo);
    }


    /**
     * Returns the raw favicon HTML for individual display - e.g. not part of an aggregate.
     */
    public String getFaviconHTML() {

        // A null or blank url gives an empty string before getDomain is called.
        if (url == null || url.trim().equals("")) return "";

        if (FileType.URL.equals(this.fileType)) {
            // The domain goes into the markup unescaped.
            return "<img src='https://www.google.com/s2/favicons?domain=" + this.getDomain() + "' height='16' />";
        }
        else return "";
    }


    /**
     * The domain is worked out once and kept, so a later setUrl or setFileType does not change it.
     */
    public synchronized String getDomain() {

        // lazy loaded
        if (domain != null) return domain;

        // Set to "" before parsing so a failed parse or a non-URL type is also kept and not
        // retried.
        domain = "";

        if (FileType.URL.equals(this.fileType)) {

            URI uri = null;
            try {
                uri = new URI(this.url);
                // getHost returns null for a url without a scheme or host, which keeps the "".
                domain = StringUtils.defaultString(uri.getHost());
            }
            catch (URISyntaxException e) {

            }
        }

        return domain;
    }

    /**
     * Only the id is compared, so all unsaved Files with id 0 are equal and collapse into one in a
     * HashSet.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        File file = (File) o;
        return id == file.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * Orders by modifiedTime only, so two different files saved in the same millisecond compare as
     * 0 while equals says they differ.
     */
    @Override
    public int compareTo(File o) {
        if (this.modifiedTime > o.modifiedTime) return 1;
        if (this.modifiedTime == o.modifiedTime) return 0;
        return -1;
    }

    public void addTag(Tag newTag) {

        int newTagId = newTag.getId();
        // A tag with id 0 has not been saved yet, and duplicates are checked by id, so it is
        // refused.
        if (newTagId == 0) throw new RuntimeException("Cannot call addTag() with tagId = 0!");

        boolean found = false;
        // Throws when tags is null or the list cannot be changed, such as one from Arrays.asList.
        for(Tag tag : tags) {

            if (tag.getId() == newTagId) {

                found = true;
                break;
            }
        }

        // The tag is not yet associated with this file.
        if (!found) {
            // Only added if no tag with the same id is present, so the list keeps one tag per id.
            tags.add(newTag);
        }
    }

    public void replaceTag(Tag tOld, Tag tNew) {

        List<Tag> newTags = new ArrayList<>();

        // Drops both the old and new tag ids first so the new tag appears exactly once, even if it
        // was there already.
        for (Tag tag : this.tags) {
            if ((tag.getId() != tOld.getId()) && (tag.getId() != tNew.getId())) {
                newTags.add(tag);
            }
        }

        // need to always add the new tag in case the file wasn't associated with the old one in the first place
        newTags.add(tNew);

        // Swaps in a new list, so a list handed out by getTags earlier no longer tracks this file.
        this.tags = newTags;
    }


    public String htmlForHiddenExtraInfo() {

        if (StringUtils.isBlank(extraInfo)) return "";

        return StringEscapeUtils.escapeHtml4(this.extraInfo);
    }


    // Returns the extra info as HTML: a playback note for YouTube videos, or the escaped markup for diagrams, snippets and notes.
    public String htmlForExtraInfo() {

        // "00:00:00" means playback from the start, so no note is shown.
        if (FileSubType.YOUTUBE.equals(this.getFileSubType()) && !StringUtils.isBlank(this.extraInfo) && !"00:00:00".equals(this.extraInfo)) {
            return "<span class='extraInfoText'> (playback from " + StringEscapeUtils.escapeHtml4(this.extraInfo) + ")</span>";
        }
        else if (FileType.WEB_SEQUENCE_DIAGRAM.equals(this.getFileType()) && !StringUtils.isBlank(extraInfo)) {
            return StringEscapeUtils.escapeHtml4(extraInfo);
        }
        else if (FileType.CODE_SNIPPET.equals(this.getFileType())  && !StringUtils.isBlank(extraInfo)) {
            return StringEscapeUtils.escapeHtml4(extraInfo);
        }
        else if (FileType.MARKDOWN_NOTES.equals(this.getFileType()) && !StringUtils.isBlank(extraInfo)) {
            return StringEscapeUtils.escapeHtml4(extraInfo);
        }
        return "";
    }




    /**
     * SimpleDateFormat is not thread-safe and is per instance, so getDate is synchronized.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");

    /**
     * Returns the date item was saved in dd MMM yyyy format. e.g. '24 Oct 2018'. Cannot express time in this. Sorry.
     */
    public synchronized String getDate() {

        // Zero or a negative time means it was never set, so it shows no date.
        if (this.modifiedTime <= 0) {
            return "";
        }

        return dateFormat.format(new Date(this.modifiedTime));
    }

    /**
     * Returns a LocalDate representing the date the item was saved.
     */
    public synchronized LocalDate getLocalDate() {

        if (this.modifiedTime <= 0) {
            return null;
        }

        // Uses the JVM default time zone, so the same time can fall on different dates on
        // different machines.
        return Instant.ofEpochMilli(this.modifiedTime).atZone(ZoneId.systemDefault()).toLocalDate();
    }




    /**
     * Returns just the movie part of a youtube url string, or an empty string if the File doesn't represent a YouTube vid.
     */
    public String getYouTubeMovieId() {

        if (FileSubType.YOUTUBE.equals(getFileSubType())) {
            return YouTubeUtils.extractYouTubeMovieId(this.url);
        }
        else return "";
    }


    public String getEmbeddedYouTubeMovieString() {

        // Without a start time there is no query, just the movie id, e.g. "abc"; with one, "abc?"
        // plus the start string.
        if (StringUtils.isBlank(this.extraInfo)) {
            return this.getYouTubeMovieId();
        }

        return this.getYouTubeMovieId() + "?" + this.getYouTubeStartString();
    }


    /**
     * Returns the HTML-escaped markup for WEB_SEQUENCE_DIAGRAM, CODE_SNIPPET and MARKDOWN_NOTES files,
     * or an empty string for anything else.
     */
    public String getMarkup() {

        if (!FileType.WEB_SEQUENCE_DIAGRAM.equals(fileType) && !FileType.CODE_SNIPPET.equals(fileType) && !FileType.MARKDOWN_NOTES.equals(fileType)) return "";

        if (StringUtils.isBlank(extraInfo)) return "";

        String rv = null;

        if (FileType.WEB_SEQUENCE_DIAGRAM.equals(fileType)) {

            // Swap the arrows for placeholders so HTML escaping doesn't affect them, then revert them afterwards.
            rv = extraInfo.replaceAll("->", "LM_RIGHT_ARROW").replaceAll("<-", "LM_LEFT_ARROW");
            rv = StringEscapeUtils.escapeHtml4(rv).replaceAll("LM_RIGHT_ARROW", "->").replaceAll("LM_LEFT_ARROW", "<-");
        }
        else if (FileType.CODE_SNIPPET.equals(fileType) || FileType.MARKDOWN_NOTES.equals(fileType)) {
            // Snippets and notes are trimmed before escaping, while diagrams keep leading and
            // trailing spaces.
            rv = StringEscapeUtils.escapeHtml4(extraInfo.trim());
        }

        return rv;
    }


    /**
     * Set by presented objects that are built from a search. The name represents what was actually searched on
     * e.g. 'XSLT' etc.
     */
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }


    public boolean containsTag(String cleansedTagName) {

        try {
            // A null tags list or a tag with a null name is caught and treated as no match.
            for (Tag tag : tags) {

                if (tag.getName().equals(cleansedTagName)) return true;
            }
        }
        catch (Exception ex) {
        }

        return false;
    }

    public void removeTag(Tag tagToRemove) {

        if (tags == null || tagToRemove == null) return;

        // Removal relies on Tag.equals; only the first match is removed.
        this.tags.remove(tagToRemove);

    }
}
