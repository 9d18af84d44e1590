/*
 * Drives the CreateInstaller dialog on a copy of the template folder. It finds the dialog's fields
 * by walking the component tree, fills the text fields, and clicks Ok on the event thread. It then
 * checks the generated project file and the compiler output printed on the console.
 */
package com.dalmedex.installer;

import static com.dalmedex.Media.printed;
import static com.dalmedex.Media.read;
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreateInstallerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void okFillsTheTemplateAndRunsTheCompiler() throws Exception {
		File template = temp.newFolder("template");
		FileUtils.copyDirectory(new File("src/main/template"), template);
		// The dialog is built on the event thread, and the loop keeps the last visible JDialog it
		// finds.
		SwingUtilities.invokeAndWait(() -> new CreateInstaller(template.getPath()));
		JDialog dialog = null;
		for (Window window : Window.getWindows()) {
			if (window instanceof JDialog && window.isVisible()) {
				dialog = (JDialog) window;
			}
		}
		List<Component> fields = new ArrayList<>();
		collect(dialog.getContentPane(), fields);
		JComboBox<?> shortNames = (JComboBox<?>) fields.stream().filter(c -> c instanceof JComboBox).findFirst().get();
		assertEquals("ACME", shortNames.getItemAt(0));
		List<JTextField> texts = new ArrayList<>();
		fields.stream().filter(c -> c instanceof JTextField).forEach(c -> texts.add((JTextField) c));
		JButton ok = (JButton) fields.stream().filter(c -> c instanceof JButton && "Ok".equals(((JButton) c).getText()))
				.findFirst().get();

		String output;
		try {
			// doClick runs the Ok handler synchronously inside invokeAndWait, so the handler's
			// output is printed before printed restores System.out.
			output = printed(() -> SwingUtilities.invokeAndWait(() -> {
				// The text fields are filled by their order in the component tree: full name,
				// version, then media destination.
				texts.get(0).setText("Acme Catalog");
				texts.get(1).setText("2015.03.07");
				texts.get(2).setText("/media/acme");
				ok.doClick();
			}));
		} finally {
			dialog.dispose();
		}

		String project = read(new File(template, "Installer.tmp.install4j"));
		// No template placeholder may remain. The short name is the combo box's first item, and
		// catalog ID 101 must appear in the project.
		assertFalse(project.contains("TEMPLATE_"));
		assertTrue(project.contains("fullName=\"Acme Catalog\" shortName=\"ACME\" version=\"2015.03.07\""));
		assertTrue(project.contains("value=\"101\""));
		assertTrue(output.contains("install4jc: building"));
		assertTrue(output.contains("destination=\"/media/acme\""));
	}

	/**
	 * Depth-first walk that lists every nested component, each parent before its children.
	 */
	private static void collect(Container container, List<Component> found) {
		for (Component component : container.getComponents()) {
			found.add(component);
			if (component instanceof Container) {
				collect((Container) component, found);
			}
		}
	}
}
