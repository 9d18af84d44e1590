/*
 * Extracts each entry of a zip archive into an install directory, refusing any entry whose
 * resolved path falls outside it. installZip walks the entries in order. It creates directories,
 * tries to delete files that already exist, and streams file bytes through one 2048-byte buffer.
 * Along the way the context is consulted for cancellation, progress, and how to handle failed
 * deletes or writes. A write failure either ends the run with an IOException or raises
 * RetryZipException, which tells the caller to redo the whole archive.
 */
package com.dalmedex.common;

import com.dalmedex.common.exceptions.UserException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtility {
	
	private ZipUtility() {
		super();
	}
	
	/**
	 * Carries no data of its own; the caller catches it and reruns extraction from the first
	 * entry.
	 */
	public static class RetryZipException extends Exception {

		private static final long serialVersionUID = -7500979889051201908L;
		
	}
	
	public static void installZip(File installDirectory, File toInstall, AppContext context) throws FileNotFoundException, IOException, 
																			UserException, RetryZipException {
		FileInputStream fileInput = null;
        ZipInputStream in = null;
        try {
	        final int BUFFER = 2048;
	        int fileNumber = 0;
			fileInput = new FileInputStream(toInstall);
	        in = new ZipInputStream(fileInput);
	        ZipEntry entry;
	        byte[] data = new byte[BUFFER];
	        while (true) {
	          // Consulted once per entry, before the next one is read, and never inside a file's
	          // copy loop.
	          context.handleCancel();
	          // Retrieve the next entry from the zip file. The next entry will be
	          // positioned at the start of the data.
	          entry = in.getNextEntry();
	          if (entry == null) {
	              break;
	          }
	          // The path is checked before anything is created, so an escaping entry ends the run
	          // with an IOException before it is written.
	          File outputFile = resolveEntryFile(installDirectory, entry.getName());
	          // Check if the entry is a directory. If it is not a directory, then
	          // write the file.
	          if (entry.isDirectory()) {
	            if (!outputFile.exists()) {
	              outputFile.mkdir();
	            }
	          } else {
	        	  if (!outputFile.exists()) {
	        		  File parent = outputFile.getParentFile();
	        		  if (parent != null) {
	        			  parent.mkdirs();
	        		  }
	        	  } else {
	        		  AppContext.Result deleteResult;
		        	  // Only a CANCEL answer leaves this loop without a successful delete, and the
		        	  // write below still runs; NO or any other answer tries the delete again.
		        	  while(!outputFile.delete()) {
		        		  deleteResult = context.shouldRetry(outputFile);
		        		  if (deleteResult == AppContext.Result.CANCEL) {
		        			  break;
		        		  } else if (deleteResult == AppContext.Result.NO) {
		        			  continue;
		        		  }
		        	  }
	        	  }
	              fileNumber++;
	              // Progress text changes on the 3rd, 6th, 9th file entry and so on; directory
	              // entries are not counted.
	              if (fileNumber % 3 == 0) {
	            	  context.setProgressMessage(outputFile.getAbsolutePath());
	              }
	            // Inflate the data and write it to the output file
	            FileOutputStream fileOut = null;
	            BufferedOutputStream out = null;
	            try {
					fileOut = new FileOutputStream(outputFile);
		            out = new BufferedOutputStream(fileOut);
		            int count;
		            while ((count = in.read(data)) > 0) {
		              out.write(data, 0, count);
		            }
		            out.flush();
	            } catch (IOException e) {
	            	e.printStackTrace();
	            	AppContext.Result deleteResult = context.shouldRetry(outputFile);
	            	if ((deleteResult == AppContext.Result.CANCEL || deleteResult == AppContext.Result.NO) &&
	            			(deleteResult == AppContext.Result.CANCEL || !context.shouldContinue(outputFile))) {
	            		throw new IOException("Failed to install " + outputFile.getAbsolutePath());	
	            	}
	            	throw new RetryZipException ();
				} finally {
	            	if (out != null) {
	            		closeStream(out);
	            	}
	            	if (fileOut != null) {
	            		closeStream(fileOut);
	            	}
	            }        
	          } 
	        } 
        } finally {
        	if (in != null) {
        		closeStream(in);
        	}
        	if (fileInput != null) {
        		closeStream(fileInput);
        	}
        }
	}
	
	/**
	 * Canonical paths resolve '..' segments and symbolic links before comparing. The trailing
	 * separator matters: with base /opt/app, an entry '../app2/f' resolves to /opt/app2/f, which
	 * shares the text /opt/app but is refused. The base directory itself is accepted.
	 */
	private static File resolveEntryFile(File baseDirectory, String entryName) throws IOException {
		File target = new File(baseDirectory, entryName);
		String basePath = baseDirectory.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside of the install directory: " + entryName);
		}
		return target;
	}
	
	/**
	 * Close errors are printed and swallowed, so one failed close never skips the next close or
	 * replaces an exception already thrown.
	 */
	private static final void closeStream(Closeable in) {
		try {
			in.close();
		} catch (IOException e) {
			System.err.println("Failed to close stream. May already be closed or comming out of standby.");
		}
	}
}
