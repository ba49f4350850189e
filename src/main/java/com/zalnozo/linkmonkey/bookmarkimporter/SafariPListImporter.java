/*
 * Reads Safari's bookmarks property list into UrlInfo entries tagged by folder title. getUrlList
 * parses the file with dd-plist, expects an NSDictionary at the root and hands it to processMap
 * with the from:safari tag. processMap recurses through Children arrays: a dictionary with a Title
 * passes that title as an extra tag to its child dictionaries, and one with a URLString becomes an
 * entry carrying its ancestors' tags. Entries accumulate in urlList across calls.
 */
package com.zalnozo.linkmonkey.bookmarkimporter;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.TagFilter;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class SafariPListImporter extends BookmarksImporterBase {
	
	private final String fileName;
	
	private List<UrlInfo> urlList = new ArrayList<UrlInfo>();
	
	public SafariPListImporter(String fileName) {
		this.fileName = fileName;
	}

    public List<UrlInfo> getUrlList() throws Exception {
		// A missing file gives null, not an empty list.
		if (!Files.exists(Paths.get(fileName))) return null;
		
		
		File file = new File(fileName);
        NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(file);

		List<String> tags = new ArrayList<String>();
		tags.add(cleanseSingleTagString("from:safari"));

		processMap(rootDict, tags);
		
		return urlList;
	}
	
	private String cleanseSingleTagString(String s) {
		s = Tag.cleanseSingleTagString(s);

		// Any cleansed tag containing readingl collapses to the single tag readinglist.
		if (s.indexOf("readingl") != -1) {
			s = "readinglist";
		}
		
		s = s.replaceAll("youtube--", "youtube-"); 	// Replace any double hyphens in YouTube (channel) names with single
		return s;
	}
	
	private void processMap(NSDictionary m, List<String> tags) {
		NSObject o = m.get("Title"); // Note: don't convert to string here, otherwise an exception is thrown
		// Both branches can run for one dictionary, so a node with a Title and a URLString is
		// handled as folder and as bookmark.
		if (o != null) {
			// children get this title as an extra tag
			List<String> newTags = new ArrayList<String>(tags);
			// No blank check here, unlike the Chrome importer, so an empty title still adds a tag.
			newTags.add(cleanseSingleTagString(o.toString()));
			
			NSObject childrenObject = m.get("Children");
        	if (childrenObject != null) {
        	    NSArray children = (NSArray) childrenObject;
        	    for (NSObject child : children.getArray()) {
      
        	        // Children that are not dictionaries are skipped.
        	        if (child instanceof NSDictionary) {
        	            NSDictionary childMap = (NSDictionary) child;
        	            processMap(childMap, newTags);
        	        }
        	    }
        	}
		}
		
		
		o = m.get("URLString");
		if (o != null) {
			// URLString
			String name = o.toString();
			
			// Attempt to prefer the URIDictionary entry if one exists, because it often contains a title.
			// Otherwise, just use the thing from URLString
			try {
				NSObject uriDictionary = m.get("URIDictionary");
				// A missing URIDictionary or title fails here through the cast or a null, and the
				// URL text stays as the name.
				NSObject title = ((NSDictionary) uriDictionary).get("title");
				name = title.toString();
			} catch (Exception e) {
				
				// assume not important 
			}
			
			try {
				UrlInfo ui = new UrlInfo();
				ui.url = cleanseUrl(o.toString());
				ui.name = name;
				ui.createdTime = System.currentTimeMillis();
				// Only ancestors' titles are in tags; this dictionary's own Title went to its
				// children alone.
				ui.tagStrings = new ArrayList<String>(tags);
				TagFilter.updateWithSuggestedStaticTags(ui.url, ui.name, ui.tagStrings);
				
	
				
				urlList.add(ui);
			} catch (Exception e) {
			}
		}
		
	}

	/**
	 * Reads the default Safari bookmarks location under the user's home and discards the result.
	 */
	public static void main(String[] args) throws Exception {
		String sFileName = System.getProperty("user.home") + "/Library/Safari/Bookmarks.plist";
		SafariPListImporter importer = new SafariPListImporter(sFileName);
		importer.getUrlList();
	}
	
}
