package com.dalmedex;

import com.install4j.standin.ActionRunner;
import com.install4j.standin.StandInContext;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/** Builds catalog media, ICE installs and settings files for the tests, and runs actions. */
public class Media {

	public static File write(File file, String text) throws IOException {
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	public static String read(File file) throws IOException {
		return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
	}

	/** Writes a zip of name, text pairs. */
	public static File zip(File file, String... entries) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	/** Writes a catalog's properties.xml of key, value pairs into the folder. */
	public static File catalogProperties(File folder, String... keyValues) throws IOException {
		folder.mkdirs();
		Properties properties = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(keyValues[i], keyValues[i + 1]);
		}
		File file = new File(folder, "properties.xml");
		try (OutputStream out = new FileOutputStream(file)) {
			properties.storeToXML(out, null);
		}
		return file;
	}

	/** An ICE install of the link version, whose property file holds the given text. */
	public static File iceInstall(File folder, String linkVersion, String propertyFileText) throws IOException {
		write(new File(folder, "Property_Files/load.properties"), "Load.mainState=Property_Files.main\n");
		write(new File(folder, "Property_Files/main.properties"), propertyFileText);
		write(new File(folder, "Install.bat"), "SET LINKVER=ICE-" + linkVersion + "\r\n");
		new File(folder, "catalogs").mkdirs();
		return folder;
	}

	public static File managerConfig(File folder, String currentVersion, String... records) throws IOException {
		StringBuilder xml = new StringBuilder("<catalogManagerConfig><catalog><fullName>Acme Catalog</fullName>"
				+ "<shortName>ACME</shortName><currentVersion>" + currentVersion + "</currentVersion></catalog>");
		for (int i = 0; i < records.length; i += 3) {
			xml.append("<configurationRecord><iceVersion>").append(records[i]).append("</iceVersion><minCatalogVersion>")
					.append(records[i + 1]).append("</minCatalogVersion><maxCatalogVersion>").append(records[i + 2])
					.append("</maxCatalogVersion></configurationRecord>");
		}
		return write(new File(folder, "catalog_manager_config.xml"), xml.append("</catalogManagerConfig>").toString());
	}

	/** Writes the settings file of key, value pairs. */
	public static File settings(File settingsFile, String... keyValues) throws IOException {
		StringBuilder settings = new StringBuilder();
		for (int i = 0; i < keyValues.length; i += 2) {
			settings.append(keyValues[i]).append('=').append(keyValues[i + 1]).append('\n');
		}
		return write(settingsFile, settings.toString());
	}

	/** Writes the settings file and builds the runner's context from it. */
	public static StandInContext context(File settingsFile, String... keyValues) throws Exception {
		return ActionRunner.createContext(settings(settingsFile, keyValues));
	}

	public static boolean install(StandInContext context, Class<?> action) throws Exception {
		return ActionRunner.runAction(action.getName(), true, context);
	}

	public static boolean uninstall(StandInContext context, Class<?> action) throws Exception {
		return ActionRunner.runAction(action.getName(), false, context);
	}

	/** A process of this JVM's java on the tests' class path, with the arguments after it. */
	public static ProcessBuilder javaProcess(String... arguments) {
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(arguments));
		return new ProcessBuilder(command);
	}

	public interface Work {
		void run() throws Exception;
	}

	/** Runs the work and gives back what it printed on the console. */
	public static String printed(Work work) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		try {
			work.run();
		} finally {
			System.setOut(console);
		}
		return output.toString();
	}

	/** Once an option dialog shows, does the work and then answers the dialog with the value, as a user would. */
	public static void answerDialog(Object value, Work work) {
		Thread user = new Thread(() -> {
			try {
				while (true) {
					for (Window window : Window.getWindows()) {
						Object content = window.isShowing() && window instanceof JDialog
								? ((JDialog) window).getContentPane().getComponent(0) : null;
						if (content instanceof JOptionPane) {
							work.run();
							SwingUtilities.invokeLater(() -> ((JOptionPane) content).setValue(value));
							return;
						}
					}
					Thread.sleep(100);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		user.setDaemon(true);
		user.start();
	}
}
