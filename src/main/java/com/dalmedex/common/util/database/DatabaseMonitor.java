package com.dalmedex.common.util.database;

/**
 * 
 * Shutdown hook that shuts down all connection managers.
 *
 */
public class DatabaseMonitor extends Thread {
	
	public void run() {
		try { 
			ConnectionManager.shutDown();
		} catch (IllegalStateException e) { }
	}
}
