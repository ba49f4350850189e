/*
 * Turns a user's search words into index keywords plus a set of type filters. Words starting with
 * '=' select predefined SearchFilter constants by name prefix. Other words become keywords unless
 * they are in a blacklist, which is loaded once from a classpath resource when the class
 * initialises. Only the constants in TERMS can be matched by '=' terms.
 */
package com.zalnozo.linkmonkey.model;

import com.zalnozo.linkmonkey.utils.TagFilter;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class SearchFilterFactory {


    public static final SearchFilter FOLDERS = new SearchFilter("folders", f -> FileSubType.LOCAL_FOLDER.equals(f.getFileSubType()));
    /**
     * Same predicate as FOLDERS under another name, so both '=folders' and '=dirs' work; being
     * unequal by name, both can sit in one filter set.
     */
    public static final SearchFilter DIRECTORIES = new SearchFilter("dirs", f -> FileSubType.LOCAL_FOLDER.equals(f.getFileSubType()));
    public static final SearchFilter IMAGE = new SearchFilter("images", f -> (FileType.MOBILE_IMAGE.equals(f.getFileType())) || (FileType.SERVER_NORMALISED_MOBILE_IMAGE.equals(f.getFileType())) || (FileSubType.LOCAL_IMAGE.equals(f.getFileSubType())));
    public static final SearchFilter PICTURE = new SearchFilter("pictures", f -> (FileType.MOBILE_IMAGE.equals(f.getFileType())) || (FileType.SERVER_NORMALISED_MOBILE_IMAGE.equals(f.getFileType())) || (FileSubType.LOCAL_IMAGE.equals(f.getFileSubType())));
    public static final SearchFilter EMAIL = new SearchFilter("emails", f -> FileSubType.LOCAL_EMAIL.equals(f.getFileSubType()));
    public static final SearchFilter EMAIL_ADDRESSES = new SearchFilter("emailaddresses", f -> FileType.EMAIL_ADDRESS.equals(f.getFileType()));
    public static final SearchFilter LOCAL = new SearchFilter("local", f -> (FileType.LOCAL_FILE_OR_FOLDER.equals(f.getFileType())) || (FileType.LINK_MONKEY_OWNED_FILE.equals(f.getFileType())));
    public static final String INTRA = "intra";
    public static final SearchFilter CODE_SNIPPET = new SearchFilter("code", f -> FileType.CODE_SNIPPET.equals(f.getFileType()));
    public static final SearchFilter MARKDOWN_NOTES = new SearchFilter("notes", f -> FileType.MARKDOWN_NOTES.equals(f.getFileType()));
    public static final SearchFilter WEB_SEQUENCE_DIAGRAM = new SearchFilter("diagram", f -> FileType.WEB_SEQUENCE_DIAGRAM.equals(f.getFileType()));
    public static final SearchFilter NO_TAGS = new SearchFilter("notags", f -> f.getTags().size() == 0);


    /**
     * Lower-cased words from the resource; filled only by initBlackList and read by getTuple.
     */
    private static Set searchWordsBlackList;


    public static final SearchFilter[] TERMS = new SearchFilter[] {

            FOLDERS,
            DIRECTORIES,
            IMAGE,
            PICTURE,
            EMAIL,
            EMAIL_ADDRESSES,
            LOCAL,
            CODE_SNIPPET,
            MARKDOWN_NOTES,
            WEB_SEQUENCE_DIAGRAM,
            NO_TAGS
    };


    static {
        initBlackList();
    }


    private static void initBlackList() {

        searchWordsBlackList = new HashSet();

        try {
            // The absolute path makes the lookup independent of TagFilter's package. If the
            // resource is absent or reading fails, the exception is swallowed and the blacklist
            // keeps only the words added so far, possibly none.
            InputStream in = TagFilter.class.getResourceAsStream("/searchwordsblacklist.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // A space stands in for each line break, so the whole file splits as one
                // whitespace-separated word list.
                sb.append(line + " ");
            }
            reader.close();

            String blackListString = sb.toString().toLowerCase();

            String[] words = blackListString.split("\\s+");
            for (String word : words) {
                // Split yields a leading empty string when the text starts with whitespace, which
                // the blank check drops.
                if (!StringUtils.isBlank(word)) searchWordsBlackList.add(word);
            }
        }
        catch (Exception ex) {

        }
    }


    public static class Tuple {

        // this is the set of words that need to be searched for in the index.
        // any words that are blacklisted are left out.
        public String[] words;

        // the set of filters that need to be applied
        public Set<SearchFilter> filters;
    }


    /**
     * Constructs an array of search words and a set of search filters
     * to run on them.
     */
    public static Tuple getTuple(String[] words) {


        Set<SearchFilter> filters = new HashSet<>();
        List<String> keyWords = new ArrayList<>();


        for (String word : words) {

            if (!StringUtils.isBlank(word)) {

                word = word.trim().toLowerCase();

                // The blacklist is checked on the lowered word before any '=' is removed, so '=x'
                // is only blocked if the blacklist holds '=x' itself.
                if (!searchWordsBlackList.contains(word)) {

                    // if it's a search specifier then ditch the '=' sign and see if it's got a handler
                    if (word.startsWith("=")) {
                        word = word.substring(1);
                        for (SearchFilter f : TERMS) {
                            // Prefix match: '=pic' picks 'pictures', '=d' picks both 'dirs' and
                            // 'diagram', and a bare '=' gives an empty prefix that matches all
                            // eleven filters; a prefix matching nothing adds nothing and is not
                            // kept as a keyword.
                            if (f.getTypeName().startsWith(word)) {
                                filters.add(f);
                            }
                        }
                    }
                    else {
                        keyWords.add(word);
                    }
                }
            }
        }

        Tuple rv = new Tuple();
        rv.words = keyWords.toArray(new String[]{});
        rv.filters = filters;

        return rv;
    }
}
