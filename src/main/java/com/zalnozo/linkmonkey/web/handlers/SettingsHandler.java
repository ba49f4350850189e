/*
 * Renders the settings page in a fixed order: submitted setting values are written to DAO metadata
 * first, then an allow or reject device action is applied, and only then are the synced device
 * rows loaded, so the table shown already reflects the action just taken. The configured root
 * directory is also passed to the template.
 */
package com.zalnozo.linkmonkey.web.handlers;

import com.zalnozo.linkmonkey.db.IDao;
import com.zalnozo.linkmonkey.utils.Config;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.eclipse.jetty.server.Request;

public class SettingsHandler extends BaseHandler {

	public SettingsHandler(Config config, IDao dao, String target,
			Request baseRequest, HttpServletRequest request,
			HttpServletResponse response) {
		super(config, dao, target, baseRequest, request, response);
	}

	@Override
	protected String getTemplateName() {
		return "vm/Settings.vm";
	}

	@Override
	protected void updateContext(VelocityContext context) throws Exception {
		setToEvaluateAllFiles(false);
		setToEvaluateAllTags(false);
		context.put("settings", "TRUE");
		context.put("LinkMonkeyRootDir", getConfig().getLinkMonkeyRootDir());
		
		//Set the values for settings as appropriate
		doSettingsValuesWork();
		
		// Device Sync Auth data
		String authAction = getFirstParamValue("authAction");
		// With no authAction nothing changes; any value other than allow or reject is ignored.
		if (authAction!=null) {
			if ("allow".equals(authAction)) {
				String deviceId = getFirstParamValue("deviceId");
				getDao().authoriseDeviceId(deviceId);
			}
			if ("reject".equals(authAction)) {
				String deviceId = getFirstParamValue("deviceId");
				getDao().unauthoriseDeviceId(deviceId);		
			}
		}
		// Loaded after the auth action so an allowed or rejected device shows its new state on
		// this same response.
		context.put("syncedDeviceRows", getDao().getAllSyncedDeviceRows());		
	}

	/**
	 * Writes settings only when action is changeSettings; each value is stored only if its
	 * parameter is present, so an absent one keeps its stored value. Any exception is swallowed so
	 * the page still renders, and writes made before the failure stay in place.
	 */
	private void doSettingsValuesWork() {
		try {
			String action = getFirstParamValue("action");
			if ("changeSettings".equals(action)) {
				String showTagIcon = getFirstParamValue("showTagIcon");
				if (showTagIcon!=null) {
					getDao().setMetaData("showTagIcon", showTagIcon);
				}
				
				String openHomePageOnStartup = getFirstParamValue("openHomePageOnStartup");
				if (openHomePageOnStartup!=null) {
					getDao().setMetaData("openHomePageOnStartup", openHomePageOnStartup);
				}
				String showAddLinksToolbar = getFirstParamValue("showAddLinksToolbar");
				if (showAddLinksToolbar!=null) {
					getDao().setMetaData("showAddLinksToolbar", showAddLinksToolbar);
				}
				String showAutoJumpCheckbox = getFirstParamValue("showAutoJumpCheckbox");
				if (showAutoJumpCheckbox!=null) {
					getDao().setMetaData("showAutoJumpCheckbox", showAutoJumpCheckbox);
					// autoJumpToFirstLink mirrors this value, but only the exact string "true"
					// sets it true; "TRUE" or "on" store "false".
					if ("true".equals(showAutoJumpCheckbox)) {
						getDao().setMetaData("autoJumpToFirstLink", "true");
					} else {
						getDao().setMetaData("autoJumpToFirstLink", "false");						
					}
				}
			}
			

		} catch (Exception e) {
			//do nothing
		}
		
		
	}
}
