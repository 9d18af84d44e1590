package com.dalmedex.common.util.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * A shared database connection. This object provides methods for
 * borrowing statement from a connection, and returning them to a 
 * connection.
 *
 */
public class SharedConnection {
	
	/**
	 * Name of the database to which this SharedConnection belongs
	 */
	private String name;

	/**
	 * Statements that are currently borrowed from this connection.
	 */
	private List<Statement> statements;
	
	/**
	 * The underlying database connection
	 */
	private Connection connection;
	
	public SharedConnection(String name, Connection connection){ 
		this.name = name;
		this.connection = connection;
		
		statements = new LinkedList<Statement>();
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * 
	 * @param database used to set up the query
	 * 
	 * @return
	 * 
	 */
	public Statement leaseStatement(Database database) throws SQLException{
		Statement statement = database.createStatement(connection, name);
		statements.add(statement);

		return statement;
	}
	
	/**
	 * 
	 * Removes the statement from the leased statements and closes it. 
	 * 
	 * @param statement the statement to return
	 * 
	 */
	public void returnStatement(Statement statement) {
		statements.remove(statement);
		try {
			statement.close();
		} catch (SQLException e) {
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * 
	 * Closes the currently active connection for this database.
	 */
	public void closeConnection(Database database) {
		database.closeConnection(connection);
		
		if(statements.size() > 0) {
			System.err.println("Connection being closed with leases ("+name+")");
		}		
		statements.clear();
	}
}
