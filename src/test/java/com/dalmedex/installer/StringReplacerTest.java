/*
 * Checks StringReplacer.main, which takes a source file, a regular expression, a replacement and
 * an optional target. Every match is replaced; the result goes to the target, or back over the
 * source when the target is empty or left out.
 */
package com.dalmedex.installer;

import static com.dalmedex.Media.*;
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringReplacerTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void replacesEveryMatchOverTheFileItselfWhenTheTargetIsEmpty() throws Exception {
		File file = write(temp.newFile(), "name=TEMPLATE_NAME\nid=TEMPLATE_ID\n");
		File target = new File(temp.getRoot(), "target.txt");

		// Both TEMPLATE_NAME and TEMPLATE_ID match the pattern, so both become acme, and the
		// source keeps its text.
		StringReplacer.main(new String[] { file.getPath(), "TEMPLATE_[A-Z]+", "acme", target.getPath() });
		assertEquals("name=acme\nid=acme\n", read(target));
		assertEquals("name=TEMPLATE_NAME\nid=TEMPLATE_ID\n", read(file));

		// Matching is case sensitive: the lowercase key id stays, and only TEMPLATE_ID becomes
		// TEMPLATE_KEY.
		StringReplacer.main(new String[] { file.getPath(), "ID", "KEY", "" });
		assertEquals("name=TEMPLATE_NAME\nid=TEMPLATE_KEY\n", read(file));
		// With no fourth argument the source is rewritten in place as well, and the KEY change
		// from the run before is kept.
		StringReplacer.main(new String[] { file.getPath(), "NAME", "LABEL" });
		assertEquals("name=TEMPLATE_LABEL\nid=TEMPLATE_KEY\n", read(file));
	}
}
