package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

/**
 * Stores an image sent by a mobile device: the request body is the image and the fileName
 * parameter its name. It goes into a new folder of its own under the archive folder.
 */
public class MobileImageUploadHandler extends BaseHandler {

	private final FileSystem fileSystem;

	public MobileImageUploadHandler(Config config, IDao dao, FileSystem fileSystem, String target,
			Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
		this.fileSystem = fileSystem;
	}

	@Override
	protected String getTemplateName() {
		return "vm/MobileImageUpload.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		setToEvaluateAllFiles(false);
		setToEvaluateAllTags(false);

		// The whole body is held in memory before anything is written.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = getRequest().getInputStream()) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
		}

		// Entities are unescaped first, so "&amp;" in the sent name is stored as "&".
		String fileName = StringEscapeUtils.unescapeHtml4(getFirstParamValue("fileName"));
		// An empty body or a blank name returns without storing anything and without setting
		// storedFileName.
		if (body.size() == 0 || StringUtils.isBlank(fileName)) {
			return;
		}
		// Only the last part of the name is kept, so the image cannot land outside its folder.
		String name = fileSystem.getPath(fileName).getFileName().toString();

		Path archiveRoot = fileSystem.getPath(getConfig().getArchiveRootDir());
		long now = System.currentTimeMillis();
		long stamp = now;
		Path folder;
		// Same free-folder search as FileProcessor.archive. MOBILE_IMAGE is one of the two types
		// deleteLocalFile removes from here.
		while (Files.exists(folder = archiveRoot.resolve(Long.toString(stamp)))) {
			stamp++;
		}
		Files.createDirectories(folder);
		Files.write(folder.resolve(name), body.toByteArray());

		getDao().saveLocalFile(name, "", "", FileType.MOBILE_IMAGE, folder.getFileName().toString(),
				getDefaultTagsArrayForFileType(FileType.MOBILE_IMAGE), now, "", -1, getDao().getLocalSystemId());
		context.put("storedFileName", name);
	}
}
