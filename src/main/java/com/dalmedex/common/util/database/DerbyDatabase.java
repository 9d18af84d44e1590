package com.dalmedex.common.util.database;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.JOptionPane;

public class DerbyDatabase extends Database {
	/**
	 * Message to display to the user when the database is currently busy. 
	 */
	private final static String DATABASE_BUSY_MESSAGE = 
		"Database is busy. Could not connect to database.\n\r"+
		"Click 'Yes' to try again or 'No' to exit";
	

	public DerbyDatabase(String driver, String url, String host,
			String username, String password) {
		super(driver, url, host, username, password);
	}

	@Override
	public void closeConnection(Connection connection) {
		try {
			connection.close();
		} catch (SQLException e) {
			System.err.println("Connection to database already closed. "+toString());
		}
	}

	@Override
	public Connection createConnection(String databaseName) {
		Connection connection = null;
		try {
			while(isLocked(databaseName)) {
				//If the user does not want to retry, give up
				if(!reconnect())
					throw new DatabaseException("Could not connect to the database, Database busy.", this);
				
				//Wait for a moment and loop
				try { Thread.sleep(3000); } catch (InterruptedException e){ }
			}
						
			getDriver().newInstance(); 
			connection = DriverManager.getConnection(getUrl(databaseName), 
					getUsername(), 
					getPassword());
		} catch (SQLException e) {
			throw new DatabaseException(e, this);
		} catch (InstantiationException e) {
			throw new DatabaseException(e, this);
		} catch (IllegalAccessException e) {
			throw new DatabaseException(e, this);
		}
		return connection;
	}

	@Override
	public Statement createStatement(Connection connection, String databaseName) throws SQLException {
		Statement statement = connection.createStatement();
		statement.setFetchDirection(ResultSet.FETCH_FORWARD);
		statement.setFetchSize(5000);
		
		return statement;
	}

	
	/**
	 * 
	 * Determines if the user wants to reconnect to the database.
	 * 
	 * @return
	 * 
	 */
	private final boolean reconnect() {
		int selection = JOptionPane.showConfirmDialog(null, 
				DATABASE_BUSY_MESSAGE, 
				"Connection Error", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
		
		if(selection == JOptionPane.YES_OPTION)
			return true;
		
		return false;
	}
	
	/**
	 * 
	 * Determines if the given database is locked by another process
	 * 
	 * @param databaseName
	 * 
	 * @return
	 * 
	 */
	private final boolean isLocked(String databaseName) {
		File lockFile = new File(databaseName + "/db.lck");
		
		// A process that has booted the database holds a lock on dbex.lck. Where an open file can
		// be deleted, that lock and not the failed delete below shows the other process.
		try (FileChannel channel = FileChannel.open(new File(databaseName + "/dbex.lck").toPath(),
				StandardOpenOption.WRITE)) {
			if (channel.tryLock() == null)
				return true;
		} catch (OverlappingFileLockException e) {
			// this process has booted it
		} catch (IOException e) {
			// no dbex.lck to lock: the delete below decides
		}
		
		try {
			lockFile.delete();
		} catch (SecurityException e) {
			System.err.println("Insufficient permissions to file ("+lockFile+")");
		}
		
		return lockFile.exists();
	}

	@Override
	public String getDatabaseName() {
		return "Derby";
	}	
	
	@Override
	public void shutDown() {
		try{
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch(SQLException e) { }		
	}
	
	
}
