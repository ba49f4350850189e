/*
 * Exports links for a sync client: every file whose type is URL is copied into a FileMementoMobile
 * and the whole list is serialised to a JSON array under the json context key for the SyncSend
 * template. Email-address files are not exported, although SyncReceiveHandler accepts them.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileMementoMobile;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class SyncSendHandler extends BaseHandler {

	public SyncSendHandler(Config config, IDao dao, String target,
			Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/SyncSend.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		// All files are loaded into memory at once and filtered here, not in the query.
		List<File> allFiles = getDao().getAllFiles();

		//Prepare a list of simplified Memento objects to export
		List<FileMementoMobile> mementos = new ArrayList<FileMementoMobile>();
		for(File f : allFiles) {
			//NOTE: IGNORES TAG dependencies and concept dependencies.
			//Only sync simple file types
			if (FileType.URL.equals(f.getFileType())) {
				// Tags travel as a plain list of names, so tag relations are not carried over.
				FileMementoMobile memento = new FileMementoMobile(f.getId(), f.getName(), f.getNotes(), f.getFileType(), f.getLocalUrl(), f.getVotes(), f.getExtraInfo(), f.getModifiedTime(), f.getTagsStringList(), f.getSourceSystemId());
				mementos.add(memento);				
			}
		}

		//Convert the list of mementos to JSON
		StringWriter writer = new StringWriter();
		ObjectMapper mapper = new ObjectMapper();
		// Jackson derives the JSON field names from FileMementoMobile, so for a round trip they
		// must match the keys SyncReceiveHandler reads, such as fileType, url and modifiedTime.
		mapper.writeValue(writer, mementos);

		// With no URL files this is an empty JSON array, not an empty string.
		context.put("json",  writer.toString());
	}
}
