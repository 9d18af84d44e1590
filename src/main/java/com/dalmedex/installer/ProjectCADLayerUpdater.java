/*
 * Install and uninstall action that unpacks a catalog's CAD layer zip into the plot styles folder
 * of each matching AutoCAD program found in the Windows registry. executeAction reads the catalog
 * configuration, skips all work when "requiresCADLayerUpdate" is false, and prompts until the zip
 * on the media is readable. It then walks AutoCAD version keys under both the current-user and
 * local-machine hives and extracts the zip for each matching program key, retrying on request.
 * When neither hive has a version key, a failure message asks the user to reconfigure later.
 */
package com.dalmedex.installer;

import com.dalmedex.common.ZipUtility;
import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.exceptions.UserException;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.actions.UninstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UninstallerContext;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JOptionPane;

public class ProjectCADLayerUpdater implements InstallAction, UninstallAction{
	
	/**
	 * The path is joined with File.separator, which is a backslash on Windows, giving the nested
	 * registry key path form.
	 */
	private static final String CAD_REGISTRY_KEY_LOCATION = "Software" + File.separator + "Autodesk" + File.separator + "AutoCAD"; 
	
	private static final String ACAD_PROGRAM_PREFIX = "ACAD-";
	private static final String ACAD_PROGRAM_POSTFIX = "1:409";
	
	private static final String ACAD_INSTALL_LOCATION_KEY = "LocalRootFolder";
	
	private static final String PLOT_STYLE_LOCATION = "Plotters" + File.separator + "Plot Styles";
	
	public ProjectCADLayerUpdater() {}

	@Override
	public boolean install(InstallerContext context)
			throws UserCanceledException {

		return executeAction(context);
	}

	@Override
	public boolean uninstall(UninstallerContext context)
			throws UserCanceledException {
		return executeAction(context);
	}
	
