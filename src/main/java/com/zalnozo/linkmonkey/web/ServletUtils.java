/*
 * Decides from DAO data whether the free trial has lapsed.
 */
package com.zalnozo.linkmonkey.web;

import com.zalnozo.linkmonkey.db.IDao;

import java.time.LocalDate;

public class ServletUtils {
		
	public static boolean trialPeriodIsOver(IDao dao) {
		if (dao.userHasPurchased()) {
			return false;
		}
		
		LocalDate today = LocalDate.now(); 
		LocalDate expiry = dao.getTrialPeriodExpiry();
		
		// The test is strictly after, so the trial still runs on the expiry day itself.
		if (today.isAfter(expiry)) {
			return true;
		}
		
		return false;
	}
}
