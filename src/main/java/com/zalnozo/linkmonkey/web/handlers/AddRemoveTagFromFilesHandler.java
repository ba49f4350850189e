/*
 * Runs bulk tag operations chosen by the action parameter: adding tags to files, removing tags
 * from files, merging tags into others, or deleting files that carry no tags. Each operation calls
 * checkForXsrf first, then works through the DAO file by file. It reports its count to the
 * template as ChangedFiles, and any failure inside the operation sets that count to 0.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class AddRemoveTagFromFilesHandler extends BaseHandler {

	public AddRemoveTagFromFilesHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/AddRemoveTagFromFiles.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		setToEvaluateAllFiles(false);

		String action = getFirstParamValue("action");
		
		// A missing or unknown action changes nothing, and the page still renders with the handler
		// flag.
		if ("addTagToExisting".equals(action)) {
			doAddTagToExistingWork(context);
		} else if ("removeTagFromExisting".equals(action)) {
			doRemoveTagFromExistingWork(context);
		} else if ("mergeTagAnother".equals(action)) {
			doMergeTagAnotherWork(context);
		} else if ("deleteTagless".equals(action)) {
			doDeleteTaglessWork(context);
		}
		
		context.put("addRemoveTagFromFilesHandler", "TRUE");
	}

	/**
	 * Deletes every stored file whose tag list is empty. If a deletion fails partway, the earlier
	 * deletions stand but ChangedFiles reports 0.
	 */
	private void doDeleteTaglessWork(VelocityContext context) {
		// checkForXsrf runs outside the try, so whatever it throws is not turned into a 0 count.
		checkForXsrf();
		
		try {
			int removedCount = 0;
			
			List<File> allFiles = getDao().getAllFiles();
			
			for (File f : allFiles) {
				if (f.getTags().size() == 0) {
					getDao().deleteFile(f.getId());
					removedCount++;
				}
			}
			
			context.put("ChangedFiles", removedCount);
		} catch (Exception e) {
			context.put("ChangedFiles", 0);
		}
	}

	/**
	 * For each tag1 tag that exists, every file carrying it gains each tag2 tag it lacks, with
	 * missing tags created. A file is saved only when it changed, and afterwards the tag1 tag
	 * itself is deleted. The set counts files, not added tags, so a file that gains two tag2 tags
	 * counts once.
	 */
	private void doMergeTagAnotherWork(VelocityContext context) {
		checkForXsrf();
		
		try {
			
			List<String> sourceTags = Tag.cleanseManyTagsStringToList(getFirstParamValue("tag1"));
			List<String> targetTags = Tag.cleanseManyTagsStringToList(getFirstParamValue("tag2"));
			
			Set<File> changeFilesSet = new HashSet<>();
			
			for (String tag1: sourceTags) {
				if (StringUtils.isBlank(tag1)) {
					continue;
				}
	
				Tag tagObj1 = getDao().getTagFromName(tag1, false);
				
				if (tagObj1 == null) {
					continue;
				}
				
				List<File> filesForTag = getDao().getFilesForTag(tagObj1.getName());
				
				for (File f : filesForTag) {
					boolean dirty = false;
					
					for (String targetTag : targetTags) {
						if (!f.containsTag(targetTag)) {
							Tag targetTagObj = getDao().getTagFromName(targetTag, true);
		
							f.addTag(targetTagObj);
							dirty = true;
							changeFilesSet.add(f);
						}
					}
					
					if (dirty) {
						getDao().updateFile(f);
					}
				}
				
				getDao().deleteTag(tagObj1.getId());
			}
			
			context.put("ChangedFiles", changeFilesSet.size());
		} catch (Exception e) {
			context.put("ChangedFiles", 0);
		}
	}

	/**
	 * Removes each existing tag1 tag from files that carry it and also carry some tag2 tag. A tag1
	 * name with no stored tag is skipped, and a file whose update throws is passed over without
	 * being counted.
	 */
	private void doRemoveTagFromExistingWork(VelocityContext context) {
		checkForXsrf();
		
		try {
			List<String> sourceTags = Tag.cleanseManyTagsStringToList(getFirstParamValue("tag1"));
			List<String> targetTags = Tag.cleanseManyTagsStringToList(getFirstParamValue("tag2"));
			
			// Counts one per file update, so two tag1 tags removed from the same file count 2.
			int removedCount = 0;
			
			for (String tag1: sourceTags) {
				if (StringUtils.isBlank(tag1)) {
					continue;
				}
				
				Tag tagToRemove = getDao().getTagFromName(tag1, false);

				if (tagToRemove == null) {
					continue;
				}
				
				for (String tag2 : targetTags) {
					List<File> filesForTag = getDao().getFilesForTag(tag2);
					
					for (File f : filesForTag) {
						if (f.containsTag(tag1)) {
							try {
								f.removeTag(tagToRemove);
								getDao().updateFile(f);
								removedCount++;
							} catch (Exception e) {
							}
						}
					}
				}
			}
			
			context.put("ChangedFiles", removedCount);
		} catch (Exception e) {
			context.put("ChangedFiles", 0);
		}
	}

	/**
	 * Creates each tag1 tag if it is missing and adds it to every file under any tag2 tag that
	 * lacks it, counting one per saved file. For example, tag1 x and tag2 a, with three files
	 * under a of which one already has x, gives ChangedFiles 2.
	 */
	private void doAddTagToExistingWork(VelocityContext context) {
		checkForXsrf();
		
		try {
			List<String> sourceTags = Tag.cleanseManyTagsStringToList(getFirstParamValue("tag1"));
			List<String> targetTags = Tag.cleanseManyTagsStringToList(getFirstParamValue("tag2"));
			
			int addedCount = 0;
			
			for (String tag1 : sourceTags) {
				if (StringUtils.isBlank(tag1)) {
					continue;
				}
				
				Tag newTag = getDao().getTagFromName(tag1, true);
				
				for (String tag2 : targetTags) {
					List<File> filesForTag = getDao().getFilesForTag(tag2);
					
					for (File f : filesForTag) {
						if (!f.containsTag(tag1)) {
							try {
								f.addTag(newTag);
								getDao().updateFile(f);
								addedCount++;
							} catch (Exception e) {
							}
						}
					}
				}			
			}
			
			context.put("ChangedFiles", addedCount);
		} catch (Exception e) {
			context.put("ChangedFiles", 0);
		}					
	}
	
	/**
	 * Forces alphabetical tag order on this page.
	 */
	@Override
	protected boolean alwaysAlphabeticalTagSortOrder() {
		return true;
	}
}
