package com.dalmedex.common.util.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 
 * Abstraction of database interactions. This interface is designed to
 * abstract any RDBMS that has a java driver.
 *
 */
public abstract class Database {

	/**
	 * Class defining the driver used in connecting to the database.
	 */
	private Class<?> driver;
	
	/**
	 * The user name to use when connecting to the database.
	 */
	private String username;
	
	/**
	 * The password for the specified user name.
	 */
	private String password;
	
	/**
	 * Connection string of the database, this also defines the actual database.
	 */
	private String url;
	
	/**
	 * Hostname or ip address of the machine hosting the database.
	 */
	private String host;
	
	public Database(String driver, String url, String host, String username, String password) {
		super();
		
		try {
			this.url = url;
			this.username = username;
			this.password = password;
			this.host = host;
			this.driver = Class.forName(driver);
			
		} catch (ClassNotFoundException e) {
			throw new DatabaseException(e, this);
		}
	}	
	
	/**
	 * Creates a new connection to the defined database.
	 * 
	 * @return
	 * 
	 */
	public abstract Connection createConnection(String databaseName);
	
	/**
	 * Closes the given connection
	 * 
	 */
	public abstract void closeConnection(Connection connection);
	
	/**
	 * 
	 * Shuts down the Database
	 * 
	 */
	public abstract void shutDown();
	
	/**
	 * 
	 * Gets the name of the database
	 * 
	 * @return
	 * 
	 */
	public abstract String getDatabaseName();
	
	/**
	 * 
	 * Creates a statement optimal for integrating with this database type
	 * 
	 * @param connection
	 * 
	 * @return
	 * @throws SQLException 
	 * 
	 */
	public abstract Statement createStatement(Connection connection, String databaseName) throws SQLException;

	/**
	 * 
	 * Gets the class used to drive this connection
	 * 
	 * @return
	 * 
	 */
	public Class<?> getDriver() {
		return driver;
	}
	
	/**
	 * 
	 * Gets the connection string for this database
	 * 
	 * @return
	 * 
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}	
	
	@Override
	public String toString() {
		return getDatabaseName() + " - Driver: " + (getDriver()!= null ? getDriver().getSimpleName() : "Class not Found")+" Url: " + getUrl();
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * 
	 * @param dbName
	 * 
	 * @return
	 */
	public String getUrl(String dbName) {
		return url + ":"+host+((dbName.length() > 0 && host.length() > 0) ? "/" : "")+dbName;
	}
}
