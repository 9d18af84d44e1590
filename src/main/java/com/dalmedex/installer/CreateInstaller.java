package com.dalmedex.installer;

import com.install4j.api.windows.RegistryRoot;
import com.install4j.api.windows.WinRegistry;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class CreateInstaller {
	//Install4j project file names
	private final String TEMP_INSTALL_TEMPLATE = "Installer.tmp.install4j";
	private final String INSTALL_TEMPLATE = "Installer.install4j";
	
	//Variables within Install4j project that can be modified
	private final String TEMPLATE_SHORT_NAME = "TEMPLATE_SHORT_NAME";
	private final String TEMPLATE_FULL_NAME = "TEMPLATE_FULL_NAME";
	private final String TEMPLATE_VERSION = "TEMPLATE_VERSION";
	private final String TEMPLATE_MEDIA_DIR = "TEMPLATE_MEDIA_DIR";
	private final String TEMPLATE_CATALOG_ID = "TEMPLATE_CATALOG_ID";
	
	private final String install4jLocationKey = "HKEY_LOCAL_MACHINE\\SOFTWARE\\ej-technologies\\install4j\\installations";
	
	//When run by an install4j installer this is the directory of that installer
	//the default value is used when this application is run as a standard Java program
	private String templateDirectory ="";
	
	private JDialog frame;
	private JComboBox shortNameBox;
	private JTextField fullNameText;
	private JTextField versionText;
	private JTextField mediaDirText;
	
	private JButton fileChooserButton;
	private JButton okButton;
	private JButton closeButton;
	private HashMap<String, Integer> installerConfigurations;
	private DecimalFormat format;
	
	public CreateInstaller(){
		format = new DecimalFormat("00");
		initInstallerConfigurations();
		initComponents();
	}
	
	/**
	 * Constructor called by an Install4j installer, 
	 * @param templateDirectory sets the directory of the install4j templates
	 */
	public CreateInstaller(String templateDirectory){
		format = new DecimalFormat("00");
		this.templateDirectory = templateDirectory + File.separator;
		initInstallerConfigurations();
		initComponents();
	}
	
	/**
	 * Reads the configurations configuration file 'installers.cfg' and records
	 * each Catalog short name with its Catalog Id in a hash map
	 */
	private void initInstallerConfigurations(){
		File installerConfigurationFile = new File(templateDirectory + "installers.cfg");
		installerConfigurations = new HashMap<String,Integer>();
		BufferedReader br = null;
		try {
			installerConfigurationFile.createNewFile();
			
			FileInputStream fis = new FileInputStream(installerConfigurationFile);
			DataInputStream in = new DataInputStream(fis);
            br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            StringTokenizer tokenizer;
            //Read File Line By Line
            while ((strLine = br.readLine()) != null){
            	tokenizer = new StringTokenizer(strLine," ");
            	
            	//First token is the short name
            	String shortName = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            	
            	//Second token is the catalog id
            	String catalogID = tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
            	
            	//If both values exists add the catalog id to the hashmap
            	if(shortName != null && !shortName.isEmpty() && 
            			catalogID != null && !catalogID.isEmpty()){
            		
            		installerConfigurations.put(shortName, Integer.parseInt(catalogID));	
            	}
            }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Installer frame initialization
	 */
	private void initComponents(){
		int frameWidth = 400;
        int frameHeight = 180;

        frame = new JDialog();
        frame.setTitle("Catalog Installer Creator");
        frame.setSize(frameWidth,frameHeight);
        frame.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // center the frame
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        frame.setLocation(screenSize.width / 2 - frameWidth / 2, screenSize.height / 2 - frameHeight / 2);

        // add the panels
        Container contentPane = frame.getContentPane();
        contentPane.setLayout(new BorderLayout());
        
        frame.add(getInputPanel(), BorderLayout.CENTER);
        frame.add(getButtonPanel(), BorderLayout.SOUTH);
        
        frame.setVisible(true);
	}
	
	/**
	 * Gets the input panel of the installer.  This does not include the buttons 
	 * at the bottom of the frame
	 */
	private JPanel getInputPanel(){
		JPanel inputPanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(3, 6, 3, 6);
        
        addShortName(gbc, inputPanel);
        addFullName(gbc, inputPanel);
        addVersion(gbc, inputPanel);
        addFileChooser(gbc, inputPanel);
        
		return inputPanel;
	}
	
	/**
	 * Gets the panel containing button at the bottom of the installer
	 * This includes the ok install button and the close button
	 */
	private JPanel getButtonPanel(){
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(3,6,3,6);
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		
        JPanel buttonPanel = new JPanel(new GridBagLayout());
		
		okButton = new JButton("Ok");
		okButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent event){
				//Grab all of the user input and replace the template variables
				String shortName = ((String)shortNameBox.getSelectedItem()).trim();
				String fullName = fullNameText.getText().trim();
				String version = versionText.getText().trim();
				String mediaDir = mediaDirText.getText().trim().replace("\\", "\\\\");
				
				String installerTemplate = templateDirectory + INSTALL_TEMPLATE;
				String tempInstallerTemplate = templateDirectory + TEMP_INSTALL_TEMPLATE;
				
				StringReplacer.replaceString(installerTemplate, 
						TEMPLATE_SHORT_NAME, shortName, tempInstallerTemplate);
				
				StringReplacer.replaceString(tempInstallerTemplate, 
						TEMPLATE_FULL_NAME, fullName, tempInstallerTemplate);
				
				StringReplacer.replaceString(tempInstallerTemplate, 
						TEMPLATE_VERSION, version, tempInstallerTemplate);
				
				StringReplacer.replaceString(tempInstallerTemplate, 
						TEMPLATE_MEDIA_DIR, mediaDir, tempInstallerTemplate);
				
				StringReplacer.replaceString(tempInstallerTemplate, 
						TEMPLATE_CATALOG_ID, Integer.toString(installerConfigurations.get(shortName)), tempInstallerTemplate);
				
				launchInstall4j();
			}
		});
		
		buttonPanel.add(okButton, gbc);
		
		
		
		//Button exits the program
		closeButton = new JButton("Close");
		closeButton.addActionListener( new ActionListener(){
			public void actionPerformed(ActionEvent event){
				System.exit(0);
			}
		});
		
		gbc.gridx = 1;
		gbc.gridy = 0;
		
		buttonPanel.add(closeButton, gbc);
		
		return buttonPanel;
	}
	
	/**
	 * Launches the Install4j executable.  Grabbing locations from registry
	 */
	private int launchInstall4j(){
		int exitValue = 0;
		
		String install4jLocation;
		try {
			
			install4jLocation = setInstall4jLocation();
			
			Process process = getProcess(install4jLocation,templateDirectory + TEMP_INSTALL_TEMPLATE);
			
			captureOutputFromProcess(process);
			
			if(process.waitFor() == 0){
				//Upon success delete the template file we modified
				File tempFile = new File(templateDirectory + TEMP_INSTALL_TEMPLATE);
				tempFile.deleteOnExit();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		return exitValue;
	}
	
	 /**
	  * Sets the location of install4j by either grabbing it from the registry or
	  * by going to the default path.  The path is verified and if the path fails
	  * an error message is displayed with a failure to launch
	  * 
	  * @return The path to the install4j executable
	  */
	 private String setInstall4jLocation(){
		boolean doesInstall4jLocationExist = WinRegistry.keyExists(RegistryRoot.HKEY_LOCAL_MACHINE, install4jLocationKey);
		String install4jLocation = null;
		
		//If the install4j location key exits then try to grab the install4j from there 
		if(doesInstall4jLocationExist){
			//Grab the value of the install4j directory
			install4jLocation= (String)WinRegistry.getValue(RegistryRoot.HKEY_LOCAL_MACHINE,
					install4jLocationKey, "allinstdirs6187-6649-8790-3898");	
		}
		if(install4jLocation == null){
			//No location exists, so take default location
			install4jLocation = "C:/Program Files (x86)/install4j5/bin/install4jc.exe";
		}
		
		if(!new File(install4jLocation).exists()){
			install4jLocation = "C:/Program Files/install4j5/bin/install4jc.exe";
		}
		
		if(!new File(install4jLocation).exists()){
			JOptionPane.showMessageDialog(frame, "Could not find version of install4j");
		}
		
		return install4jLocation;
	 }
	 
	 /**
	  * Returns the process that is built and launched.  The arguments are appended to the process path
	  * @param processPath The path of the process to launch
	  * @param arguments The arguments to supply to the launched process
	  */
	 private Process getProcess(String processPath, String arguments) throws IOException{
		 String args[] = {processPath, arguments};
		 ProcessBuilder pb = new ProcessBuilder(args);
		 pb.redirectErrorStream(true);
		 Process process = pb.start();
		 
		 return process;
	 }
	
	 /**
	  * Captures the output of a given process and outputs it to the console
	  * @param process The process to capture output from
	  */
	 private void captureOutputFromProcess(Process process) throws IOException{
		 InputStream is = process.getInputStream();
		 InputStreamReader isr = new InputStreamReader(is);
		 BufferedReader br = new BufferedReader(isr);
		 String line;
		 
		 System.out.println("\n-*-*-*- Output of " + process.toString() + " START -*-*-*-\n");
		 
		 while((line = br.readLine()) != null){
			 System.out.println(line);
		 }
		 br.close();
		 process.getOutputStream().close();
		 
		 System.out.println("\n-*-*-*- Output of " + process.toString() + " END -*-*-*-\n");
	 }
	 
	 /**
	  * Adds the file chooser to the select a media directory for the installer
	  */
	 private void addFileChooser(GridBagConstraints gbc,JPanel inputPanel){
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.weightx = .25;
		
		JLabel mediaLabel = new JLabel("Media Output: ");
		
		inputPanel.add(mediaLabel, gbc);
		
		gbc.gridx = 1;
		gbc.weightx = 1;
		
		//Intialize the media dir text field to the user home directory
		
		mediaDirText = new JTextField(System.getProperty("user.home"));
		
		inputPanel.add(mediaDirText, gbc);
		
		gbc.gridx = 2;
		gbc.weightx = .05;
		
		fileChooserButton = new JButton("...");
		fileChooserButton.setPreferredSize(new Dimension(12, 18));
		fileChooserButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser(System.getProperty("user.home"));
				fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				
				int returnValue = fileChooser.showOpenDialog(frame);
				
				if(returnValue == JFileChooser.APPROVE_OPTION){
					mediaDirText.setText(fileChooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		
		inputPanel.add(fileChooserButton, gbc);
		
	 }
	 
	 /**
	  * Adds version number to the installer
	  */
	 private void addVersion(GridBagConstraints gbc, JPanel inputPanel){
		 gbc.gridx = 0;
		 gbc.gridy = 2;
		 gbc.weightx = .25;
		 //Create a new label for version
		 JLabel versionLabel = new JLabel("Version: ");
		 
		 inputPanel.add(versionLabel, gbc);
		 
		 gbc.gridx = 1;
		 gbc.weightx = 1;
		 
		 versionText = new JTextField(Calendar.getInstance().get(Calendar.YEAR) + 
				 "." + format.format(Calendar.getInstance().get(Calendar.MONTH) + 1) + ".01");
		 
		 inputPanel.add(versionText, gbc);
	 }
	 
	 /**
	  * Adds the name of the installer to the input panel
	  */
	 private void addFullName(GridBagConstraints gbc, JPanel inputPanel){
		 gbc.gridx = 0;
		 gbc.gridy = 1;
		 gbc.weightx = .25;
		 //Create a new label for full name
		 JLabel fullNameLabel = new JLabel("Full Name: ");
		 
		 inputPanel.add(fullNameLabel, gbc);
		 
		 gbc.gridx = 1;
		 gbc.weightx = 1;
		 
		 fullNameText = new JTextField();
		 
		 inputPanel.add(fullNameText, gbc);
	 }
	 
	 /**
	  * Adds the short name combo box to the input panel
	  */
	 private void addShortName(GridBagConstraints gbc,JPanel inputPanel){
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.weightx = .25;
		//Create a new label for short name
		JLabel shortNameLabel = new JLabel("Short Name: ");
		 
		inputPanel.add(shortNameLabel, gbc);

		gbc.gridx = 1;
		gbc.weightx = 1;
		
		//Sort the installerConfigurations key set
		LinkedList<String> list = new LinkedList<String>(installerConfigurations.keySet());
		Collections.sort(list);
		
		shortNameBox = new JComboBox(list.toArray());
		
		inputPanel.add(shortNameBox, gbc);
	 }
	 
	 public static void main(String args[]){
		 if(args != null && args.length > 0){
			 new CreateInstaller(args[0]);
		 }
		 else{
			 new CreateInstaller();
		 }
	 }
}
