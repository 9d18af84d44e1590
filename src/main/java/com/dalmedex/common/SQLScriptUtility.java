/*
 * Runs SQL script files, one statement per line, against embedded Derby databases under the
 * install folder's catalogs directory. runScripts checks that folder, builds a ConnectionManager
 * and applies the scripts in array order. It stops at the first script that is missing or fails,
 * and always calls ConnectionManager.closeAllConnections at the end. Each script names its
 * database on its first line.
 */
package com.dalmedex.common;

import com.dalmedex.common.databeans.IceInstallProperties;
import com.dalmedex.common.util.database.ConnectionManager;
import com.dalmedex.common.util.database.DatabaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLScriptUtility {
	private IceInstallProperties iceInstall;
	
	public SQLScriptUtility(IceInstallProperties iceInstall) {
		this.iceInstall = iceInstall;
	}
	
	public boolean runScripts(File[] scripts){
		File databaseFolder = new File(iceInstall.getInstallFolder(), "catalogs");
		boolean success = false;
		if (!iceInstall.getInstallFolder().exists() || !databaseFolder.exists()) {
			System.err.println("Unable to locate ice instalation directory. "+iceInstall.getInstallFolder().getAbsolutePath());
		} else {
			ConnectionManager manager;
			
			try {
				manager = createConnectionManager();
				success = applyQueriesToIceInstall(manager, databaseFolder, scripts);
			} catch (DatabaseException e) {
				System.err.println("Database exception occured. Failed to initalize connection manager.");
				e.printStackTrace();
			} finally {
				ConnectionManager.closeAllConnections();
			}
		}
		
		return success;
	}
	
	/**
	 * Returns true for an empty array; otherwise it returns false as soon as one script is missing
	 * or throws, and later scripts are not run.
	 */
	private boolean applyQueriesToIceInstall(ConnectionManager manager, File databaseFolder, File[] sqlFiles) {
		boolean success = true;

		for(File sqlFile: sqlFiles) {
			if (!sqlFile.exists()) {
				System.err.println("Unable to locate SQL script file "+sqlFile.getAbsolutePath());
				success = false;
				break;
			}
			
			try {
				runScript(manager, sqlFile, databaseFolder);
			} catch (DatabaseException e) {
				System.err.println("Database exception occured on SQL script file "+sqlFile.getAbsolutePath());
				e.printStackTrace();
				success = false;
				break;
			} catch (SQLException e) {
				System.err.println("SQL Error occured reading SQL script file "+sqlFile.getAbsolutePath());
				e.printStackTrace();
				success = false;
				break;
			} catch (IOException e) {
				System.err.println("IO Error occured reading SQL script file "+sqlFile.getAbsolutePath());
				e.printStackTrace();
				success = false;
				break;
			}
		}

		return success;
	}

	private void runScript(ConnectionManager manager, File sqlFile, File databaseFolder) throws IOException, SQLException, DatabaseException {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(sqlFile));
			
			// The first line is a database path relative to the catalogs folder, e.g. "mydb"
			// resolves to the catalogs/mydb path inside the install folder, whose absolute path is
			// the key used for connect, lease and disconnect.
			String databaseStr = in.readLine();
			
			if (databaseStr == null) {
				throw new IOException("Invalid SQL script file, no database provided.");
			}
			
			File databaseFile = new File(databaseFolder, databaseStr);
			String databaseName = databaseFile.getAbsolutePath();
			
			try {
				manager.connect(databaseName);
				Statement statement = manager.leaseStatement(databaseName);
				
				// Every following line is executed as one statement, so a statement cannot span
				// lines.
				String query = in.readLine();
				while(query != null) {
					try {
						statement.execute(query);
					} catch (SQLException ex) {
						//Check if exception is for dropping a table that does not exists
						boolean cantDropTable = query.toLowerCase().contains("drop") && tableDoesntExist(ex.getSQLState());

						// Only failures of statements containing "drop" with one of the two SQL
						// states in tableDoesntExist are tolerated; any other error ends the
						// script and reaches applyQueriesToIceInstall.
						if (!cantDropTable) throw ex;
						
						System.out.println("Ignoring 'table doesn't exist' exception: "+ex.getMessage());
					}
					query = in.readLine();
				}
				
				manager.returnStatement(databaseName, statement);
			} finally {
				// Disconnecting in finally releases the database even when a statement throws.
				manager.disconnect(databaseName);
			}			
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					System.err.println("IO Error occured closing reader for SQL script file "+sqlFile.getAbsolutePath());
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Uses Derby's embedded driver with empty host and credentials, since embedded databases are
	 * opened by path.
	 */
	public ConnectionManager createConnectionManager() {
		final String database_driver = "org.apache.derby.jdbc.EmbeddedDriver";
		final String database_url = "jdbc:derby";
		final String database_host = "";
		final String database_username = "";
		final String database_password = "";
		
		return new ConnectionManager(database_driver, database_url, database_host, database_username, database_password);
	}
	
	/**
	 * Matches exactly two SQL state codes; any other state, including null, returns false.
	 */
	private boolean tableDoesntExist(String sqlState) {
		if ("42X05".equals(sqlState) || "42Y55".equals(sqlState)) return true;
		return false;
	}
}
