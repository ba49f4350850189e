/*
 * Acts as a phone talking to the program's public port through mobile, while device approval goes
 * through the private settings page. A device becomes known by calling the mobile endpoint, is
 * listed as REQUESTED, and may sync only once settings allow it; rejecting it removes it again.
 * The tests share one program and database, so each test uses its own device id.
 */
package com.zalnozo.linkmonkey.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalnozo.linkmonkey.TestProgram;
import com.zalnozo.linkmonkey.model.File;
import com.zalnozo.linkmonkey.model.FileType;
import com.zalnozo.linkmonkey.model.SyncedDevice;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mobile devices over the public server, as a device uses it.
 */
public class MobileSyncTest {

	private static TestProgram lm;

	@BeforeClass
	public static void start() throws Exception {
		lm = new TestProgram();
		lm.get("/");
	}

	/**
	 * Sends a GET when there is no body and a POST otherwise. The AND- or IOS- prefix of the
	 * device id shows up in settings as ANDROID or IOS.
	 */
	private static TestProgram.Response mobile(String deviceId, String query, String contentType, byte[] body) throws Exception {
		return lm.request(lm.publicPort, body == null ? "GET" : "POST", "/lm/mobile?deviceId=" + deviceId + query, contentType, body);
	}

	/**
	 * A first call records the device as a request, and settings then allows it; both steps are
	 * needed before sync works.
	 */
	private static void allow(String deviceId) throws Exception {
		mobile(deviceId, "&action=about", null, null);
		lm.get("/lm/settings?authAction=allow&deviceId=" + deviceId);
	}

	@Test
	public void anUnknownDeviceIsRecordedAsARequestThatSettingsAllowsOrRejects() throws Exception {
		// An unknown device is refused, but the call still records it as a request.
		assertTrue(mobile("AND-phone", "&action=sync-send", null, null).body.contains("not authorised"));
		mobile("IOS-pad", "&action=about", null, null);
		assertFalse(lm.dao.deviceIsAuthorised("AND-phone"));

		String settings = lm.get("/lm/settings").body;
		assertTrue(settings.contains("<td>AND-phone</td><td>ANDROID</td><td>REQUESTED</td>"));
		assertTrue(settings.contains("<td>IOS-pad</td><td>IOS</td><td>REQUESTED</td>"));

		lm.get("/lm/settings?authAction=allow&deviceId=AND-phone");
		assertEquals(SyncedDevice.Status.AUTHORISED, lm.dao.getSyncedDevicesDao().getFromDeviceId("AND-phone").getStatus());
		// Once authorised, sync-send answers a JSON array.
		assertTrue(mobile("AND-phone", "&action=sync-send", null, null).body.startsWith("["));

		// Rejecting removes the device from the settings list and takes its access away again.
		lm.get("/lm/settings?authAction=reject&deviceId=AND-phone");
		assertFalse(lm.get("/lm/settings").body.contains("AND-phone"));
		assertTrue(mobile("AND-phone", "&action=sync-send", null, null).body.contains("not authorised"));
	}

