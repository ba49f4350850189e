/*
 * Checks how the licence upgrade page handles a bad code and how an expired trial takes over every
 * page. trialEnds writes the expiry as an ISO date into metadata and reinitialises the dao, so
 * later requests see the new date. The test class shares one program across its tests.
 */
package com.zalnozo.linkmonkey.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnozo.linkmonkey.TestProgram;
import com.zalnozo.linkmonkey.utils.LicenceValidator;

import java.time.LocalDate;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The upgrade page, and what the trial's end does to every page.
 */
public class TrialTest {

	private static TestProgram lm;

	@BeforeClass
	public static void start() throws Exception {
		lm = new TestProgram();
		lm.get("/");
	}

	private static void trialEnds(LocalDate expiry) throws Exception {
		lm.dao.setMetaData("TrialPeriodExpiry", expiry.toString());
		lm.dao.initialise();
	}

	@Test
	public void theUpgradePageRefusesAWrongCode() throws Exception {
		String page = lm.post("/lm/upgrade", "licenceCode", "not-a-code").body;
		assertTrue(page.contains("not valid"));
		// The refusal page shows the MD5 of the machine's MAC address.
		assertTrue(page.contains(LicenceValidator.getMACAddressMD5()));
		assertFalse(lm.dao.userHasPurchased());
	}

	@Test
	public void onceTheTrialIsOverEveryPageLeadsToTheUpgradePage() throws Exception {
		// An expiry date of today still counts as inside the trial.
		trialEnds(LocalDate.now());
		assertFalse(lm.get("/lm/settings").body.contains("trial period has ended"));

		trialEnds(LocalDate.now().minusDays(1));
		for (String path : new String[] {"/", "/lm/settings", "/lm/textsearch?searchTerm=x", "/lm/files?action=addsinglelink"}) {
			String page = lm.get(path).body;
			assertTrue(path, page.contains("trial period has ended"));
			assertTrue(path, page.contains("name=\"licenceCode\""));
		}
		// The mobile endpoint is served on the public port, and it also shows the trial-ended
		// page.
		String mobile = lm.request(lm.publicPort, "GET", "/lm/mobile?deviceId=AND1&action=about", null, null).body;
		assertTrue(mobile.contains("trial period has ended"));
		assertTrue(lm.get("/lm/upgrade").body.contains("name=\"licenceCode\""));
	}
}
