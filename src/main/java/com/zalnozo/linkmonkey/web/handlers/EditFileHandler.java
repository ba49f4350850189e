/*
 * Shows the edit form for an existing bookmark and saves the form back, either as an update or as
 * a new item. updateContext chooses the path by whether a saving parameter is present. When
 * saving, it runs the XSRF check and then doSavingWork, which routes by id to saveNewItem or
 * saveEditedItem, and only a successful save leads to a redirect. When a local file or folder path
 * does not exist, the save returns false and the form is rendered again with what the user
 * entered. Without saving, doDisplayWork loads the file by id for the form.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.EmailUtils;
import com.zalnozo.linkmonkey.utils.YouTubeUtils;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class EditFileHandler extends BaseHandler
{
    public EditFileHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    {
        super(config, dao, target, baseRequest, request, response);
    }

    @Override
    protected String getTemplateName()
    {
        return "vm/EditFile.vm";
    }

    @Override
    protected void updateContext(VelocityContext context) throws Exception
    {
        setToEvaluateAllFiles(false);

        // Empty when absent; it is handed to the display form, and after a successful save it
        // decides where to redirect.
        String returnUrl = getParamValueWithDefault("returnUrl", "");

        if(getFirstParamValue("saving") != null)
        {
            checkForXsrf();

            // A false result means the entered values were already put into the context for
            // re-display, so no redirect happens and the edit template renders instead.
            if(this.doSavingWork(context))
            {
                //Get the source of this saving - in some cases we are adding a file
                String addedFromBookmarklet = getFirstParamValue("addedFromBookmarklet");
                // A bookmarklet save goes back to the bookmarked page only when url is present and
                // gotoLM is blank; if gotoLM is set or url is missing, it goes to the home page.
                if(addedFromBookmarklet != null)
                {
                    String gotoLM = getFirstParamValue("gotoLM");
                    String url = getFirstParamValue("url");
                    if(url != null && (StringUtils.isBlank(gotoLM)))
                    {
                        sendRedirectTo(url);
                    }
                    else
                    {
                        sendRedirectTo("/");
                    }
                }
                else if(!StringUtils.isBlank(returnUrl))
                {
                    // Ordinary edits return to the supplied returnUrl when it is not blank, and
                    // otherwise to the home page.
                    sendRedirectTo(returnUrl);
                }
                else
                {
                    sendRedirectTo("/");
                }
            }
        }
        else
        {
            // The return address is carried into the form so that the later save request can send
            // it back.
            context.put("returnUrl", returnUrl);
            doDisplayWork(context);
        }
    }

    /**
     * Returns true if save returned successfully, false otherwise.
     */
    protected boolean doSavingWork(VelocityContext context) throws Exception
    {
        //This is saving the Edit File.
        String sId = getParamValueWithDefault("id", "-1");

        // The id defaults to -1 when absent, which marks a new item; a value that is not a whole
        // number throws NumberFormatException out of the handler.
        int id = new Integer(sId).intValue();
        if(id == -1)
        {
            //This is a new item
            return saveNewItem(context);
        }
        else
        {
            return saveEditedItem(context, id);
        }
    }

    /**
     * Rebuilds the whole File from the request under the given id, replacing its stored fields. It
     * returns false only when a local file or folder path does not exist.
     */
    private boolean saveEditedItem(VelocityContext context, int id) throws Exception
    {
        String url = getFirstParamValue("url");
        String name = getParamValueWithDefault("name", "No Name Given");
        // Form values arrive HTML-escaped, so they are unescaped before storing; name, notes and
        // extraInfo all get the same treatment.
        name = StringEscapeUtils.unescapeHtml4(name);

        String notes = getParamValueWithDefault("notes", "");
        notes = StringEscapeUtils.unescapeHtml4(notes);

        List<Tag> tagList = getDao().getTagsFromStrings(getFirstParamValue("tags"), true);

        String extraInfo = getParamValueWithDefault("extraInfo", "");
        extraInfo = StringEscapeUtils.unescapeHtml4(extraInfo);

        // A missing due date becomes -1; a value that is not a whole number throws
        // NumberFormatException.
        String sDueDateTime = getParamValueWithDefault("dueDateTime", "-1");
        long dueDateTime = new Long(sDueDateTime).longValue();

        String fileType = getParamValueWithDefault("fileType", "URL");//"URL" is the default

        // For YouTube links, YouTubeUtils normalises the url and the extra info before saving.
        if(YouTubeUtils.isYouTubeUrlString(url))
        {
            url = YouTubeUtils.cleanseYouTubeUrl(url);
            extraInfo = YouTubeUtils.sanitiseExtraInfo(extraInfo);
        }

        // Votes are set to 0 and the modified time to now. The boolean argument is tagList.size()
        // > 0, so an empty tag list passes false.
        File file = new File(id, name, "", notes, FileType.fromString(fileType), url, 0, tagList.size() > 0, System.currentTimeMillis(), tagList, extraInfo, dueDateTime, this.getDao().getLocalSystemId());

        if(FileType.LOCAL_FILE_OR_FOLDER.equals(file.getFileType()))
        {
            //When adding a local file or folder - there is no point in continuing, saving etc if the file doesn't even exist in the first place!!
            String filePath = file.getLocalUrl();
            java.nio.file.Path path = FileSystems.getDefault().getPath(filePath);
            // For a missing path, the edited values go into the context so the form shows them
            // again with the URL field editable, instead of reloading the stored record.
            if(!Files.exists(path))
            {
                context.put("invalidFileOrFolder", "TRUE");
                context.put("file", file);//Ensure we use what they have supplied!!
                context.put("allowUrlEdits", "TRUE");
                context.put("header", "Edit Bookmark");
                return false;//Indicates we should not forward!!
            }

            //Handle email files - see if there is any extra information we should add
            String extraInfoForEmail = EmailUtils.doEmailFileChecks(path.toAbsolutePath().toString());
            // When EmailUtils returns extra information for the path, it replaces any extraInfo
            // the user entered.
            if(extraInfoForEmail != null)
            {
                file.setExtraInfo(extraInfoForEmail);
            }
        }

        this.getDao().updateFile(file);

        return true;//All fine - carry on !!
    }

    /**
     * Creates an item from the request. It returns false only for a local file or folder path that
     * does not exist, after putting the entered values back into the context.
     */
    private boolean saveNewItem(VelocityContext context) throws Exception
    {
        String url = getFirstParamValue("url");
        String name = getParamValueWithDefault("name", "No Name Given");
        name = StringEscapeUtils.unescapeHtml4(name);

        String notes = getParamValueWithDefault("notes", "");
        notes = StringEscapeUtils.unescapeHtml4(notes);

        String extraInfo = getParamValueWithDefault("extraInfo", "");
        extraInfo = StringEscapeUtils.unescapeHtml4(extraInfo);

        String sDueDateTime = getParamValueWithDefault("dueDateTime", "-1");
        long dueDateTime = new Long(sDueDateTime).longValue();

        String fileType = getParamValueWithDefault("fileType", "URL");//"URL" is the default

        if(YouTubeUtils.isYouTubeUrlString(url))
        {
            url = YouTubeUtils.cleanseYouTubeUrl(url);
            extraInfo = YouTubeUtils.sanitiseExtraInfo(extraInfo);
        }

        String tags = getFirstParamValue("tags");

        String extraInfoForEmail = null;
        // The path check applies only when the type string maps to LOCAL_FILE_OR_FOLDER; for every
        // other type, extraInfoForEmail stays null.
        if(FileType.LOCAL_FILE_OR_FOLDER.equals(FileType.fromString(fileType)))
        {
            //When adding a local file or folder - there is no point in continuing, saving etc if the file doesn't even exist in the first place!!
            java.nio.file.Path path = FileSystems.getDefault().getPath(url);
            if(!Files.exists(path))
            {
                // Tags are resolved here only to show them again in the form; the item carries id
                // -1 because it was never stored.
                List<Tag> tagList = getDao().getTagsFromStrings(tags, true);

                File file = new File(-1, name, "", notes, FileType.LOCAL_FILE_OR_FOLDER, url, 0, false, System.currentTimeMillis(), tagList, extraInfo, dueDateTime, this.getDao().getLocalSystemId());

                context.put("invalidFileOrFolder", "TRUE");
                context.put("file", file);//Ensure we use what they have supplied!!
                context.put("allowUrlEdits", "TRUE");
                context.put("header", "Edit Bookmark");
                return false;//Indicates we should not forward!!
            }

            //Handle email files - see if there is any extra information we should add
            extraInfoForEmail = EmailUtils.doEmailFileChecks(path.toAbsolutePath().toString());
        }

        //Now save - diagrams, code snippets and markdown notes are created as files, everything else is added or updated
        if(FileType.WEB_SEQUENCE_DIAGRAM.equals(FileType.fromString(fileType))
                || FileType.CODE_SNIPPET.equals(FileType.fromString(fileType))
                || FileType.MARKDOWN_NOTES.equals(FileType.fromString(fileType)))
        {
            // Diagram, snippet and markdown types go through createFile with the cleansed tag
            // list. The email check runs only for local paths, so it never affects this branch.
            this.getDao().createFile(FileType.fromString(fileType),
                                        url,
                                        name,
                                        "", //imageUrl
                                        notes,
                                        Tag.cleanseManyTagsStringToList(tags),
                                        System.currentTimeMillis(),
                                        extraInfo,
                                        dueDateTime,
                                        this.getDao().getLocalSystemId());
        }
        else
        {
            // For local paths, extra information found by the email check overrides the extraInfo
            // the user entered.
            if(extraInfoForEmail != null)
            {
                extraInfo = extraInfoForEmail;
            }

            // All other types go through addOrUpdate with the same argument order as createFile.
            this.getDao().addOrUpdate(FileType.fromString(fileType),
                                        url,
                                        name,
                                        "",
                                        notes,
                                        Tag.cleanseManyTagsStringToList(tags),
                                        System.currentTimeMillis(),
                                        extraInfo,
                                        dueDateTime,
                                        this.getDao().getLocalSystemId());
        }

        return true;//All fine - carry on !!
    }

    /**
     * Loads the stored file for the form. An id is required here, and a missing one raises a
     * RuntimeException.
     */
    protected void doDisplayWork(VelocityContext context) throws Exception
    {
        String sId = getParamValueWithDefault("id", "-1");

        int id = new Integer(sId).intValue();
        if(id == -1) throw new RuntimeException("Should not get to here - please supply a valid id");

        File file = this.getDao().getFileInfo(id);
        context.put("file", file);
        context.put("header", "Edit Bookmark");

        // Only email-address items get an editable URL field on display.
        if(file.getFileType().equals(FileType.EMAIL_ADDRESS))
        {
            context.put("allowUrlEdits", "TRUE");
        }
    }
}