	@Test
	public void syncSendsLinksOnlyAndReceivesNewAndNewerLinks() throws Exception {
		allow("AND-sync");
		lm.dao.addOrUpdate(FileType.URL, "https://example.com/desk", "Desk", "", "", Arrays.asList("work"), 0, "", -1, "desk");
		// The snippet is not sent: only the URL item appears in the sync.
		lm.dao.createFile(FileType.CODE_SNIPPET, "", "Snippet", "", "", new ArrayList<>(), System.currentTimeMillis(), "x", -1, "desk");

		List<?> sent = new ObjectMapper().readValue(mobile("AND-sync", "&action=sync-send", null, null).body, List.class);
		assertEquals(1, sent.size());
		Map<?, ?> desk = (Map<?, ?>) sent.get(0);
		assertEquals("https://example.com/desk", desk.get("url"));
		assertEquals(Arrays.asList("work"), desk.get("tags"));

		// Dated a minute ahead so the incoming changes count as newer than what is stored.
		long later = System.currentTimeMillis() + 60000;
		// Three items: a new link, a newer edit of the Desk link that renames it and adds a tag,
		// and a snippet.
		String json = "[{\"fileType\":\"URL\",\"name\":\"Phone link\",\"url\":\"https://example.com/phone\",\"notes\":\"\",\"votes\":0,\"extraInfo\":\"\",\"modifiedTime\":" + later
				+ ",\"sourceSystemId\":\"AND-sync\",\"tags\":[\"phone\"]},"
				+ "{\"fileType\":\"URL\",\"name\":\"Desk renamed\",\"url\":\"https://example.com/desk\",\"notes\":\"\",\"votes\":2,\"extraInfo\":\"\",\"modifiedTime\":" + later
				+ ",\"sourceSystemId\":\"AND-sync\",\"tags\":[\"work\",\"phone\"]},"
				+ "{\"fileType\":\"CODE_SNIPPET\",\"name\":\"Phone snippet\",\"url\":\"https://example.com/snippet\",\"modifiedTime\":" + later + ",\"tags\":[]}]";
		// The JSON arrives as a form-encoded json field in the POST body.
		String answer = mobile("AND-sync", "&action=sync-receive", "application/x-www-form-urlencoded",
				("json=" + TestProgram.enc(json)).getBytes(StandardCharsets.UTF_8)).body;
		assertTrue(answer.contains("Sync received"));

		assertEquals(Arrays.asList("phone"), lm.dao.getFileFromUrl("https://example.com/phone").getTagsStringList());
		File renamed = lm.dao.getFileFromUrl("https://example.com/desk");
		assertEquals("Desk renamed", renamed.getName());
		assertEquals(Arrays.asList("work", "phone"), renamed.getTagsStringList());
		// The incoming snippet is not stored.
		assertNull(lm.dao.getFileFromUrl("https://example.com/snippet"));

		// modifiedTime 1000 is older than the stored item, so this change is ignored. The json
		// field here travels in the query string of a GET.
		String older = "[{\"fileType\":\"URL\",\"name\":\"Stale\",\"url\":\"https://example.com/desk\",\"modifiedTime\":1000,\"votes\":0,\"tags\":[]}]";
		mobile("AND-sync", "&action=sync-receive&json=" + TestProgram.enc(older), null, null);
		assertEquals("Desk renamed", lm.dao.getFileFromUrl("https://example.com/desk").getName());
	}

	@Test
	public void aSentImageIsStoredListedAndServed() throws Exception {
		allow("IOS-camera");
		// Arbitrary bytes sent raw as application/octet-stream; the test only checks that they
		// come back unchanged.
		byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
		String answer = mobile("IOS-camera", "&action=send-image&fileName=beach.png", "application/octet-stream", image).body;
		assertTrue(answer.contains("Stored beach.png"));

		File stored = null;
		for (File f : lm.dao.getAllFiles()) {
			if ("beach.png".equals(f.getName()))
				stored = f;
		}
		assertEquals(FileType.MOBILE_IMAGE, stored.getFileType());
		// A stored image gets the MOBILE_IMAGE type and the mobile-image tag.
		assertEquals(Arrays.asList("mobile-image"), stored.getTagsStringList());
		String src = "/archive/" + stored.getLocalUrl() + "/beach.png";
		// The home page shows the image from its archive path.
		assertTrue(lm.get("/lm/home").body.contains("<img src=\"" + src + "\""));
		assertArrayEquals(image, lm.get(src).bytes);

		// An empty body stores nothing and says so.
		assertTrue(mobile("IOS-camera", "&action=send-image&fileName=empty.png", "application/octet-stream", new byte[0]).body.contains("Nothing stored"));
	}

	@Test
	public void aboutAnswersTheDatabasesLastModifiedTime() throws Exception {
		allow("AND-about");
		// Writing metadata changes the database, so the timestamp compared next is a current one.
		// about answers it as a decimal number of milliseconds.
		lm.dao.setMetaData("touched", "yes");
		assertEquals(Long.toString(lm.dao.getLastModifiedTimestamp()), mobile("AND-about", "&action=about", null, null).body.trim());
	}
}
