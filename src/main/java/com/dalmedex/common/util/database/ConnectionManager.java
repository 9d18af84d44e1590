package com.dalmedex.common.util.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * 
 * Manager for connections to a database.
 *
 */
public class ConnectionManager {

	/**
	 * All ConnectionManager's that have been instantiated.
	 */
	private static List<ConnectionManager> managers;
	
	/**
	 * Monitor for closing all connections
	 */
	private static DatabaseMonitor dbMonitor;
	
	/**
	 * Ordered list of the connected database names.
	 */
	private List<String> connectionKeys;
	
	/**
	 * Hash of all connections that have been created for this configuration.
	 */
	private Map<String,SharedConnection> connections;
	
	/**
	 * Specifics on how to connect to the database.
	 */
	private Database database;
	
	/**
	 * If this connection manager is active
	 */
	private boolean active = true;
	
	/**
	 * 
	 * Creates a new ConnectionManager
	 * 
	 * @param driver
	 * @param url
	 * @param host
	 * @param username
	 * @param password
	 */
	public ConnectionManager(String driver, String url, String host, String username, String password) {
		if(isDerby(driver))
			database = new DerbyDatabase(driver,url,host,username,password);
		else
			throw new DatabaseException("No database support for the driver ("+driver+")");
			
		connections = new HashMap<String,SharedConnection>();
		connectionKeys  = new LinkedList<String>();
		
		if(managers == null) {
			managers = new LinkedList<ConnectionManager>();
			dbMonitor = new DatabaseMonitor();
			Runtime.getRuntime().addShutdownHook(dbMonitor);
		}
			
		managers.add(this);
	}
	
	/**
	 * 
	 * Parses a string of databases delimited by "," and returns a list of the individual strings
	 * 
	 * @param databaseString
	 * 
	 * @return 
	 * 
	 */
	private final List<String> parseDatabases(String databaseString) {
		List<String> databases = new LinkedList<String>();
		StringTokenizer tokenizer = new StringTokenizer(databaseString, ",");
		
		while(tokenizer.hasMoreTokens())
			databases.add(tokenizer.nextToken().trim());
		
		return databases;
	}
	
	/**
	 * 
	 * Is the given driver for derby?
	 * 
	 * @param driver
	 * 
	 * @return
	 * 
	 */
	private final boolean isDerby(String driver) {
		if(driver.indexOf("derby") != -1)
			return true;
		return false;
	}
	
	/**
	 * 
	 * Append on to the existing connections in this Connection Manager
	 * 
	 * @param databaseString must be delimted by ","
	 */
	public final void connect(String databaseString) {
	    checkState();	    
	    
		List<String> databases = parseDatabases(databaseString);
		for(String databaseName: databases) {
			//A database that is connected already keeps its connection
			if(connections.containsKey(databaseName))
				continue;
			Connection connection = database.createConnection(databaseName);
			connections.put(databaseName, new SharedConnection(databaseName,connection));
			connectionKeys.add(databaseName);
		}
	}
	
	/**
	 * 
	 * Disconnects from the given database.
	 * 
	 */
	public final void disconnect(String databaseName) {
	     
		SharedConnection connection = connections.get(databaseName);
		if(connection == null) {
			throw new DatabaseException("No connection for the given database ("+databaseName+")", database);
		}
		connections.remove(databaseName);
		connectionKeys.remove(databaseName);
		connection.closeConnection(database);
		
	}
	
	/**
	 * 
	 * Disconnects from all configured connections.
	 * 
	 */
	public final void closeConnections() {
	    checkState();
	    
		for(SharedConnection connection: connections.values()) 
			connection.closeConnection(database);
		
		connections.clear();
		connectionKeys.clear();
	}
	
	/**
	 * 
	 * Disconnects all connections in the DatabaseManager
	 * 
	 */
	public final static void closeAllConnections() {
		if(managers == null)
			return;
		
		for(ConnectionManager manager: managers) { 
			manager.closeConnections();
		}
	}
	
	/**
	 * 
	 * Shuts down all databases utilized by this monitor. Note
	 * that this should be called at the end of the program execution.
	 * 
	 */
	public final static void shutDown() {
		if(managers == null)
			return;
		
		for(ConnectionManager manager: managers) {
			manager.inactivate();
			manager.getDatabase().shutDown();
		}
		managers = null;		
	}
	
	/**
	 * 
	 * Leases a Statement for a given database.
	 * 
	 * @param databaseName
	 * 
	 * @return
	 * 
	 */
	public final Statement leaseStatement(String databaseName) {
	    checkState();
	    
		SharedConnection connection = connections.get(databaseName);
		if(connection == null) {
			throw new DatabaseException("No connection for the given database ("+databaseName+")", database);
		}
		
		Statement statement = null;
		try {
			statement = connection.leaseStatement(database);
		} catch (SQLException e) {
			throw new DatabaseException(e, database);
		}
		
		return statement;		
	}
	
	/**
	 * 
	 * Gets the database definition for this ConnectionManager
	 * 
	 * @return
	 * 
	 */
	private Database getDatabase() {
		return database;
	}
	
	/**
	 * 
	 * Returns a Statement for the given database.
	 * 
	 * @param databaseName
	 * @param statement
	 * 
	 */
	public final void returnStatement(String databaseName, Statement statement) {
	    checkState();
	    
		if(statement == null)
			return;
		
		SharedConnection connection = connections.get(databaseName);
		if(connection == null) {
			throw new DatabaseException("No connection for the given database ("+databaseName+")", database);
		}
		connection.returnStatement(statement);		
		
	}
	
	/**
	 *
	 * Retrieves a copy of all connected database names
	 * 
	 * @return
	 * 
	 */
	public final String[] getConnectedDatabases() {
	    checkState();
	    
	    return connectionKeys.toArray(new String[0]);
	}
	
	/**
	 * 
	 * Cleans up the connection manager. Once the Connection manager has been inactivated, no
	 * operation can be performed on this manager.
	 * 
	 */
	private final void inactivate() {
		closeConnections();
		active = false;
	}
	
	/**
	 * 
	 * Checks the state of this ConnectionManager to ensure it is active.
	 * 
	 * @throws IllegalStateException if this connection manager is not active.
	 * 
	 */
	private final void checkState() {
	    if(!active)
	        throw new IllegalStateException("Connection monitor inactive (" + toString() +")");
	}
	
}
