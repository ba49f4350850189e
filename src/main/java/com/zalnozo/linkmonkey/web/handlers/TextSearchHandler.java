/*
 * Ranks stored files against a free-text query and hands one page of them to the home page
 * template. updateContext either loads a single file by the top id or calls preprocess, which
 * separates filter terms from plain words and narrows the candidates. It then scores each
 * candidate word by word into fileScoresMap. getSortedFileList orders and prunes that map, and
 * getPageCount and getPagedResults count and slice the list, skipping scores of 1 or less. The
 * auto-jump choice is saved through the DAO and read back to redirect when exactly one file
 * remains.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.SearchFilter;
import com.zalnozo.linkmonkey.model.SearchFilterFactory;
import com.zalnozo.linkmonkey.utils.Config;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class TextSearchHandler extends BaseHandler
{
	
	public TextSearchHandler(Config config, IDao dao, String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
	{
		super(config, dao, target, baseRequest, request, response);
	}
	
	@Override
	protected String getTemplateName()
	{
		return "vm/HomePage.vm";
	}
	
	/**
	 * Each query word weighs its length times this factor, damped by 0.9 per earlier word; the
	 * match weights below multiply that weight for each field hit.
	 */
	private static final double wordCharWeight = 17.0;

	private static final double tagStartsWithMatchWeight = 19.0;
	private static final double tagContainsMatchWeight = 13.0;
	
	private static final double fileNameContainsMatchWeight = 192.0;
	
	private static final double urlContainsMatchWeight = 92.0;
	
	private static final double notesContainsMatchWeight = 20.0;
	
	private static final double extraInfoContainsMatchWeight = 25.0;
	
	private static final double searchTextContainsMatchWeight = 6.0;
	
	
	/**
	 * Scores from this handler's ranking run; getPagedResults reads it to skip files scoring 1 or
	 * less.
	 */
	private Map<File,Integer> fileScoresMap = new HashMap<File,Integer>();
	
	/**
	 * Pairs the query words left after filter terms are removed with the files those filters
	 * admit.
	 */
	private static class SearchTuple
	{
		String[] words;
		List<File> files;
	}
	
	@Override
	protected void updateContext(VelocityContext context) throws Exception 
	{
		setToEvaluateAllFiles(false);
		
		String top = this.getFirstParamValue("top");
		// Without top, the auto-jump choice is saved on every search, so an absent or unchecked
		// parameter stores false.
		if (top==null)
		{
			String autoJumpToFirstLink = this.getFirstParamValue("autoJumpToFirstLink");
			if ("true".equals(autoJumpToFirstLink))
			{
				getDao().setMetaData("autoJumpToFirstLink","true");
			}
			else
			{
				getDao().setMetaData("autoJumpToFirstLink","false");
			}
		}
		
		
		String searchTerm = this.getFirstParamValue("searchTerm");
		if (StringUtils.isBlank(searchTerm))
		{
			this.sendRedirectTo("/");
			return;
		}
		
		// A missing page defaults to 0 and is raised to 1; unparsable text keeps the initial 1.
		String pageNum = getParamValueWithDefault("page","0");
		int iPageNum = 1;
		try
		{
			iPageNum = new Integer(pageNum);
			if (iPageNum < 1)
			{
				iPageNum = 1;
			}
		}
		catch (Exception e)
		{
			
		}
		
		List<File> results = null;
		
		
		
		
		context.put("searchTerm",searchTerm);
		
		// top names one file id, which is shown alone and unranked; a bad id leaves an empty list.
		if (top!=null)
		{
			results = new ArrayList<File>();
			try
			{
				File f = this.getDao().getFileInfo(new Integer(top));
			
				results.add(f);
			
				context.put("singleItem","TRUE");
			}
			catch (Exception e)
			{
				
			}
		}
		else
		{
			// Commas count as separators, so java,spring becomes the words java and spring.
			searchTerm = searchTerm.replaceAll(","," ").toLowerCase();
				
			String[] words = searchTerm.split("\\s+");
			
			
			
			SearchTuple t = this.preprocess(words);
			
			words = t.words;
			
			List<File> files = t.files;
			
			
			for (File file : files)
			{
				// A file that throws while scoring is skipped: it never enters fileScoresMap, so
				// it never appears in results.
				try
				{
					
					// The file score is the product of the word scores, and a word matching
					// nothing is skipped, so a file matching no word keeps 1.0. Example: java
					// first (4*17*1=68) in the name gives 68*192=13056; spring second
					// (6*17*0.9=91.8) starting a tag gives 1744.2; the product 22772275.2 becomes
					// 22772275.
					double dFileScore = 1.0;
					
					int wordCount = 0;
					
					for (String word : words)
					{
					
						double dWordScore = 0.0;
					
						double dampingFactor = Math.pow(0.90, wordCount++);
					
						double dWordWeight = (word.length()*wordCharWeight*dampingFactor);
					
						
						for (String tag : file.getTagsStringList())
						{
							// startsWith and contains are exclusive per tag, but every matching
							// tag adds its own share.
							if (tag.startsWith(word))
								dWordScore+=dWordWeight*tagStartsWithMatchWeight;
							else if (tag.contains(word))
								dWordScore+=dWordWeight*tagContainsMatchWeight;
						}
						
						
						String fileName = file.getName().toLowerCase();
						if (fileName.contains(word))
						{
							dWordScore+=dWordWeight*fileNameContainsMatchWeight;
						}
						
						// Only URL-type files have their external URL checked.
						if (FileType.URL.equals(file.getFileType()))
						{
							String url = file.getExternalUrl().toLowerCase();
							if (url.contains(word))
							{
								dWordScore+=dWordWeight*urlContainsMatchWeight;
							}
						}
						
						
						if (!StringUtils.isBlank(file.getNotes()))
						{
							String notes = file.getNotes().toLowerCase();
							if (notes.contains(word))
							{
								dWordScore+=dWordWeight*notesContainsMatchWeight;
							}
						}
						
						if (!StringUtils.isBlank(file.getExtraInfo()))
						{
							String extraInfo = file.getExtraInfo().toLowerCase();
							if (extraInfo.contains(word))
							{
								dWordScore+=dWordWeight*extraInfoContainsMatchWeight;
							}
						}
						
						if (!StringUtils.isBlank(file.getSearchText()))
						{
							String searchText = file.getSearchText().toLowerCase();
							if (searchText.contains(word))
							{
								dWordScore+=dWordWeight*searchTextContainsMatchWeight;
							}
						}
						
						
						
						if (dWordScore > 0.0)
							dFileScore*= dWordScore;
					}
					
					// Narrowing the double to int clamps products above Integer.MAX_VALUE.
					Integer score = new Double(dFileScore).intValue();
					
					// With no words left after preprocessing, each scored candidate gets a flat
					// 100, so filter-only queries still list results.
					if (words.length==0)
						score = new Integer(100);
					
					file.setSearchScore(score);
					
					this.fileScoresMap.put(file,score);
				}
				catch (Exception e)
				{
					
				}
			}
		
		
			results = getSortedFileList(this.fileScoresMap);
		}
		
		
		
		
		
		if (top!=null)
		{
			context.put("files",results);
			context.put("pageCount",new Integer(1));
			context.put("page",new Integer(1));
			context.put("doNotShowTagCloud","TRUE");
		}
		else
		{
			// Page count and slices both ignore files scoring 1 or less.
			context.put("files",getPagedResults(results,iPageNum,getFilePageSize()));
			context.put("pageCount",getPageCount(results));
			context.put("page",new Integer(iPageNum));
		}
	
		
		// Built from the normalised term (lowercased, commas as spaces) in the search branch and
		// from the raw term when top is set.
		String pagingRootUrl =  "/lm/textsearch?&searchTerm=" + URLEncoder.encode(searchTerm,"UTF-8");
		
		// This separator is HTML-escaped for the template, unlike the one inside pagingRootUrl.
		String currentPageUrl = pagingRootUrl + "&amp;page=" + new Integer(iPageNum);
		
		context.put("pagingRootUrl",pagingRootUrl);
		context.put("cancelUrl",currentPageUrl);
		context.put("pagingRootUrl",pagingRootUrl);
		
		
		
		
		// optional redirect to first result
		//
		String autoJumpToFirstLink = getDao().getMetaData("autoJumpToFirstLink");
		// Redirects only with exactly one result, auto-jump on, no top id, and a target other than
		// /.
		if (results.size()==1 && "true".equals(autoJumpToFirstLink))
		{
			File topResult = results.get(0);
			String redirectUrl = this.getRedirectString(new Integer(topResult.getId()).toString());
			
			if (!"/".equals(redirectUrl) && top == null)
			{
				this.getResponse().sendRedirect(redirectUrl);
			}
		}
		
		
 	}

	
	/**
	 * Ceiling division over files scoring above 1: 25 such files with page size 10 give (25+9)/10
	 * = 3.
	 */
	private Integer getPageCount(List<File> results)
	{
		int size = 0;
		for (int i = 0; i < results.size(); i++)
		{
			if (results.get(i).getSearchScore()>1)
				size++;
		}
		
		return (size + this.getFilePageSize() - 1) / this.getFilePageSize();
	}
	
	/**
	 * Takes the window from (pageNum-1)*pageSize over the full list and keeps entries that exist
	 * and score above 1, so a page can hold fewer than pageSize files; page 2 of size 10 checks
	 * indices 10 to 19.
	 */
	private List<File> getPagedResults(List<File> files, int pageNum, int pageSize)
	{
		int start = (pageNum-1)*pageSize;
		
		List<File> rv = new ArrayList<File>();
		
		for (int i = start; i < start+pageSize; i++)
		{
			if (files.size() > i && this.fileScoresMap.get(files.get(i))>1)
				rv.add(files.get(i));
		}
		
		return rv;
	}
	
	
	/**
	 * Sort the files by score in descending order, dropping those scoring far below the top score. 
	 */
	private List<File> getSortedFileList(Map<File,Integer> fileCounts)
	{	
	    List<Map.Entry<File,Integer>> sortedEntries = new ArrayList<Map.Entry<File,Integer>>(fileCounts.entrySet());
	    
	    // Ties on score fall back to File's own ordering, reversed.
	    sortedEntries.sort((e1,e2)->
	    	{
	    		if (!e1.getValue().equals(e2.getValue()))
	    			return e2.getValue().compareTo(e1.getValue());
	        
	    		return e2.getKey().compareTo(e1.getKey());
	    	});
	    
	    List<File> rv = new ArrayList<File>();
	    
	    sortedEntries.forEach(e->rv.add(e.getKey()));

	    // A lone result is never pruned.
	    if (rv.size()>1)
	    {
		    int topScore = rv.get(0).getSearchScore();
		    List<File> newRv = new ArrayList<File>();
		    
		    for (int i = 0; i < rv.size(); i++)
		    {
		    	// Keeps files above 2% of the top score: with a top of 10000, a score of 200 gives
		    	// exactly 0.02 and is dropped.
		    	double dScore = (double)rv.get(i).getSearchScore()/topScore;
		    	if (dScore > 0.02)
		    		newRv.add(rv.get(i));
		    }
		    
			return newRv;
	    }
	   
	    return rv;
	}
	
	
	private SearchTuple preprocess(String[] words)
	{
		// Splits the words into filter terms and the plain words left to score.
		SearchFilterFactory.Tuple t = SearchFilterFactory.getTuple(words);
		
		SearchTuple rv = new SearchTuple();
		rv.words = t.words;
		
		try
		{
			List<File> files = this.getDao().getAllFilesWithSearchText();
			
			if (t.filters.size()==0)
			{
				rv.files = files;
			}
			else
			{
				List<File> filtered = new ArrayList<File>();
				
				for (File f : files)
				{
					// Filters combine with OR: a file is kept once any filter's type test accepts
					// it, and the break stops it being added twice.
					for (SearchFilter sf : t.filters)
					{
						if (sf.getTypeFilter().test(f))
						{
							filtered.add(f);
							break;
						}
					}
				}
				
				rv.files = filtered;
			}
		}
		catch (Exception e)
		{
			// A DAO failure yields no candidates, so the search shows an empty list instead of
			// failing.
			rv.files = new ArrayList<File>();
		}
		
		return rv;
	}
}
