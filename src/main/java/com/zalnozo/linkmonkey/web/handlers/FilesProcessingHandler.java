/*
 * Deletes one bookmark by its id parameter and, for local-file types, also removes the file on
 * disk through FileProcessor, then renders the home page. The XSRF check runs first and outside
 * the try, so its failure propagates. The record is read before it is deleted because its type and
 * details are still needed afterwards to decide on and perform the physical delete.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.fileprocessor.FileProcessor;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class FilesProcessingHandler extends BaseHandler
{
    private static final Logger log = Logger.getLogger(FilesProcessingHandler.class);

    private final FileProcessor fileProcessor;

    public FilesProcessingHandler(Config config,
                                    FileProcessor fileProcessor,
                                    IDao dao,
                                    String target,
                                    Request baseRequest,
                                    HttpServletRequest request,
                                    HttpServletResponse response)
    {
        super(config, dao, target, baseRequest, request, response);
        this.fileProcessor = fileProcessor;
    }

    @Override
    protected String getTemplateName()
    {
        return "vm/HomePage.vm";
    }

    @Override
    protected void updateContext(VelocityContext context) throws Exception
    {
        checkForXsrf();

        //Delete the file with this id - and also delete it physically if it is a local file
        try
        {
            String id = getFirstParamValue("id");
            int idToDelete = Integer.parseInt(id);

            File file = this.getDao().getFileInfo(idToDelete);

            this.getDao().deleteFile(idToDelete);

            if(FileType.isLocalFile(file.getFileType()))
            {
                this.fileProcessor.deleteLocalFile(file);
            }
        }
        catch(Exception ex)
        {
            // A missing or non-numeric id, or any failure in the lookup or the deletes, is only
            // logged, and the home page still renders.
            log.error(ex);
        }
    }
}
