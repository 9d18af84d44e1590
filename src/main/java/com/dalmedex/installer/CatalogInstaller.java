package com.dalmedex.installer;

import com.dalmedex.common.ZipUtility;
import com.dalmedex.common.databeans.CatalogConfigurationProperties;
import com.dalmedex.common.exceptions.UserException;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.Context;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.context.UserCanceledException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * 
 * Installs the catalogs to the user's system.
 *
 */
public class CatalogInstaller implements InstallAction {

    /**
     * The directory where the catalogs and the ice folder will be installed. 
     */
    private String installDirectory;
    
    /**
     * Location of ICE registration information.
     */
    private String iceRegPath;
    
    private String mediaDir;
    
    private String zipPrefix;
    
    private String catalogVersion;
    
    private String installerFullName;
    
    private String installPropertyFile;
    
    private String manufacturerCode;
    
    /**
     * Total number of installer zips 
     */
    private int zipCount;
    
    /**
     * Number of the CD currently being installed 
     */
    private int cdCount;
        
    @Override    
    public void init(Context context) {
    } 
    
    public void init(InstallerContext context) throws IOException {
        cdCount = 1;
        CatalogConfigurationProperties catalogConfiguration = (CatalogConfigurationProperties) context.getVariable("catalog_configuration");
                        
        installDirectory = (String) context.getVariable("sys.installationDir"); 
        iceRegPath = (String) context.getVariable("ice_registration");
        
        mediaDir = catalogConfiguration.getLocation().getAbsolutePath();
        zipPrefix = catalogConfiguration.getStringMetaData("installerBase");
        zipCount = catalogConfiguration.getIntegerMetaData("zipTotal");
        catalogVersion = getCatalogVersion(context);
        installerFullName = context.getCompilerVariable("sys.fullName");
            
        installPropertyFile = catalogConfiguration.getStringProperty("install_property_file");
        manufacturerCode = catalogConfiguration.getStringProperty("catalog_manufacturer");
        
        initalizeDirectoryStructure();
        writeVersion();
        writeConfig();
    }
    
    /**
     * <p>Gets the catalog version</p>
     * 
     * <p>If a catalog version is included in the catalog configuration use that instead of the installer
     * version </p>
     * 
     * @param context
     * @return
     */
    private String getCatalogVersion(InstallerContext context){
        String result = context.getCompilerVariable("sys.version");
        
        CatalogConfigurationProperties catalogConfiguration = (CatalogConfigurationProperties) context.getVariable("catalog_configuration");
        
        if(catalogConfiguration != null){
            String catalogVersion = catalogConfiguration.getStringProperty("catalogVersion");
            if(catalogVersion != null && !catalogVersion.trim().isEmpty()){
                result = catalogVersion.trim();
            }
        }
        
        return result;
    }

    /**
     * (non-Javadoc)
     * @see com.install4j.api.actions.InstallAction#install(com.install4j.api.context.InstallerContext)
     */
    @Override
    public boolean install(InstallerContext context) throws UserCanceledException {
        try {   
                init(context);
        } catch(IOException e) {
            e.printStackTrace();
            context.getProgressInterface().showFailure("Failed to initalize instalation "+e.getMessage());
            throw new UserCanceledException("Failed to complete catalog install");
        }
        
                
        for(int i = 0; i < zipCount; i++) {
            context.getProgressInterface().setStatusMessage("Installing " + installerFullName + (cdCount > 1 ? " CD"+cdCount : ""));
            context.getProgressInterface().setPercentCompleted((int)(((float) i/zipCount)*100));
            File zipFile = new File(mediaDir+File.separator+zipPrefix+"_"+i+".zip");
            
            if(!zipFile.canRead()) 
                cdCount++;
            
            while(!zipFile.canRead()) {
                if(JOptionPane.showConfirmDialog(null,
                        "Please insert CD "+cdCount+" and click \ufffdOK\ufffd to continue.",
                        "Installer Message",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.INFORMATION_MESSAGE) != JOptionPane.OK_OPTION) {
                    throw new UserCanceledException("Install canceled by user");
                }
            }
            
            try {                
                boolean success = false;
                //Retry the zip if an error occurs pulling from the zip file
                while(!success) {
                	try{
	                    ZipUtility.installZip(new File(installDirectory), zipFile, new Install4jAppContext(context));
	                    success = true;
                	}catch(ZipUtility.RetryZipException e) {
                		System.err.println("Retrying zip " + zipFile.getAbsolutePath());
                	}catch(UserException e){
                		if(e.getCause() instanceof UserCanceledException){
                			throw (UserCanceledException)e.getCause();
                		}
                		throw new RuntimeException(e.getCause());
                	}
                }
            } catch (IOException e) {
                e.printStackTrace();
                context.getProgressInterface().showFailure("Failed to complete catalog install:\n "+e.getMessage());
                throw new UserCanceledException("Failed to complete catalog install");
            }
        }
        
        return true;
    }

    /**
     * @see com.install4j.api.actions.InstallAction#rollback(com.install4j.api.context.InstallerContext)
     */
    @Override
    public void rollback(InstallerContext context) {
        //Intentionally left blank. Our code doesn't support rollack
    }

