/*
 * Static file helpers that hand copying and text search to Commons IO. fileContainsText reads the
 * whole file with the platform's default charset before it searches.
 */
package com.dalmedex.common.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

public class FileUtilities {

	private FileUtilities() {
		// static helpers only
	}

	public static void copy(File source, File destination) throws IOException {
		FileUtils.copyFile(source, destination);
	}

	public static boolean fileContainsText(String path, String text) throws IOException {
		return FileUtils.readFileToString(new File(path), Charset.defaultCharset()).contains(text);
	}
}