	private boolean executeAction(Context context) throws UserCanceledException {
		File zipFile = null;
		if(context != null) {
			CatalogConfigurationProperties catalogConfiguration = (CatalogConfigurationProperties)context.getVariable("catalog_configuration");
			boolean requiresUpdate = catalogConfiguration.getBooleanProperty("requiresCADLayerUpdate");
			File mediaDir = catalogConfiguration.getLocation(); 
			zipFile = new File(mediaDir, "cad_layer_update.zip");
			// Returning here skips the CD prompt and all registry access for catalogs that need no
			// layer update.
			if(!requiresUpdate) return true;
			// Loops until the zip is readable. OK re-checks the file, and any other answer,
			// including closing the dialog, aborts with a cancel exception.
			while(!zipFile.canRead()) {
				if(JOptionPane.showConfirmDialog(null, "Please insert CD 1 and click \ufffdOK\ufffd to continue.", 
						"Installer Message", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {
					throw new UserCanceledException("Install canceled by user");
				}
			}
			
		}
		installCADLayerConfigurationFiles(context,zipFile);
		return true;
 	}
	
	
	private void installCADLayerConfigurationFiles(Context context, File zipFile) throws UserCanceledException{
		try {
			String currentUserCadRegistryKeys[] = WinRegistry.getSubKeyNames(RegistryRoot.HKEY_CURRENT_USER, 
					CAD_REGISTRY_KEY_LOCATION);
			
			String localMachineCadRegistryKeys[] = WinRegistry.getSubKeyNames(RegistryRoot.HKEY_LOCAL_MACHINE, 
					CAD_REGISTRY_KEY_LOCATION);
			
			boolean doesVersionExistInRegistryRoot = false;
			// Using |= means both hives are always processed, even after the first one finds a
			// version. The flag ends up true if either hive had at least one AutoCAD version
			// subkey.
			doesVersionExistInRegistryRoot |= installConfigurationFilesForRegistryRoot(context, zipFile,currentUserCadRegistryKeys, RegistryRoot.HKEY_CURRENT_USER);
			doesVersionExistInRegistryRoot |= installConfigurationFilesForRegistryRoot(context, zipFile,localMachineCadRegistryKeys, RegistryRoot.HKEY_LOCAL_MACHINE);
			
			if(!doesVersionExistInRegistryRoot) {
				context.getProgressInterface().showFailure("Failed to update AutoCAD Layer Configuration. \n" +
						"Please reconfigure the Catalogs once AutoCAD is installed.\n" +
						"If AutoCAD is installed please contact ICE support.");
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			context.getProgressInterface().showFailure("Failed to update CAD Layer Configuration");
			throw new UserCanceledException("Failed to update CAD Layer Configuration");
		} catch (ZipUtility.RetryZipException e) {
			System.out.println("Retrying zip " + zipFile.getAbsolutePath());
		}
	}
	
	private boolean installConfigurationFilesForRegistryRoot(Context context, File zipFile, String cadRegistryKeys[], RegistryRoot registryRoot) 
	throws FileNotFoundException, IOException, UserCanceledException, ZipUtility.RetryZipException {
		boolean foundVersionInRoot = false;
		if(cadRegistryKeys != null){
			
			// The flag turns true for any version key, even one with no matching program keys. So
			// the caller's failure message depends on version keys existing, not on any files
			// being extracted.
			for(int i=0; i < cadRegistryKeys.length; i++){
				String cadVersion = CAD_REGISTRY_KEY_LOCATION + File.separator + cadRegistryKeys[i];
				String cadVersionRegistryKeys[] = WinRegistry.getSubKeyNames(registryRoot,
						cadVersion);
				
				//Check all of the program keys of this version for AutoCAD programs
				installConfigurationFilesForVersion(context,zipFile,cadVersion,cadVersionRegistryKeys);
				foundVersionInRoot = true;
			}
		}
		return foundVersionInRoot;
	}
	
	private void installConfigurationFilesForVersion(Context context, File zipFile, String cadVersion, String cadVersionRegistryKeys[]) throws FileNotFoundException, IOException, UserCanceledException, ZipUtility.RetryZipException{
		if(cadVersionRegistryKeys != null){
			for(int k=0; k < cadVersionRegistryKeys.length; k++){
				String cadProgramKey = cadVersionRegistryKeys[k];
				//If the key starts with the ACAD- prefix and ends with the 1:409 suffix copy the CAD layer configuration files
				if(cadProgramKey.startsWith(ACAD_PROGRAM_PREFIX) &&
				cadProgramKey.endsWith(ACAD_PROGRAM_POSTFIX)){
							
					String cadProgram = cadVersion + 
						File.separator + cadProgramKey + File.separator;
						
					String installLocation = (String) WinRegistry.getValue(RegistryRoot.HKEY_CURRENT_USER, 
					cadProgram, ACAD_INSTALL_LOCATION_KEY);
										
					File installDirectory = new File(installLocation,PLOT_STYLE_LOCATION);
					
					boolean success = false;
					// Repeats the extraction for as long as ZipUtility signals a retry. A user
					// cancel is unwrapped back to UserCanceledException so it propagates as the
					// declared cancel type, and any other user error becomes an unchecked
					// RuntimeException.
					while(!success) {
						try {
							ZipUtility.installZip(installDirectory, zipFile, new Install4jAppContext(context));
							success = true;
						} catch (ZipUtility.RetryZipException e) {
							System.out.println("Retrying zip " + zipFile.getAbsolutePath());
						} catch (UserException e) {
							if(e.getCause() instanceof UserCanceledException) {
								throw (UserCanceledException) e.getCause();
							} else {
								throw new RuntimeException(e.getCause());
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean isRollbackSupported() {
		return false;
	}

	@Override
	public void init(Context context) {}

	@Override
	public void rollback(InstallerContext context) {}
	
	public static void main(String args[]) {
		ProjectCADLayerUpdater p = new ProjectCADLayerUpdater();
		try {
			p.install(null);
		} catch (UserCanceledException e) {
			e.printStackTrace();
		}
	}

}
