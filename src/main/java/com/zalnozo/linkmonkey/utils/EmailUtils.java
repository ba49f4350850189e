package com.zalnozo.linkmonkey.utils;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.BodyContentHandler;

/**
 * Builds an HTML summary of an email file's sender, recipient and subject for display.
 */
public class EmailUtils {

	/**
	 * Trys to parse a msg/eml file to get email details
	 * 
	 * @param fileName
	 */
	public static String doEmailFileChecks(String fileName) {
		// Get out quick if no filename
		if (StringUtils.isBlank(fileName)) {
			// Blank names and names without a .msg or .eml ending both return null, the same as a
			// parse failure.
			return null;
		}
		
		// Logic based on file type
		if ((fileName.toLowerCase().endsWith(".msg")) || (fileName.toLowerCase().endsWith(".eml"))) {
			try {
				File file = new File(fileName);
				
				// Extracting the content and the metadata 
				AutoDetectParser parser = new AutoDetectParser(); 
				BodyContentHandler handler = new BodyContentHandler(); 
				Metadata tikaMetadata = new Metadata(); 
				ParseContext context = new ParseContext();
				try (InputStream inputStream = TikaInputStream.get(file, tikaMetadata)) {
					// Only the metadata is used below; the body text collected by the handler is never
					// read.
					parser.parse(inputStream, handler, tikaMetadata, context);
				}
				
				StringBuilder sb = new StringBuilder();
				
				// From
				String from = tikaMetadata.get("Message-From");
				if (from != null) {
					if (from.indexOf("@") != -1) {
						// Text containing "@" becomes a mailto link, and the visible part is
						// HTML-escaped separately from the href.
						sb.append("From: <a href=\"mailto:" + getMailToString(from) + "\">" + StringEscapeUtils.escapeHtml4(from) + "</a>");
					} else {
						sb.append("From: " + StringEscapeUtils.escapeHtml4(from));
					}
				}
				
				// To
				String to = tikaMetadata.get("Message-To");
				if (to != null) {
					// The "<br />" goes only between parts, so a missing field leaves no stray
					// line break.
					if (sb.length() > 0) sb.append("<br />");
					
					if (to.indexOf("@") != -1) {
						sb.append("To: <a href=\"mailto:" + getMailToString(to) + "\">" + StringEscapeUtils.escapeHtml4(to) + "</a>");
					} else {
						sb.append("To: " + StringEscapeUtils.escapeHtml4(to));
					}
				}
				
				// Subject
				String subject = tikaMetadata.get("subject");
				if (subject != null) {
					if (sb.length() > 0) sb.append("<br />");
					sb.append("Subject: " + StringEscapeUtils.escapeHtml4(subject));
				}

				// If none of the three fields is present, this returns an empty string rather than
				// null.
				return sb.toString();
				
			} catch (Exception ex) {
			}
		}
		
		// Any parse or read error ends up here and is returned as null, the same as an unsupported
		// file.
		return null;
	}
	
    /**
     * Get a mailto url so it can be used in href and clicking link opens mail client.
     * 
     * @param emailStr
     * @return
     */
	private static String getMailToString(String emailStr) {
		String rv = emailStr;

		// Use only the text within <> if present, then strip any
		// whitespace, :'s, "'s and ''s and escape for html
		String sInner = StringUtils.substringBetween(emailStr, "<", ">");
		if (sInner != null) { rv = sInner; }
		// Colons, whitespace and both kinds of quote are removed, so "a b:c" becomes "abc".
		rv = rv.replaceAll(":", "").replaceAll("\\s", "").replaceAll("\"", "").replaceAll("'", "");
		rv = StringEscapeUtils.escapeHtml4(rv);

		return rv;
	}
}
