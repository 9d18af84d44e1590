/*
 * Decides whether an installed project needs an update and hands the update itself to the catalog
 * configuration. updateProject does not call requiresUpdate, so any check before updating is up to
 * the caller.
 */
package com.dalmedex.common;

import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.dalmedex.common.exceptions.UserException;

public class ProjectUpdaterUtility {
	private CatalogConfigurationProperties catalogConfiguration;
	private IceInstallProperties iceInstall;
	
	public ProjectUpdaterUtility(IceInstallProperties iceInstall, CatalogConfigurationProperties catalogConfiguration) {
		this.catalogConfiguration = catalogConfiguration;
		this.iceInstall = iceInstall;
	}
	
	/**
	 * True only when the configuration flag is set and the install folder exists on disk.
	 */
	public boolean requiresUpdate() {
		boolean requiresUpdate =  catalogConfiguration.getBooleanProperty("requiresUpdate");
		if (requiresUpdate && iceInstall.getInstallFolder().exists()) {
			return true;
		}
		return false;
	}
	
	public boolean updateProject(AppContext context) throws UserException {
		return catalogConfiguration.installUpdateData(iceInstall, context);
	}

}
