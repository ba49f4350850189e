/*
 * Builds related-tag suggestions for the tags request parameter: each searched name known to the
 * DAO has its related tags fetched, those with weight below 10 are kept, names that were
 * themselves searched are dropped, and the rest go HTML-escaped to the shared RelatedTags
 * template.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class RelatedTagsHandler extends BaseHandler {

	public RelatedTagsHandler(Config config, IDao dao, String target,
			Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/common/RelatedTags.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		// A missing parameter defaults to an empty string; lowercasing happens before cleansing,
		// so lookups and the later removal both use lowercase names.
		String tagsString = getParamValueWithDefault("tags", "").toLowerCase();
		List<String> tags = Tag.cleanseManyTagsStringToList(tagsString); 

		// A set, so a tag related to two searched tags appears once; as a HashSet it gives the
		// output list no set order.
		Set<String> relatedTagsSet = new HashSet<String>();
		
		for(String tag : tags) {
			Tag t = getDao().getTagFromName(tag);
			if (t!=null) {
				List<Tag> list = getDao().getTagsRelatingTo(t);
				for(Tag t2 : list) {
					// The bound is strict: weight 9 is kept, weight 10 is dropped.
					if (t2.getWeight()<10) {
						relatedTagsSet.add(t2.getName());
					}
				}
			}
		}

		//Remove tags that are already searched for.		
		for(String tag : tags) {
			// Removal runs after collection, so a searched tag that is related to another searched
			// tag cannot come back in.
			relatedTagsSet.remove(tag);
		}
		
		List<String> list = new ArrayList<String>();
		for(String relatedTag : relatedTagsSet) {
			// Escaping follows the removal, so removal compares raw names; a related tag a&b
			// reaches the template as a&amp;b.
			list.add(StringEscapeUtils.escapeHtml4(relatedTag));
		}
		
		context.put("relatedTags", list);
		
	}

}
