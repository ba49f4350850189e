/*
 * Imports links pushed by a sync client: the json parameter holds a JSON array of objects, each
 * read as a map and, if its fileType is URL or EMAIL_ADDRESS, merged into the DAO by URL. A new
 * URL is added; an existing one is overwritten only when the incoming modifiedTime is newer,
 * otherwise it is kept and a warning logged. Errors are caught per entry, so one bad entry does
 * not stop the rest.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class SyncReceiveHandler extends BaseHandler {
	
	private final static Logger log = Logger.getLogger(SyncReceiveHandler.class);

	public SyncReceiveHandler(Config config, IDao dao, String target,
			Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/SyncReceive.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		// Read raw: getFirstParamValue() turns every double quote of the JSON into &quot;.
		String json = getRequest().getParameter("json");
		ObjectMapper mapper = new ObjectMapper();
		// A missing json parameter or text that is not a JSON array fails here and aborts the
		// whole request before any entry is imported.
		List listObj=mapper.readValue(new StringReader(json), List.class);

		for(Object o : listObj) {
			try {
				Map map = (Map)o;
				//NOTE: IGNORES TAG dependencies and concept dependencies.
				//Will only import simple links. These are either FileType.URL or FileType.EMAIL_ADDRESS
				FileType fileType = FileType.valueOf((String)map.get("fileType"));
				// valueOf above throws for a missing or unknown fileType, which the catch turns
				// into a logged skip; other known types are skipped silently.
				if (FileType.URL.equals(fileType) || FileType.EMAIL_ADDRESS.equals(fileType)) {
					String name = (String)map.get("name");
					String imageUrl = (String)map.get("imageUrl");
					String notes = (String)map.get("notes");
					String url = (String)map.get("url");
					Integer votes = (Integer)map.get("votes");
					String extraInfo = (String)map.get("extraInfo");
					// Jackson's untyped binding yields Integer for numbers that fit in an int and
					// Long for larger ones, so this cast only succeeds for values beyond int
					// range; smaller ones throw and the entry is skipped.
					Long modifiedTime = (Long)map.get("modifiedTime");
					String sourceSystemId = (String)map.get("sourceSystemId");
					List<String> tags = (List<String>)map.get("tags");
					importUrl(fileType, name, imageUrl, notes, url, votes, extraInfo, sourceSystemId, modifiedTime, tags);
				}
			} catch (Exception ex) {
				// Logs the exception and carries on with the next entry.
				log.error(ex);
			}
		}
	}

	/*
	 * Import URLs that have been provided by a sync
	 */
	private void importUrl(FileType fileType, String name, String imageUrl, String notes, String url, Integer votes, 
				String extraInfo, String sourceSystemId, Long modifiedTime, List<String> tags) throws Exception {
		
		//Get the file from the URL if it exists already
		File existingFile = getDao().getFileFromUrl(url);
		
		// No file has this URL yet, so it is added from the incoming fields and tag names.
		if (existingFile==null) {
			getDao().addOrUpdate(fileType, url, name, imageUrl, notes, tags, modifiedTime, extraInfo, 0L, sourceSystemId);
		} else if (existingFile.getModifiedTime()<modifiedTime){
			existingFile.setUrl(url);
			existingFile.setName(name);
			existingFile.setImageUrl(imageUrl);
			existingFile.setNotes(notes);
			existingFile.setVotes(votes);
			existingFile.setExtraInfo(extraInfo);
			existingFile.setModifiedTime(modifiedTime);
			
			//Update tags for this file
			List<Tag> tagObjs = getDao().getTagsFromStrings(tags, true);
			// Tags are replaced wholesale by the incoming list, not merged with the existing ones.
			existingFile.setTags(tagObjs);

			getDao().updateFile(existingFile);
		} else {
			log.warn("File already exists for url=" + url);
		}
		
	}
}
