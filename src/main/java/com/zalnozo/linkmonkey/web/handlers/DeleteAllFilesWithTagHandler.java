/*
 * Deletes a tag together with the files that carry it when an id parameter is given, then renders
 * the all-tags page with a flag the template uses to refresh. The XSRF check runs only when an id
 * is present, so a request without one just renders the page.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class DeleteAllFilesWithTagHandler extends BaseHandler
{
    public DeleteAllFilesWithTagHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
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

        String sId = getFirstParamValue("id");

        if(sId != null)
        {
            checkForXsrf();
            // A non-numeric id or a failing delete is caught and ignored, so the page still
            // renders with the refresh flag set.
            try
            {
                int id = new Integer(sId).intValue();
                getDao().deleteTagAndItsFiles(id);
            }
            catch(Exception ex)
            {
                //Do nothing
            }
        }

        //Force page refresh...
        context.put("deleteFilesWithTag", "TRUE");
    }

    @Override
    protected boolean alwaysAlphabeticalTagSortOrder()
    {
        return true;
    }
}
