package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.Tag;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.PasswordGenerator;
import com.zalnozo.linkmonkey.utils.TagFilter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Request;

/**
 * Base for page handlers: doWork() collects request parameters, fills a Velocity context in a
 * fixed order, lets the subclass add its own values, then renders getTemplateName() unless a
 * redirect was sent.
 */
public abstract class BaseHandler {	
	private static final Logger log = Logger.getLogger(BaseHandler.class);
	/**
	 * Created once per JVM in the static block, so every page and every handler instance shares
	 * the same token until restart.
	 */
	private static String xsrfCode;
	public static String getXsrfCode() {
		return xsrfCode;
	}

	/**
	 * Starts at 1 and becomes 4 when compact view is on, so compact view shows 100 files per page
	 * rather than 25.
	 */
	private int filePageSizeMultiplier = 1;

	static {
        //XSRF protection - generate secure token
        PasswordGenerator passwordGenerator = new PasswordGenerator.PasswordGeneratorBuilder()
        		  .useDigits(true)
        		  .useLower(true)
        		  .useUpper(true)
        		  .build();
       // A 64-character token made of digits, lower and upper case letters, and put into every
       // page context as "xsrfCode".
       xsrfCode = passwordGenerator.generate(64);		
	}
	
	protected int getFilePageSize() {
		final int FILE_PAGE_SIZE = 25;
		return filePageSizeMultiplier * FILE_PAGE_SIZE;
	}
	
