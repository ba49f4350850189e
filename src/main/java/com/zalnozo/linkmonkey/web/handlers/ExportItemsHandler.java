/*
 * Exports bookmarks to a JSON file in the configured export directory, and can open that directory
 * or the drop directory in the platform's file explorer. updateContext dispatches on the action
 * parameter: both actions run the XSRF check first, and any other value only renders the export
 * page. doExportWork gathers either every file or the files carrying the requested tags, converts
 * them to FileMemento records, writes them with Jackson and then opens the export directory.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileMemento;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class ExportItemsHandler extends BaseHandler
{
    public ExportItemsHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    {
        super(config, dao, target, baseRequest, request, response);
    }

    @Override
    protected String getTemplateName()
    {
        return "vm/ExportItems.vm";
    }

    @Override
    protected void updateContext(VelocityContext context) throws Exception
    {
        context.put("export", "TRUE");

        String action = getFirstParamValue("action");
        // The two action tests are separate ifs, but a given action value can match only one of
        // them.
        if("createFile".equals(action))
        {
            checkForXsrf();

            doExportWork();
        }
        if("showDropFolder".equals(action))
        {
            //Opens the folder where the drop files live, in file explorer
            checkForXsrf();

            String dropDir = this.getConfig().getDropRootDir();
            this.getConfig().getPlatform().openFileExplorer(dropDir);
        }
    }

    private void doExportWork() throws Exception
    {
        String tagNames = getFirstParamValue("tagNames");

        List<File> files;

        // A blank tagNames exports every file; otherwise files are collected tag by tag.
        if(StringUtils.isBlank(tagNames))
        {
            files = getDao().getAllFiles();
        }
        else
        {
            //Getting here means we are searching for files by tagname
            List<String> tagList = Tag.cleanseManyTagsStringToList(tagNames);
            // The id set keeps a file that carries several requested tags to a single entry, in
            // the position of the first tag that matched it. For tags a,b and a file with both,
            // the file is added while handling a and skipped for b.
            Set<Integer> ids = new HashSet<>();
            files = new ArrayList<>();

            for(String tag : tagList)
            {
                List<File> filesForTag = getDao().getFilesForTag(tag);
                for(File file : filesForTag)
                {
                    if(!ids.contains(file.getId()))
                    {
                        ids.add(file.getId());
                        files.add(file);//Do not add item twice!
                    }
                }
            }
        }

        //If tag names were given, add any non existing tags to the exported files
        if(!StringUtils.isBlank(tagNames))
        {
            //Collect any non-existing tags
            Set<String> newTags = new HashSet<>();
            List<String> tagList = Tag.cleanseManyTagsStringToList(tagNames);
            for(String tag : tagList)
            {
                // Requested names that have no existing tag are gathered so they still travel with
                // the exported files.
                Tag t = getDao().getTagFromName(tag, false);
                if(t == null)
                {
                    newTags.add(tag);
                }
            }
            //Tag these files with the new tag!
            for(String newTag : newTags)
            {
                // Each unknown name is attached to every exported file as a placeholder Tag with
                // id -1, built only to carry the name.
                for(File f : files)
                {
                    f.addTag(new Tag(-1, newTag, -1, -1, false, -1L));//This is just a cheap way of creating the tag!
                }
            }
        }

        //Now export these files to a file in the export directory
        String exportRootDir = getConfig().getExportRootDir();
        String fileName = getFirstParamValue("exportFileName");
        if(StringUtils.isBlank(fileName))
        {
            // Without a name, the file is called LinkMonkey- followed by the current time in
            // milliseconds, with an .lmk extension.
            fileName = "LinkMonkey-" + System.currentTimeMillis() + ".lmk";
        }

        // Each memento copies the exported fields from its File; the database id is not among
        // them.
        List<FileMemento> mementos = new ArrayList<>();
        for(File f : files)
        {
            FileMemento memento = new FileMemento(f.getName(),
                                                    f.getImageUrl(),
                                                    f.getNotes(),
                                                    f.getFileType(),
                                                    f.getLocalUrl(),
                                                    f.getVotes(),
                                                    f.getExtraInfo(),
                                                    f.getDueDateTime(),
                                                    f.getSourceSystemId(),
                                                    f.getModifiedTime(),
                                                    f.getTagsStringList());
            mementos.add(memento);
        }

        ObjectMapper mapper = new ObjectMapper();
        // Both paths are made canonical so that . and .. segments are resolved before comparing. A
        // name such as ../other.lmk ends outside exportDir and is rejected, as is a name like .
        // that resolves to the directory itself.
        java.io.File exportDir = new java.io.File(exportRootDir + java.io.File.separator).getCanonicalFile();
        java.io.File exportFile = new java.io.File(exportRootDir + java.io.File.separator + fileName).getCanonicalFile();
        if(exportFile.equals(exportDir) || !exportFile.toPath().startsWith(exportDir.toPath()))
        {
            throw new IllegalArgumentException("Export file must be inside the export directory: " + fileName);
        }
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(exportFile), StandardCharsets.UTF_8);
        // The mementos are written as one JSON array in UTF-8.
        mapper.writeValue(outputStreamWriter, mementos);

        //Now open this location
        this.getConfig().getPlatform().openFileExplorer(exportRootDir);
    }
}
