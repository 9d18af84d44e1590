/*
 * Runs on both install and uninstall and configures property files by passing the
 * "catalog_configuration" and "ice_install" context variables to PropertyFileUtility, whose
 * boolean result becomes the action's result.
 */
package com.dalmedex.installer;

import com.dalmedex.common.PropertyFileUtility;
import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

public class PropertyFileConfigurer implements InstallAction, UninstallAction{

	public boolean install(InstallerContext context) throws UserCanceledException {
		return configurePropertyFiles(context);
	}

	public boolean uninstall(UninstallerContext context) throws UserCanceledException {
		return configurePropertyFiles(context);
	}

	private boolean configurePropertyFiles(Context context) throws UserCanceledException {
		boolean success = false;
		CatalogConfigurationProperties catalogConfig = (CatalogConfigurationProperties)context.getVariable("catalog_configuration");
		IceInstallProperties installConfig = (IceInstallProperties)context.getVariable("ice_install");
		// If either context variable is missing, nothing is configured and false is returned, so
		// install4j treats the action as failed.
		if(catalogConfig != null && installConfig != null) {
			PropertyFileUtility utility = new PropertyFileUtility(installConfig, catalogConfig);
			success = utility.configurePropertyFile();
		}
		return success;
	}
	
	public boolean isRollbackSupported() {
		return false;
	}

	public void rollback(InstallerContext context) {
		
	}

	public void init(Context context) {
	}

}
