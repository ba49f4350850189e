/*
 * Exercises the text helpers directly, with no program running: tag cleansing, YouTube start-time
 * conversion, search-word parsing, suggested tags and time-bucket headings. Each test calls static
 * helpers and compares their exact output. The exception is TimeBucketHelper, which keeps state,
 * so its calls run in a fixed order on one instance.
 */
package com.zalnozo.linkmonkey.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnozo.linkmonkey.model.SearchFilterFactory;
import com.zalnozo.linkmonkey.model.Tag;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The text rules the jobs rest on: tag names, YouTube start times, search words and time buckets.
 */
public class TextRulesTest {

	@Test
	public void tagNamesAreCleansedAndSplit() {
		// A single tag is lowercased and its inner space becomes a hyphen, so "My Tag" gives
		// "my-tag".
		assertEquals(Arrays.asList("my-tag"), Arrays.asList(Tag.cleanseSingleTagString("My Tag")));
		// Commas and runs of spaces both split, and "B" is lowercased. Empty pieces between ",,"
		// are dropped, "c:1" keeps its colon, and the lone "é" yields no tag.
		assertEquals(Arrays.asList("a", "b", "c:1"), Tag.cleanseManyTagsStringToList("a, B  c:1 ,, é"));
		// Whitespace alone gives an empty list, not a list holding one empty tag.
		assertTrue(Tag.cleanseManyTagsStringToList("  ").isEmpty());
	}

	@Test
	public void youTubeStartTimesAreNormalisedBothWays() {
		// Overflowing seconds are carried upward: 3725 s = 1 h (3600) + 2 min (120) + 5 s, giving
		// 01:02:05.
		assertEquals("01:02:05", YouTubeUtils.sanitiseExtraInfo("0:0:3725"));
		// With only two parts, they are read as hours and minutes, not minutes and seconds.
		assertEquals("05:30:00", YouTubeUtils.sanitiseExtraInfo("5:30"));
		assertEquals("00:00:00", YouTubeUtils.sanitiseExtraInfo(""));
		// The reverse direction: 01:02:05 → 1×3600 + 2×60 + 5 = 3725 seconds.
		assertEquals("&start=3725", YouTubeUtils.getYouTubeStartString("01:02:05"));
		// start=75 becomes 00:01:15, and the t=1 parameter does not override it.
		assertEquals("00:01:15", YouTubeUtils.extractExtraInfoFromYouTubeFullUrl("https://www.youtube.com/watch?v=a&start=75&t=1"));
		assertEquals("https://www.youtube.com/watch?v=xyz", YouTubeUtils.cleanseYouTubeUrl("http://youtu.be/xyz"));
	}

	@Test
	public void searchWordsDropTheBlacklistAndPickFiltersByPrefix() {
		// "The" is dropped as a blacklisted word, "Kotlin" is lowercased and "" is ignored. The
		// "=d" prefix matches two filters at once.
		SearchFilterFactory.Tuple t = SearchFilterFactory.getTuple(new String[] {"The", "Kotlin", "=d", ""});
		assertArrayEquals(new String[] {"kotlin"}, t.words);
		assertEquals(2, t.filters.size());
		assertTrue(t.filters.contains(SearchFilterFactory.DIRECTORIES) && t.filters.contains(SearchFilterFactory.WEB_SEQUENCE_DIAGRAM));
	}

	@Test
	public void suggestedTagsComeFromTheAddressAndName() {
		List<String> tags = new ArrayList<>(Arrays.asList("github"));
		// The list is changed in place. "github" from the address is already present and is not
		// added twice, while "python" comes from the name.
		TagFilter.updateWithSuggestedStaticTags("https://github.com/x", "Python notes", tags);
		assertEquals(Arrays.asList("github", "python"), tags);
	}

	@Test
	public void timeBucketsHeadOnlyTheFirstItemOfEachBucket() {
		// The helper remembers the last bucket it headed, so each result depends on the calls
		// before it.
		TimeBucketHelper h = new TimeBucketHelper();
		LocalDate today = LocalDate.now();
		assertTrue(h.printIfNewBucket(today).contains("Just Now"));
		// A second date in the same bucket gets no heading.
		assertEquals("", h.printIfNewBucket(today));
		assertTrue(h.printIfNewBucket(today.minusDays(2)).contains("48 hours"));
		assertTrue(h.printIfNewBucket(today.minusDays(31)).contains("Older"));
		// A null date produces an empty string rather than an exception.
		assertEquals("", h.printIfNewBucket(null));
	}
}
