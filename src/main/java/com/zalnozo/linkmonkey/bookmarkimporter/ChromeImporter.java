/*
 * Reads a Chrome bookmarks JSON file into UrlInfo entries tagged by folder. getUrlList parses the
 * whole file into plain maps and lists, then processMap walks the tree recursively: untyped maps
 * are descended into, folders add their cleansed name to the tag list handed to their children,
 * and url nodes become entries carrying a copy of the tags gathered above them. Every entry starts
 * with the from:chrome tag. Results collect in urlList, which is never cleared, so each call
 * appends to what earlier calls gathered.
 */
package com.zalnozo.linkmonkey.bookmarkimporter;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.TagFilter;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ChromeImporter extends BookmarksImporterBase {

	private final FileSystem fileSystem;
	private final String fileName;

	private List<UrlInfo> urlList = new ArrayList<UrlInfo>();
	
	public ChromeImporter(FileSystem fileSystem, String fileName) {
		this.fileSystem = fileSystem;
		this.fileName = fileName;
	}

	public List<UrlInfo> getUrlList() throws Exception {
		// A missing file gives null, not an empty list.
		if (!Files.exists(Paths.get(fileName))) return null;
		
		List<String> lines = Files.readAllLines(fileSystem.getPath(fileName), StandardCharsets.UTF_8);
		
		StringBuilder sb = new StringBuilder();
		for (String line: lines) {
			// Lines are joined with spaces, which JSON treats like the dropped line breaks.
			sb.append(line).append(" ");
		}
		
		ObjectMapper mapper = new ObjectMapper();
		
		Object o = mapper.readValue(new StringReader(sb.toString()), Object.class);
		Map m = (Map) o;
		// When roots carries no type key, processMap takes its untyped branch and visits each
		// nested map in it.
		Map rootsMap = (Map) m.get("roots");
		
		List<String> tags = new ArrayList<String>();
		tags.add(cleanseSingleTagString("from:chrome"));
		
		processMap(rootsMap, tags);
		
		return urlList;
	}
	
	private String cleanseSingleTagString(String s) {
		s = Tag.cleanseSingleTagString(s);
		
		// Strips the bookmarks-bar wording, so a folder named only that can end up blank and be
		// skipped by the isBlank check in processMap.
		s = s.replaceAll("bookmarks-bar", "");
		s = s.replaceAll("bookmarksbar", "");
		return s;
	}
	
	private void processMap(Map m, List<String> tags) {
		String name;
		Object o = m.get("type");
		if (o != null && "folder".equals((String) o)) {
			name = (String) m.get("name");
			// A copy keeps this folder's tag out of its sibling folders' tag lists.
			List<String> newTags = new ArrayList<String>(tags);

			String sNormalizedTag = cleanseSingleTagString(name);
			if (!StringUtils.isBlank(sNormalizedTag)) {
				newTags.add(sNormalizedTag);
			}

			List<Map> children = (List) m.get("children");

			for (Map childMap: children) {
				processMap(childMap, newTags);
			}
		} else if (o != null && "url".equals((String) o)) {
			name = (String) m.get("name");
			String url = (String) m.get("url");
			long createdTime = System.currentTimeMillis();
			try {
				// A missing or non-numeric date_added keeps the current time; Chrome counts
				// microseconds since 1601-01-01, turned here into epoch milliseconds.
				createdTime = new Long(m.get("date_added").toString()) / 1000 - 11644473600000L;
			} catch (Exception e) {
				// not important
			}

			// cleanseUrl throws for javascript URLs; the catch then skips just this entry and the
			// walk goes on.
			try {
				UrlInfo ui = new UrlInfo();
				ui.url = cleanseUrl(url);
				ui.name = name;
				ui.createdTime = createdTime;

				// Each entry gets its own copy, so whatever TagFilter adds stays with this entry
				// alone.
				ui.tagStrings = new ArrayList<String>(tags);
				TagFilter.updateWithSuggestedStaticTags(ui.url, ui.name, ui.tagStrings);
				
				
				urlList.add(ui);
			} catch (Exception e) {
			}
		} else if (o == null) {
			// No "type" in map, so descend into any nested maps
	
			for (Object k: m.keySet()) {
				String sKey = k.toString();
				Object val = m.get(sKey);
				
				if (val instanceof Map) {
					processMap((Map) val, tags);
				}
				
			}
			
			
		}
	}
	
}
