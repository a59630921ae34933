package com.util.database.factory;

import com.util.database.pool.DBPool;

public class DBFactory {
	/**
	 *  to get Database session
	 */
	public Object getInstance(){
		// Each call returns a new client that is not pooled.
		return new com.util.database.DBClient();
	}
	
	/**
	 * to get DBPool session
	 */

	public Object getDBPoolInstance(DBPool.Caller caller){
		// Each call builds a separate pool; the caller must keep the instance.
		return new com.util.database.pool.DBPool( caller) ;
	}
}
