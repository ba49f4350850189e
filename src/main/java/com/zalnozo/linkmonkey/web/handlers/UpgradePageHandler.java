/*
 * Shows the upgrade page with the MD5 of this machine's MAC address and, when a licenceCode
 * parameter arrives, checks it. A match marks the user as purchased through the DAO; a mismatch
 * sets codeValidationError for the template.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;
import com.zalnozo.linkmonkey.utils.LicenceValidator;

import java.time.LocalDate;
import java.time.Period;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class UpgradePageHandler extends BaseHandler
{
	
	public UpgradePageHandler(Config conf,IDao dao, String s, Request r, HttpServletRequest req, HttpServletResponse resp)
	{
		super(conf,dao,s,r,req,resp);
	}
	
	
	@Override
	protected String getTemplateName()
	{
		return "vm/Upgrade.vm";
	}
	
	
	@Override
	protected void updateContext(VelocityContext context) throws Exception 
	{
		setToEvaluateAllFiles(false);
		setToEvaluateAllTags(false);
		
		new LicenceValidator();
		
		context.put("MACAddressMD5",LicenceValidator.getMACAddressMD5());
		
		String licenceCode = this.getFirstParamValue("licenceCode");
		
		// An empty submitted code still enters this branch, fails verifyCode and shows the error.
		if (licenceCode!=null)
		{
			boolean validCode = verifyCode(licenceCode);
			if (validCode)
			{
				getDao().setAsUserPurchased();
			}
			else
			{
				context.put("codeValidationError","TRUE");
			}
		}
 	}
	
	/**
	 * Return true if the licence code matches either:
	 *  - the MD5 of the MD5 of the MAC address OR
	 *  - the MD5 of a day count for a date from yesterday up to two days ahead
	 */
	static boolean verifyCode(String licenceCode)
	{
		try
		{
			if (StringUtils.isBlank(licenceCode))
				return false;
			
			// Case and surrounding spaces are ignored; each candidate code is lowercased before
			// comparing.
			licenceCode = licenceCode.trim().toLowerCase();
			
			
			String macMd5X2 = LicenceValidator.getMACAddressMD5MD5().toLowerCase();
			if (licenceCode.equals(macMd5X2))
				return true;

			
			// check the date
			// 
			LocalDate today = LocalDate.now();
			
			// Each call tests one day's code, and the first match ends the check.
			if (verifyCodeWithDate(licenceCode,today.minusDays(1)))
				return true;
			
			if (verifyCodeWithDate(licenceCode,today))
				return true;
				
			if (verifyCodeWithDate(licenceCode,today.plusDays(1)))
				return true;
			
			if (verifyCodeWithDate(licenceCode,today.plusDays(2)))
				return true;
			
			return false;
		}
		catch (Exception e)
		{
			// Any failure while computing a candidate, such as reading the MAC address, counts as
			// an invalid code.
			return false;
		}
	}
	
	
	/**
	 * Period.between gives a years-months-days period back to the fixed epoch date; only its days
	 * field, zero or negative here, is hashed and compared.
	 */
	static boolean verifyCodeWithDate(String licenceCode, LocalDate localDate)
	{
		LocalDate oldDate = LocalDate.of(1970,1,1);
		
		int days = Period.between(localDate,oldDate).getDays();
		
		String s = LicenceValidator.getMD5(new Integer(days).toString()).toLowerCase();
		
		if (licenceCode.equals(s))
			return true;
		
		return false;
	}
}
