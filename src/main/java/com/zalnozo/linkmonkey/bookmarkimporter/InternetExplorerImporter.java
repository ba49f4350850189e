/*
 * Collects Internet Explorer favorites by walking the Favorites folder under the user's home and
 * turning each .url shortcut into UrlInfo entries. getUrlList drives Files.walkFileTree; each
 * matching file goes to processShortcut, which reads its URL= lines and builds tags from the
 * folders between the Favorites root and the file via getTagsForPath and the local
 * cleanseSingleTagString. Failures are swallowed at each level, so a bad shortcut or an I/O error
 * mid-walk leaves whatever was gathered so far. Entries accumulate in urlList across calls.
 */
package com.zalnozo.linkmonkey.bookmarkimporter;

import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.TagFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InternetExplorerImporter extends BookmarksImporterBase {

    private final FileSystem fileSystem;

    private List<UrlInfo> urlList = new ArrayList<UrlInfo>();

    /**
     * Computed once when the class loads; getTagsForPath relies on every walked path beginning
     * with this exact string.
     */
    static final String FAVORITES_ROOT_DIR = System.getProperty("user.home") + File.separator + "Favorites";

    public InternetExplorerImporter(FileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    public List<UrlInfo> getUrlList() throws Exception {
        try {
            File rootDir = new File(FAVORITES_ROOT_DIR);
            // No Favorites folder gives null, not an empty list.
            if (!rootDir.isDirectory()) return null;

            Files.walkFileTree(rootDir.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes basicFileAttributes) throws IOException {
                    // The suffix match is case-sensitive, so a file ending in .URL is not
                    // processed.
                    if (file.toString().endsWith(".url")) {
                        processShortcut(file);

                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path dir, IOException e) throws IOException {
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (Exception e) {
            // who cares?
        }

        return urlList;
    }

    private void processShortcut(Path shortcut) throws IOException {
        String fileName = shortcut.getFileName().toString();
        // Strips the four-character .url suffix, so Site.url is named Site.
        String name = fileName.endsWith(".url") ? fileName.substring(0, fileName.length() - 4) : fileName;
        // Bytes that are not UTF-8, as in a shortcut saved in an ANSI code page, are replaced
        // rather than failing the whole walk.
        List<String> lines = Arrays.asList(new String(Files.readAllBytes(shortcut), StandardCharsets.UTF_8).split("\\R"));

        for (String line: lines) {
            try {
                // Only lines beginning exactly with URL= count, and each one adds its own entry,
                // so a file with two such lines gives two entries.
                if (line.startsWith("URL=")) {
                    String url = line.substring(4);


                    // Tags are rebuilt from the file's folder path for every URL line.
                    String[] tags = getTagsForPath(shortcut);

                    List<String> allTags = new ArrayList<String>();

                    for (String tag: tags) {
                        tag = cleanseSingleTagString(tag);
                        if (!StringUtils.isBlank(tag)) {
                            allTags.add(tag);
                        }
                    }

                    // cleanseUrl throws for javascript URLs, which drops only this entry.
                    try {
                        UrlInfo ui = new UrlInfo();
                        ui.url = cleanseUrl(url);
                        ui.name = name;
                        ui.createdTime = System.currentTimeMillis();

                        ui.tagStrings = allTags;
                        TagFilter.updateWithSuggestedStaticTags(ui.url, ui.name, ui.tagStrings);

                        urlList.add(ui);
                    } catch (Exception e) {
                    }

                }
            } catch (Exception e) {
                // who cares?
            }
        }

    }

    private String[] getTagsForPath(Path p) {
        File rootFile = new File(FAVORITES_ROOT_DIR);
        String rootPathStr = rootFile.toString();

        String filenamePathStr = p.toString();
        // Cuts the root and its separator from the front and .url from the end: with root R and
        // file R\Dev\Tools\Site.url this leaves Dev\Tools\Site.
        String relativePathStr = filenamePathStr.substring(rootPathStr.length() + 1, filenamePathStr.length() - 4);   // -4 is to remove ".url"

        // Java strings are escaped so "\\" is actually "\"
        String[] parts  = relativePathStr.split("\\\\");
        // The last part is the file name, not a folder, so it is emptied instead of becoming a
        // tag: the example gives Dev, Tools and an empty string.
        parts[parts.length - 1] ="";

        return  parts;
    }

    private String cleanseSingleTagString(String s) {
        s = Tag.cleanseSingleTagString(s);

        // Drops "links" so the Links folder contributes no tag; other names keep the word.
        if (s.equals("links")) s = "";
        return s;
    }

}
