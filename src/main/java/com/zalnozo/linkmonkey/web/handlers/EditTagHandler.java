package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

/**
 * Edits a tag's name. A blank name deletes the tag, and a name matching another tag merges the
 * two.
 */
public class EditTagHandler extends BaseHandler
{
    private String templateName = "vm/EditTag.vm";

    public EditTagHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    {
        super(config, dao, target, baseRequest, request, response);
    }

    @Override
    protected String getTemplateName()
    {
        return templateName;
    }

    @Override
    protected void updateContext(VelocityContext context) throws Exception
    {
        setToEvaluateAllFiles(false);

        if(getFirstParamValue("saving") != null)
        {
            //This is saving the Edit Tag.
            checkForXsrf();
            doSavingWork(context);
        }
        else
        {
            doDisplayWork(context);
        }
    }

    private void doSavingWork(VelocityContext context) throws Exception
    {
        // After saving, the all-tags page is rendered instead of the edit page.
        templateName = "vm/AllTags.vm";

        String sId = getFirstParamValue("id");

        try
        {
            int id = new Integer(sId).intValue();
            Tag oldTag = getDao().getTagFromId(id);

            String name = getFirstParamValue("name");
            name = StringEscapeUtils.unescapeHtml4(name);

            name = Tag.cleanseSingleTagString(name);

            if(!StringUtils.isBlank(name))
            {
                Tag newTag = getDao().getTagFromName(name);

                if(newTag == null)
                {
                    // The level and home-page flag are carried over, so only the name changes.
                    getDao().updateTag(oldTag.getId(), name, oldTag.getLevel(), oldTag.isShownOnHomePage());//No clash in names so just update this record
                }
                else if(oldTag.getId() != newTag.getId())
                {
                    //We are changing the name of a Tag to an existing tag +
                    //Basically merge both tags
                    getDao().mergeTags(oldTag.getId(), newTag.getId());
                }
            }
            else
            {
                // Id 0 is the uncategorised tag and is never deleted.
                if(id != 0)//Do not delete the uncategorised tag
                {
                    //A blanked out name means delete this tag
                    getDao().deleteTag(id);
                }
            }
        }
        catch(Exception ex)
        {
            // The failure reaches the router, which answers with an error instead of the
            // all-tags page.
            throw ex;
        }
    }

    private void doDisplayWork(VelocityContext context)
    {
        String sId = getFirstParamValue("id");

        try
        {
            // A missing or non-numeric id leaves "tag" out of the context, and the error is
            // swallowed.
            int id = new Integer(sId).intValue();
            Tag tag = getDao().getTagFromId(id);
            context.put("tag", tag);
        }
        catch(Exception ex)
        {
            //Do nothing
        }
    }
}
