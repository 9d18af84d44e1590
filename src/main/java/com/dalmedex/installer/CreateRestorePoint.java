/*
 * Install action that backs up configuration property files, using the install settings stored in
 * the context variable "ice_install". An existing backup named "Config_Backup" counts as success,
 * so a rerun keeps the first backup. If the variable is missing, the action reports failure. No
 * rollback is offered.
 */
package com.dalmedex.installer;

import com.dalmedex.common.BackupICEUtility;
import com.dalmedex.common.databeans.IceInstallProperties;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

public class CreateRestorePoint implements InstallAction{

	@Override
	public boolean install(InstallerContext context) throws UserCanceledException{
		
		return createRestorePoint(context);
	}

	@Override
	public boolean isRollbackSupported() {
		return false;
	}

	@Override
	public void init(Context context) {}
	
	@Override
	public void rollback(InstallerContext context) {}
	
	private boolean createRestorePoint(Context context) {
		boolean success = false;
		IceInstallProperties iceInstall = (IceInstallProperties) context.getVariable("ice_install");
		if(iceInstall != null) {
			//Switch to determinate progress while backing up
			context.getProgressInterface().setIndeterminateProgress(false);
			BackupICEUtility utility = new BackupICEUtility(iceInstall);
			// The check comes first so that a rerun keeps the existing backup instead of writing a
			// new one.
			if(!utility.hasBackup("Config_Backup")) {
				success = utility.backupPropertyFiles("Config_Backup");
			} else {
				success = true;
			}
			//Restore indeterminate progress
			context.getProgressInterface().setIndeterminateProgress(true);
		}
		return success;
	}
}