    /**
     * <p>
     * Writes a configuration file that will tell ICE where to find the added
     * catalogs.
     * </p>
     * 
     * @throws IOException if the configuration file cannot be written to disk.
     * 
     */
    private void writeConfig() throws IOException {
        String installPath = installDirectory.replaceAll("\\\\", "/");
        
        File catalogConfig = new File(iceRegPath + installPropertyFile);
        if (catalogConfig.exists()) {
            catalogConfig.delete();
        }

        BufferedWriter out = null;
        try {
            out = new BufferedWriter(new FileWriter(catalogConfig));
            out.write("catalog.ResourceLocation=" + installPath + "/catalogs\n");
            out.write("ice.ResourceLocation=" + installPath + "/ice\n");
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Let the caller handle what to do with this
            throw new IOException("Failed to write catalog configuration files " + e.getMessage(), e);

        } finally {
            if (out != null)
                out.close();
        }
    }
    
    /**
     * <p>
     * Writes the version to a file that will be used to keep track of what the current version is.
     * If a version was already found, it will be overwritten.
     * </p>
     * 
     * <p>
     * This method creates a temporarily backup of the file and if it encounters 
     * a problem restores the file to it's original form.
     * </p>
     * 
     * @throws IOException if the configuration file cannot be written to disk. 
     */
    private void writeVersion() throws IOException {

    	File versionFile = new File(installDirectory + File.separator + "catalogs" + File.separator
    			+ "version.txt");
    	
    	// Get the previously installed versions if they exist 
    	Map<String, String> versions = getInstalledVersions(versionFile);

    	// Rename the versionFile so we have a backup while we write
    	File tempVersionFile = generateTempFile(versionFile);
    	versionFile.renameTo(tempVersionFile);

    	versions.put(manufacturerCode, catalogVersion);
    	
    	//Write the versionfile as standard text using a buffer
    	BufferedOutputStream out = null;
    	try {
    		out = new BufferedOutputStream(new FileOutputStream(versionFile));
    		for(String key: versions.keySet()) {
    			String line = key+":"+versions.get(key)+"\n";
    			out.write(line.getBytes());
    		}

    		// Last minute prep for returning; closing writes the rest of the buffer, so the backup
    		// goes only once that has worked
    		out.close();
    		tempVersionFile.delete();
    	} 
    	catch (IOException e) {
    		e.printStackTrace();
    		// Close the write stream, if open
    		if (out != null) out.close(); out = null;
    		// Delete the new file
    		versionFile.delete();
    		// restore the old file
    		tempVersionFile.renameTo(versionFile);

    		// Let the caller handle what to do with this
    		throw new IOException("Failed to write catalog versions to " + versionFile.getAbsolutePath(), e);

    	} finally {
    		// Make sure that we dont prevent renames and deletions
    		if (out != null) out.close();
    	}

    }

	/**
	 * <p>
	 * Generates a file that can be used to write to.
	 * If the base file exists, it will create alternatives by adding '_tmp' and a number
	 * to the file name.
	 * </p>
	 * 
	 * @param file to base the temporary file off of
	 * 
	 * @return a file that is safe to write to.
	 */
	private File generateTempFile(File file) {
		File f = new File(file.getParentFile(), file.getName()+"_tmp");
		
		int index = 0;
		while(f.exists()) {
			index++;
			f = new File(file.getParentFile(), file.getName()+"_tmp"+index);
		}
		
		return f;
	}
    
    
    /**
     * <p>
     * Reads the current versions of installed catalogs.
     * </p>
     * 
     * @param versionFile the file that contains catalog versions 
     * 
     * @return map of the versions installed, keyed by manufacturer code,
     * the value will be the version string
     * 
     * @throws IOException if there is the catalog version file cannot be read
     */
    private Map<String, String> getInstalledVersions(File versionFile) throws IOException {
        Map<String, String> versions = new HashMap<String, String>();

        if (versionFile.canRead()) {
            try {
                BufferedReader reader = new BufferedReader(new FileReader(versionFile));

                // Store the version of every other catalog versions from the file
                try {
                    for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                        String[] strs = line.split(":");
                        versions.put(strs[0], strs[1]);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Let the caller handle what to do with this
                throw new IOException("Failed to read current versions from "+versionFile.getAbsolutePath(), e);
            }
        }
        
        return versions;        
    }
        
    /**
     * 
     * Initalizes directorys if they do not exist already.
     * 
     * @throws IOException if the directory cannot be created.
     * 
     */
    private void initalizeDirectoryStructure() throws IOException {
        createDirectory(iceRegPath);
        createDirectory(installDirectory);
        createDirectory(installDirectory + File.separator + "catalogs");
        createDirectory(installDirectory + File.separator + "ice");    
    }
    
    /**
     * 
     * Creates a new directory on the system.
     * 
     * @param dir
     * @throws IOException
     * 
     */
    private void createDirectory(String dir) throws IOException {
        File f = new File(dir);
        if(!f.exists() && !f.mkdir()) {
            throw new IOException("Failed to create folder " + f.getAbsolutePath());
        }
    }
    
    /**
     * (non-Javadoc)
     * @see com.install4j.api.actions.InstallAction#isRollbackSupported()
     */
    @Override
    public boolean isRollbackSupported() {        
        return false;
    }
}
