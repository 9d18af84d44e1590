/*
 * Runs the main methods of IceInstallProperties and IICEInstallsFilter in child JVMs against
 * folder trees built under a temporary root. It also checks InstallerUtils.getIceProcesses against
 * a process it starts itself. Each child's working directory is the temporary root, so drive-style
 * paths such as C:/... resolve to folders under it.
 */
package com.dalmedex.common.util;

import static com.dalmedex.Media.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiagnosticsTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** Starts the main class in the folder, as the README says, and gives back what it printed. */
	private String runMain(Class<?> mainClass, File folder, String programFiles) throws Exception {
		// The ProgramFiles environment variable is replaced for the child. Merged output lets a
		// failing exit code show what the child printed.
		ProcessBuilder builder = javaProcess(mainClass.getName());
		builder.directory(folder).redirectErrorStream(true).environment().put("ProgramFiles", programFiles);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	@Test
	public void iceInstallPropertiesMainPrintsTheIceVersion() throws Exception {
		// The only ICE install sits under the relative C:/Program Files (x86) path, and the main
		// is expected to print just its link version.
		iceInstall(new File(temp.getRoot(), "C:/Program Files (x86)/Ice/V1.57.0-ICE"), "1.57.0.3", "");

		assertEquals("1.57.0.3", runMain(com.dalmedex.common.databeans.IceInstallProperties.class, temp.getRoot(), "").trim());
	}

	@Test
	public void iiceInstallsFilterMainPrintsTheCompatibleIceInstalls() throws Exception {
		// The bundle path is one relative name full of backslashes and spaces, and it holds the
		// bundle properties that point at the acme catalog folder.
		File bundle = new File(temp.getRoot(), "\\\\fileserver.example\\dept\\Catalog Installs\\Vendor\\Vendor Bundle 1.57.3.21 (R1_1)");
		write(new File(bundle, "bundle_properties.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
				+ "<properties><entry key=\"catalog_location_1\">acme</entry></properties>");
		catalogProperties(new File(bundle, "acme"), "catalog_manufacturer", "ACME", "catalogVersion", "2015.03.07",
				"updatableInstalls", "V.*-ICE");
		managerConfig(new File(bundle, "acme"), "2015.03.07", "1.57", "2015.01.01", "2015.12.31");
		File programFiles = temp.newFolder("programs");
		iceInstall(new File(programFiles, "Ice/V1.57.0-ICE"), "1.57.0.3", "");
		iceInstall(new File(temp.getRoot(), "C:/IceDemo/V1.56-ICE"), "1.56.0.1", "");
		iceInstall(new File(temp.getRoot(), "C:/IceDemo/V1.58-Demo"), "1.58.0.1", "");
		iceInstall(new File(temp.getRoot(), "C:/Program Files/Ice/V1.58-ICE"), "1.58.0.1", "");

		String output = runMain(IICEInstallsFilter.class, temp.getRoot(), programFiles.getPath());

		assertTrue(output, output.trim().matches("\\[\\S*/C:/Program Files/Ice/V1.58-ICE, \\S*/programs/Ice/V1.57.0-ICE\\]"));
	}

	@Test
	public void getIceProcessesListsTheRunningIcePrograms() throws Exception {
		File icebox = new File(temp.getRoot(), "icebox.exe");
		// Copies /bin/sleep under the name icebox.exe so that a process by that name is running.
		// The expected entry is the command, its argument, and the executable path in brackets.
		Files.copy(new File("/bin/sleep").toPath(), icebox.toPath());
		icebox.setExecutable(true);
		Process process = new ProcessBuilder(icebox.getPath(), "30").start();
		try {
			List<String> iceProcesses = InstallerUtils.getIceProcesses();
			assertTrue(iceProcesses.toString(), iceProcesses.contains(icebox.getPath() + " 30 [" + icebox.getPath() + "]"));
		} finally {
			process.destroy();
		}
	}
}
