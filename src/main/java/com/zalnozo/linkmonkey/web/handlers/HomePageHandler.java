/*
 * Renders the home page and drives the first-run flow through metadata keys stored with the DAO.
 * The first request that finds no ShowPreWelcomeDlg entry records it and switches to the pre-home
 * template with the toolbar hidden. The next request records ShowWelcomeDialog and shows the
 * welcome dialog. Query parameters can ask for the platform's existing bookmarks to be imported or
 * for bundled demo links to be added. addDemoLinks reads a JSON list from the classpath and passes
 * each entry to importUrl, which adds, refreshes or skips it by URL.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.platform.PlatformFactory;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.TagFilter;
import com.zalnozo.linkmonkey.utils.TimeBucketHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class HomePageHandler extends BaseHandler
{
    private static final Logger log = Logger.getLogger(HomePageHandler.class);

    /**
     * Not final: updateContext replaces it with the pre-home template on the first run.
     */
    private String templateName = "vm/HomePage.vm";

    public HomePageHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
    {
        super(config, dao, target, baseRequest, request, response);
    }

    @Override
    protected String getTemplateName()
    {
        return this.templateName;
    }

    @Override
    protected void updateContext(VelocityContext context) throws Exception
    {
        // Any stored value other than favourites leaves the flag unset.
        String homePageSortOrder = this.getDao().getMetaData("HomePageSortOrder");
        if("favourites".equals(homePageSortOrder))
        {
            context.put("favourites", "TRUE");
        }

        String showPreWelcomeDlg = this.getDao().getMetaData("ShowPreWelcomeDlg");
        // The stored value is a timestamp, but only its presence matters. The early return skips
        // the welcome, import and demo steps for this request.
        if(showPreWelcomeDlg == null)
        {
            //This is the first ever run - just blank out the homepage, and get the user to choose where to go next!
            this.getDao().setMetaData("ShowPreWelcomeDlg", Long.toString(System.currentTimeMillis()));
            context.put("hideTopMenuToolbar", "TRUE");
            this.templateName = "vm/PreHomePage.vm";
            return;
        }

        String showWelcomeDialog = this.getDao().getMetaData("ShowWelcomeDialog");
        // Recorded at once, so the welcome dialog appears on the first normal home page visit
        // only.
        if(showWelcomeDialog == null)
        {
            this.getDao().setMetaData("ShowWelcomeDialog", Long.toString(System.currentTimeMillis()));
            context.put("showWelcomeDialog", "TRUE");
        }

        String importBookmarks = getFirstParamValue("importBookmarks");
        if(importBookmarks != null)
        {
            // Only the presence of the parameter counts, not its value.
            this.getConfig().getPlatform().importExistingBookmarks(this.getDao());
            context.put("bookmarksWereImported", "TRUE");
        }

        String noBookmarks = getFirstParamValue("noBookmarks");
        if(noBookmarks != null)
        {
            // addDemoLinks guards itself with a metadata flag, so sending noBookmarks again does
            // not add the links a second time.
            addDemoLinks();
            context.put("noBookmarks", "TRUE");
        }


        context.put("isHomePage", "TRUE");
        context.put("timeBucketHelper", new TimeBucketHelper());
    }

    /**
     * Imports the platform's demo links from the bundled JSON resource, once only.
     *
     * @throws Exception
     */
    private void addDemoLinks() throws Exception
    {
        // Once this flag is stored, no later call imports again, even if every entry failed.
        String demoLinksCreated = this.getDao().getMetaData("DemoLinksCreated");
        if(demoLinksCreated == null)
        {
            try
            {
                // The resource name comes from the current platform and is looked up at the
                // classpath root.
                InputStream in = TagFilter.class.getResourceAsStream("/" + PlatformFactory.getPlatform().getDemoLinksFileName());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line).append(System.getProperty("line.separator"));
                }
                reader.close();


                ObjectMapper mapper = new ObjectMapper();

                // Jackson reads the JSON into a list whose entries are maps of field name to
                // value, one per link.
                List listObj = mapper.readValue(new StringReader(sb.toString()), List.class);

                //Just reverse the order that these show on the home page
                List reversed = new ArrayList();
                // Inserting each entry at index 0 reverses the list: [a, b, c] becomes [c, b, a],
                // so the file's first link is imported last.
                for(Object o : listObj)
                {
                    reversed.add(0, o);
                }
                listObj = reversed;

                for(Object o : listObj)
                {
                    // A bad entry is logged and skipped so the remaining links are still imported.
                    try
                    {
                        Map map = (Map) o;

                        FileType fileType = FileType.valueOf((String) map.get("fileType"));
                        String name = (String) map.get("name");
                        String imageUrl = (String) map.get("imageUrl");
                        String notes = (String) map.get("notes");
                        String url = (String) map.get("url");
                        Integer votes = (Integer) map.get("votes");
                        String extraInfo = (String) map.get("extraInfo");
                        String sourceSystemId = (String) map.get("sourceSystemId");
                        Long modifiedTime = (Long) map.get("modifiedTime");
                        List<String> tags = (List<String>) map.get("tags");

                        log.debug("About to create demo link: " + name);
                        importUrl(fileType, name, imageUrl, notes, url, votes, extraInfo, sourceSystemId, modifiedTime, tags);
                    }
                    catch(Exception e)
                    {
                        log.error(e);
                    }
                }
            }
            catch(Exception e)
            {
                log.error(e);
            }

            this.getDao().setMetaData("DemoLinksCreated", Long.toString(System.currentTimeMillis()));//Set this now - even if there were some errors
        }

        log.debug("addDemoLinks() exited.");
    }

    /**
     * Adds the link when no file has this URL. If one exists from the same source system with an
     * older modified time, its fields and tags are overwritten; otherwise it is left alone and a
     * warning is logged. For example, an existing time of 100 and an incoming 200 from the same
     * source updates the file, while an incoming 100, or a different source, skips it.
     */
    private void importUrl(FileType fileType, String name, String imageUrl, String notes,
                                String url, Integer votes, String extraInfo, String sourceSystemId, Long modifiedTime, List<String> tags) throws Exception
    {
        File existingFile = this.getDao().getFileFromUrl(url);
        if(existingFile == null)
        {
            // New links get a due date of 0 and keep the given source system id and modified time.
            this.getDao().addOrUpdate(fileType, url, name, imageUrl, notes, tags, modifiedTime,
                    extraInfo, 0L, sourceSystemId);
        }
        else if(existingFile.getSourceSystemId().equals(sourceSystemId) && existingFile.getModifiedTime() < modifiedTime)
        {
            existingFile.setUrl(url);                    //This is the url on the bookmark itself!!
            existingFile.setName(name);
            existingFile.setImageUrl(imageUrl);
            existingFile.setNotes(notes);
            existingFile.setVotes(votes);
            existingFile.setExtraInfo(extraInfo);
            existingFile.setModifiedTime(modifiedTime);

            // The tag names are resolved to Tag objects, which replace the file's whole tag set.
            List<Tag> tagObjs = this.getDao().getTagsFromStrings(tags, true);//Replace any existing tags
            existingFile.setTags(tagObjs);

            this.getDao().updateFile(existingFile);
        }
        else
        {
            log.warn("File already exists for url=" + url);
        }
    }
}
