/*
 * Reads a whole file as UTF-8 text, replaces every regular-expression match, and writes the result
 * to a target file; main exposes this as a command-line tool.
 */
package com.dalmedex.installer;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class StringReplacer {
	
	/**
	 * The same charset is used for reading and writing, so non-ASCII text is kept unchanged around
	 * the replacements.
	 */
	final static String encoding = "UTF-8";
	
	
	/**
	 * Returns true only when both the read and the write succeed; I/O errors are printed and give
	 * false.
	 */
	public static boolean replaceString(String sourceFilePath,String searchString, String replaceString, String targetFilePath){
		boolean success = false;
		try {
			
			String content;
			try (InputStream in = new FileInputStream(sourceFilePath)) {
				content = IOUtils.toString(in, encoding);
			}
			
			 // replaceAll treats searchString as a regular expression and replaceString may
			 // contain $ group references; for example, search "a.c" also matches "abc".
			 content = content.replaceAll(searchString, replaceString);			
			
			// The content is fully read before this stream opens, which matters because opening it
			// truncates the target, and the target may be the source file itself.
			try (OutputStream out = new FileOutputStream(targetFilePath)) {
				IOUtils.write(content, out, encoding);
			}
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return success;
	}
	
	/**
	 * Arguments are source, search and replace, plus an optional target; an empty argument or a
	 * failed replacement exits with -1, and no arguments at all does nothing.
	 */
	public static void main(String args[]){
		
		if(args.length > 0){
			String sourceFilePath = args[0];
			if(sourceFilePath == null || sourceFilePath.isEmpty()){
				System.err.println("File Path is empty ");
				System.exit(-1);
			}
			
			String searchString = args[1];
			if(searchString == null || searchString.isEmpty()){
				System.err.println("Search String is empty ");
				System.exit(-1);
			}
			
			
			String replaceString = args[2];
			if(replaceString == null || replaceString.isEmpty()){
				System.err.println("Replace String is empty ");
				System.exit(-1);
			}
			
			String targetFilePath = args.length > 3 ? args[3] : null;
			
			if(targetFilePath == null || targetFilePath.isEmpty()){
				//If target path is empty, override file itself.
				targetFilePath = sourceFilePath;
			}
			
			if(!replaceString(sourceFilePath,searchString, replaceString,targetFilePath)){
				System.exit(-1);
			}
			
			
			
		}
		
	}
	
}
