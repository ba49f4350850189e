/*
 * Deletes a single tag by its id parameter and re-renders the all-tags page with a refresh flag.
 * Here the XSRF check runs before the id is read, so every request is checked, even one that sends
 * no id.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class DeleteTagHandler extends BaseHandler
{
    public DeleteTagHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    {
        super(config, dao, target, baseRequest, request, response);
    }

    @Override
    protected String getTemplateName()
    {
        return "vm/AllTags.vm";
    }

    @Override
    protected void updateContext(VelocityContext context) throws Exception
    {
        setToEvaluateAllFiles(false);

        checkForXsrf();

        String sId = getFirstParamValue("id");

        if(sId != null)
        {
            // A non-numeric id or a failing delete is swallowed, and the refresh flag below is
            // still set.
            try
            {
                int id = new Integer(sId).intValue();
                getDao().deleteTag(id);
            }
            catch(Exception ex)
            {
                //Do nothing
            }
        }

        //Force page refresh...
        context.put("deleteTag", "TRUE");
    }

    @Override
    protected boolean alwaysAlphabeticalTagSortOrder()
    {
        return true;
    }
}