	protected BaseHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) {
		this.config = config;
		this.dao = dao;
		this.target = target;
		this.baseRequest = baseRequest;
		this.request = request;
		this.response = response;
	}

	/**
	 * Marks this handler as redirected so sendResponse() skips rendering the template; call it
	 * before doWork() reaches sendResponse().
	 */
	protected void sendRedirectTo(String redirectUrl) throws Exception {
		isRedirected = true;
		response.sendRedirect(redirectUrl);
	}

	protected abstract String getTemplateName();

	protected abstract void updateContext(VelocityContext context) throws Exception;

	protected void setToEvaluateAllFiles(boolean evaluate) {
		bEvaluateAllFiles = evaluate;
	}

	protected void setToEvaluateAllTags(boolean evaluate) {
		bEvaluateAllTags = evaluate;
	}
	
	/**
	 * Throws XsrfException when the "xsrfCode" parameter is missing, blank or different from the
	 * shared token. The value is compared after getFirstParamValue() has escaped quotes, which
	 * cannot touch a token made only of letters and digits.
	 */
	protected void checkForXsrf() {
		String thisXsrfCode = getFirstParamValue("xsrfCode");
		if (StringUtils.isBlank(thisXsrfCode))
			throw new XsrfException();
		
		if (!thisXsrfCode.equals(xsrfCode))
			throw new XsrfException();
	}

	public void doWork() throws Exception {
		// Must run first, because every getFirstParamValue() call below reads from the map built
		// here.
		buildParamsMap();
		
		//The order of things below is important
		doTagSortOrder();
		VelocityContext context = new VelocityContext();
		context.put("searchString", "");
    	context.put("xsrfCode", xsrfCode);
		// This sets filePageSizeMultiplier, so it must run before doEvalAllFilesChecks() reads
		// getFilePageSize().
		doCompactViewSetup(context);
		// Sets a default cancelUrl and pagingRootUrl; doEvalAllFilesChecks() and
		// doEvalAllTagsChecks() run later and may overwrite them.
		doUrlNavigationSetup(context);
		doManageTagsSetup(context);		
		// Subclass values go in after the shared setup, so they can override it, but before the
		// all-files and all-tags checks, which may overwrite keys such as cancelUrl.
		updateContext(context);
		// With a page size of 1 the page count equals the file count; one is then subtracted
		// before it is shown as linksCount.
		context.put("linksCount", dao.getAllFilesPagesCount(1) - 1);
		doSettingsParamsSetup(context);
		doEvalAllFilesChecks(context);
		doEvalAllTagsChecks(context);
		context.put("trialPeriodExpiry", dao.getTrialPeriodExpiry());
		if (dao.userHasPurchased())
			context.put("userHasPurchased", "TRUE");
		//End of stuff where order is important
		
		context.put("localhost", Config.getLocalHostName());
		context.put("archiveUrl", config.getArchiveUrl());
		context.put("privateWebPort", config.getPrivateWebPort());
		
		context.put("stringEscapeUtils", new StringEscapeUtils());		
		sendResponse(context);	
	}

	/**
	 * For each setting an unset (null) value falls back to a default. autoJumpToFirstLink is only
	 * added when it is exactly "true", so templates test whether it is present rather than what it
	 * holds.
	 */
	private void doSettingsParamsSetup(VelocityContext context) throws Exception {
		//autoJumpToFirstLink - default to false
		String autoJumpToFirstLink = getDao().getMetaData("autoJumpToFirstLink"); 
		if ("true".equals(autoJumpToFirstLink))
			context.put("autoJumpToFirstLink", "TRUE");		
		
		//showAutoJumpCheckbox - default false
		String showAutoJumpCheckbox = getDao().getMetaData("showAutoJumpCheckbox");
		if (showAutoJumpCheckbox == null)
			showAutoJumpCheckbox = "false";
		context.put("showAutoJumpCheckbox", showAutoJumpCheckbox);
		
		//showTagIcon - default TRUE
		String showTagIcon = getDao().getMetaData("showTagIcon");
		if (showTagIcon == null)
			showTagIcon = "true";
		context.put("showTagIcon", showTagIcon);	
		
		//openHomePageOnStartup - default TRUE
		String openHomePageOnStartup = getDao().getMetaData("openHomePageOnStartup");
		if (openHomePageOnStartup == null)
			openHomePageOnStartup = "true";
		context.put("openHomePageOnStartup", openHomePageOnStartup);
		
		//showAddLinksToolbar - default false
		String showAddLinksToolbar = getDao().getMetaData("showAddLinksToolbar");
		if (showAddLinksToolbar == null)
			showAddLinksToolbar = "false";
		context.put("showAddLinksToolbar", showAddLinksToolbar);
	}

	protected void doManageTagsSetup(VelocityContext context) {
		String editTags = getFirstParamValue("editTags");
		if (editTags != null)
			context.put("editTags", "TRUE");	
		
		String deleteTags = getFirstParamValue("deleteTags");
		if (deleteTags != null)
			context.put("deleteTags", "TRUE");	
	}

	private void doUrlNavigationSetup(VelocityContext context) {
		//The following is to support jumping to the right page after update actions
		//so set the values now as the handler may need this jump link in templates
		String cancelUrl = getParamValueWithDefault("cancelUrl", "/");
		// Any cancelUrl whose scheme is not http or https, or not relative, is replaced with "/"
		// before it reaches the template.
		if (!hasNavigableScheme(cancelUrl))
			cancelUrl = "/";
		context.put("cancelUrl", cancelUrl);		
		
		context.put("pagingRootUrl", "/");		
	}
	
	//Relative URLs are accepted as are absolute http and https URLs
	private static boolean hasNavigableScheme(String url) {
		StringBuilder sb = new StringBuilder();
		for (char c : url.toCharArray()) {
			if (c > ' ')
				sb.append(c);
		}
		String compact = sb.toString().toLowerCase();
		int colon = compact.indexOf(':');
		if (colon == -1)
			return true;
		String beforeColon = compact.substring(0, colon);
		if (beforeColon.contains("/") || beforeColon.contains("?") || beforeColon.contains("#"))
			return true;
		return "http".equals(beforeColon) || "https".equals(beforeColon);
	}

	private void sendResponse(VelocityContext context) throws IOException {
		Template template = null;
		try {
			// After sendRedirectTo() no template is loaded, so nothing is written and the request
			// is not marked as handled here.
			if (!isRedirected) {
				VelocityEngine ve = new VelocityEngine();
				ve.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
				ve.setProperty("resource.loader", "classpath");				
				ve.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());				
				template = ve.getTemplate(getTemplateName()); 
			}
		} catch( Exception e ) {
  			throw e;
		}
		
		if (template != null) {
			// Now set the response and return it
			response.setContentType("text/html; charset=utf-8");
			response.setStatus(HttpServletResponse.SC_OK);
			// These headers stop the browser from caching the page, so the token and the settings
			// are never served stale.
			response.setHeader("Cache-Control", "private, no-store, no-cache, must-revalidate");
			response.setHeader("Pragma", "no-cache");
			response.setDateHeader("Expires", 0);			
			
			StringWriter sw = new StringWriter();			
			template.merge( context, sw );
			PrintWriter out = response.getWriter();
			out.println(sw.toString());

			// Tells Jetty the request has been answered so no other handler processes it.
			baseRequest.setHandled(true);		
		}		
	}

	private void doEvalAllTagsChecks(VelocityContext context) throws Exception {
		if (bEvaluateAllTags) {
			List<Tag> allTags = dao.getAllTags();
			calculateCSSClasses(allTags);
			
			// Handlers that must keep alphabetical order skip the weighted sort altogether.
			// Otherwise tags stay in the order dao.getAllTags() returned them.
			if (alwaysAlphabeticalTagSortOrder() == false) {
				String homePageSortOrder = getDao().getMetaData("HomePageSortOrder");
				if ("weighted".equals(homePageSortOrder)) {
					context.put("weighted", "TRUE");
					
					//sort as weighted 
					Collections.sort(allTags, (Tag t1, Tag t2) -> {
							if (t1.getWeight() == t2.getWeight())
								return 0;
							if (t1.getWeight() > t2.getWeight())
								return -1;
							else
								return 1;
						}
					);
				} 
			}
			
			if (bEvaluateAllFiles) {
				//Pagination over all files - override whatever we set it to in doUrlNavigationSetup()
				context.put("pagingRootUrl", "/lm/home?");
			}
			
			context.put("tags", allTags);	
		}		
	}

	//Some derived handlers always need to display a file's tags in alphabetical order
	//so allow them to overide this
	protected boolean alwaysAlphabeticalTagSortOrder() {
		return false;
	}

	private void doEvalAllFilesChecks(VelocityContext context) throws Exception {
		if (bEvaluateAllFiles) {
			// The default "0" and any number below 1 become page 1; text that is not a number also
			// leaves it at 1.
			String pageNum = getParamValueWithDefault("page", "0");
			int iPageNum = 1;

			//emergency protection if we are given an invalid page number
			try {
				iPageNum = new Integer(pageNum);
				if (iPageNum < 1)
					iPageNum = 1;
			} catch (Exception ignored) {}

			context.put("files", dao.getAllFiles(iPageNum, getFilePageSize()));	//page size depends on compact view

			Integer iPageCount = dao.getAllFilesPagesCount(getFilePageSize());
			context.put("pageCount", iPageCount);
			context.put("page", new Integer(iPageNum));

			// When there is a page count, cancelling a later edit returns to this page of the file
			// list.
			if (iPageCount != null)
				context.put("cancelUrl", "/lm/home?&page=" + iPageNum);
		}
	}

	private void doCompactViewSetup(VelocityContext context) throws Exception {
		String compactView = getFirstParamValue("compactView");
		if (compactView != null) {
			if ("true".equals(compactView))
				getDao().setMetaData("CompactView", "true");
			else
				getDao().setMetaData("CompactView", "false");
		}

		compactView = getDao().getMetaData("CompactView");
		if ("true".equals(compactView)) {
			context.put("compactView", "TRUE");
			filePageSizeMultiplier = 4;
		} else if (compactView == null) {
			context.put("compactViewCheckBoxShown", "1");
		}
	}

	private void doTagSortOrder() throws Exception {
		String tagSort = getFirstParamValue("tagSort");
		if ("weighted".equals(tagSort))
			getDao().setMetaData("HomePageSortOrder", "weighted");
		else if ("alphabetical".equals(tagSort))
			getDao().setMetaData("HomePageSortOrder", "alphabetical");
		else if ("favourites".equals(tagSort))
			getDao().setMetaData("HomePageSortOrder", "favourites");
	}
	
	//Take all parameters supplied by client request and build the paramsMap map
	private void buildParamsMap() {
		Enumeration<String> parameterNames = request.getParameterNames();
		while (parameterNames.hasMoreElements()) {
			final String paramName = parameterNames.nextElement();
			List<String> list = paramsMap.computeIfAbsent(paramName, k -> new ArrayList<>());

			String[] paramValues = request.getParameterValues(paramName);
			Collections.addAll(list, paramValues);	
		}
	}

	protected Config getConfig() {
		return config;
	}
	
	protected IDao getDao() {
		return dao;
	}

	protected String getTarget() {
		return target;
	}	

	protected Request getBaseRequest() {
		return baseRequest;
	}

	protected HttpServletRequest getRequest() {
		return request;
	}

	protected HttpServletResponse getResponse() {
		return response;
	}

	/**
	 * Returns null when the parameter is absent and "" when the value contains "</textarea>" in
	 * any case. Every double quote becomes &quot;, so a subclass that needs the raw value must
	 * read the request itself.
	 */
	protected String getFirstParamValue(String paramName) {
		
		//Assume normal case first
		String rv = null;
		List<String> values = paramsMap.get(paramName);
		if (values == null || values.size() == 0 || values.get(0)==null)
			return rv;		

		rv = values.get(0).replaceAll("\"", "&quot;");

		String sLower = rv.toLowerCase();
		if (sLower.indexOf("</textarea>") != -1)
			return "";

		return rv;
	}	
	
	protected String getParamValueWithDefault(String paramName, String defaultVal) {
		String rv = getFirstParamValue(paramName);
		return (rv != null) ? rv : defaultVal;
	}
	
	/**
	 * Always returns a URL, "/" by default. Any failure, such as an id that is not a number or a
	 * missing file, is swallowed and gives "/". Opening a file also adds one to its votes before
	 * any redirect happens.
	 */
	protected String getRedirectString(String sId) {
		String redirectUrl = "/";
		try {			
			if (sId != null) {
				int id = new Integer(sId);											
				File file = getDao().getFileInfo(id);
				
				//Increment number of opens
				getDao().updateVotes(id, file.getVotes()+1);
				
				if (FileType.URL.equals(file.getFileType()))
					redirectUrl = file.getExternalUrl();
				else if (FileType.LOCAL_FILE_OR_FOLDER.equals(file.getFileType())) {					
					String filePath = file.getLocalUrl();
					Path path = FileSystems.getDefault().getPath(filePath);
					
					if (!Files.exists(path))
						redirectUrl = "/";
					else {										
						boolean showFolder = false;
						if (getFirstParamValue("showFolder") != null)
							showFolder = true;
						
						if (Files.isDirectory(path))
							showFolder = true;
						else if (!isBrowserViewableFile(filePath))
							showFolder = true;
							
						if (showFolder) {
							redirectUrl = "/";
							openFolder(filePath);
						} else {
							//For browser windows, spaces need to be escaped as %20 otherwise the browser
							//may reject the URL as invalid
							String browse = "file://" + filePath;
							// Each space becomes %20 and each tab %09, so "a  b" turns into
							// "a%20%20b".
							browse = browse.replace(" ", "%20").replace("\t", "%09");
							
							getConfig().getPlatform().openBrowserWindow(browse);
							redirectUrl = "/";							
						}						
					}					
				} else if (FileType.LINK_MONKEY_OWNED_FILE.equals(file.getFileType())) {					
					String name = file.getName();
					
					// Files the browser cannot show open in the system file explorer instead of
					// being served from the archive.
					if (!isBrowserViewableFile(name)) {
						String targetDir = getConfig().getArchiveRootDir() + java.io.File.separator + file.getLocalUrl();
						openFolder(targetDir);
						redirectUrl = "/";						
					} else {
						redirectUrl = getConfig().getArchiveUrl() + file.getExternalUrl();
					}
				} else if (FileType.WEB_SEQUENCE_DIAGRAM.equals(file.getFileType())
						|| FileType.CODE_SNIPPET.equals(file.getFileType())
						|| FileType.MARKDOWN_NOTES.equals(file.getFileType())) {
					// For these file types we just jump to the text search page that shows a nice preview
					redirectUrl = "/lm/textsearch?&top=" + file.getId() + "&searchTerm=" + URLEncoder.encode(file.getName(), "UTF-8");
					
				} else
					redirectUrl = "/";
			}						
		} catch( Exception ignored ) {}	
		
		return redirectUrl;
	}

	/**
	 * Opens the folder itself, or the parent folder of a file, and falls back to "/" when neither
	 * is a directory.
	 */
	private void openFolder(String filePath) {
		String dirName = "/";
		Path path = FileSystems.getDefault().getPath(filePath);
		if (Files.isDirectory(path))
			dirName = filePath;
		else {
			path = path.getParent();
			if (Files.isDirectory(path))
				dirName = path.toString();
		}
		
		getConfig().getPlatform().openFileExplorer(dirName);
	}

	//Return true if the file type is viewable in the browser
	private boolean isBrowserViewableFile(String filePath) {
		if (StringUtils.isBlank(filePath))
			return false;

		filePath = filePath.toLowerCase();
		
		//images
		if (filePath.endsWith(".png") || filePath.endsWith(".jpg") || filePath.endsWith(".jpeg")) 
			return true;
		
		//ms office
		if (filePath.endsWith(".doc") || filePath.endsWith(".docx")) 
			return true;
		
		//pdf
		if (filePath.endsWith(".pdf")) 
			return true;		
		
		//excel
		if (filePath.endsWith(".xls") || filePath.endsWith(".csv")) 
			return true;
				
		//text
		if (filePath.endsWith(".txt")) 
			return true;		
		
		return false;
	}

	/**
	 * Puts tags into five CSS classes from 1 to 5 by weight. Example: with min 0 and max 10 the
	 * step is 2, giving bucket floors 0, 2, 4, 6 and 8, so a weight of 7 gets class 4. Any weight
	 * above 1 reaches at least class 2, and any weight above 2 reaches at least class 3. Null tags
	 * are skipped when finding min and max, but a null tag in the second loop would fail.
	 */
	protected static void calculateCSSClasses(List<Tag> allTags) {
		//The following creates CSS style buckets.
		//It is called tag cloud typography.
		int minTagWeight = Integer.MAX_VALUE;
		// Starting at 0 means the maximum is never below 0.
		int maxTagWeight = 0;

		for (Tag tag : allTags) {
			if (tag != null) {
				int weight = tag.getWeight();
				if (weight < minTagWeight) {
					minTagWeight = weight;
				}
				if (weight > maxTagWeight) {
					maxTagWeight = weight;
				}
			}
		}
		int numBuckets = 5;
		float bucketIncrement = (maxTagWeight - minTagWeight) / (float) numBuckets; 
		int[] buckets = new int[numBuckets];
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = minTagWeight + (int) (i * bucketIncrement); 
		}

		for (Tag tag : allTags) {
			int weight = tag.getWeight();
			int cssClass = 1;
			for (int i = 0; i < buckets.length; i++) {
				if (weight > buckets[i] ||
						(i==1 && weight > 1) ||		//make most tags smaller
						(i==2 && weight > 2))
				{ 
					cssClass = i + 1;
				}
			}
			tag.setCssClass(cssClass);
		}
	} 

	//Returns the default Tags for the given file type.
	//Tags will be added to the tag table if they are not already in there
	//before the tag is returned.
	protected List<Tag> getDefaultTagsArrayForFileType(FileType fileType) {
		// On any failure this logs the error and returns an empty list, never null.
		try {
			List<String> tags = TagFilter.getDefaultTagsArrayForFileType(fileType);
			return getDao().getTagsFromStrings(tags, true);
		} catch (Exception e) {
			log.error("getDefaultTagsArrayForFileType() failed: ", e);
		}
		return new ArrayList<>();
	}
	
	private boolean bEvaluateAllFiles = true;		//Get all files and set the values of template parameters "files" and "pageCount"
	private boolean bEvaluateAllTags = true;		//Get all tags and set the value of template parameter "tags"
	
	private final Map<String, List<String>> paramsMap = new HashMap<>();
	private final IDao dao;
	private final String target;
	private final Request baseRequest; 
	private final HttpServletRequest request;
	private final HttpServletResponse response;
	private final Config config;
	
	private boolean isRedirected = false;
}
