/*
 * Install and uninstall action that runs the SQL scripts listed in the catalog configuration
 * against the installation described by the "ice_install" context variable. Each call rebuilds the
 * script list from the "sqlFiles" list property, resolving each trimmed name against the catalog's
 * media directory. It then passes the files to the script utility, and the utility's result
 * becomes the action's result.
 */
package com.dalmedex.installer;

import com.dalmedex.common.SQLScriptUtility;
import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class ExecuteSQL implements InstallAction, UninstallAction{
	/**
	 * This list is reassigned on every applyQueries call, so an install and an uninstall on the
	 * same instance do not share entries.
	 */
	private List<File> sqlFiles;

	@Override
	public boolean install(InstallerContext context)
			throws UserCanceledException {
		return applyQueries(context);
	}

	@Override
	public boolean uninstall(UninstallerContext context)
			throws UserCanceledException {
		return applyQueries(context);
	}

	@Override
	public boolean isRollbackSupported() {
		return false;
	}

	@Override
	public void init(Context context) {}

	@Override
	public void rollback(InstallerContext context) {}
	
	private void initSQLFiles(Context context) {
		CatalogConfigurationProperties catalogConfiguration = 
			(CatalogConfigurationProperties) context.getVariable("catalog_configuration");
		File mediaDir = catalogConfiguration.getLocation();
		sqlFiles = new LinkedList<File>();
		List<String> sqlFileNames = catalogConfiguration.getListProperty("sqlFiles");
		
		// When there is no "sqlFiles" property the list stays empty, and the utility receives a
		// zero-length array.
		if(sqlFileNames != null) {
			for(String sqlFile : sqlFileNames) {
				sqlFiles.add(new File(mediaDir, sqlFile.trim()));
			}
		}
	}
	
	private boolean applyQueries(Context context) throws UserCanceledException {
		initSQLFiles(context);
		boolean success = false;
		IceInstallProperties iceInstall = (IceInstallProperties) context.getVariable("ice_install");
		SQLScriptUtility utility = new SQLScriptUtility(iceInstall);
		
		success = utility.runScripts(sqlFiles.toArray(new File[0]));
		
		return success;
	}
}
