package com.dalmedex.common.util.database;

/**
 * 
 * Exception thrown by database operations.
 *
 */
public class DatabaseException extends RuntimeException {

	private static final long serialVersionUID = 5446448369438669763L;
	
	/**
	 * The database to which this exception pertains. If none, null can be used.
	 */
	private Database database;

	/**
	 * 
	 * Creates a new DatabaseException that pertains to the given database
	 * 
	 * @param message
	 * @param database
	 * 
	 */
	public DatabaseException(String message, Database database) {
		super(message);		
		this.database = database;
	}
	
	/**
	 * 
	 * Creates a new DatabaseException that pertains to the given database
	 * 
	 * @param cause
	 * @param database
	 * 
	 */
	public DatabaseException(Throwable cause, Database database) {
		super(cause);		
		this.database = database;
	}
	
	/**
	 * 
	 * Create a new Database exception not tied to a specific database
	 * 
	 * @param message
	 * 
	 */
	public DatabaseException(String message) {
		this(message, null);
	}

	/**
	 * 
	 * Create a new Database exception not tied to a specific database.
	 * 
	 * @param cause
	 * 
	 */
	public DatabaseException(Throwable cause) {
		this(cause, null);
	}
	
	@Override
	public String getMessage() {
		return (database != null ? database.toString() : "")+super.getMessage();
	}
}
