package com.elvavo.utils;

/**
 * Interface for logger.
 */
public interface Logger {
	/**
	 * Logs a message
	 * 
	 * @param tag
	 * @param string
	 */
	void logMessage(String tag, String string);
	
	/**
	 * Logs an exception
	 * 
	 * @param tag
	 * @param ex
	 */
	void logException(String tag, Exception ex);
	
	/**
	 * Logs an exception along with a message
	 * 
	 * @param tag
	 * @param string
	 * @param ex
	 */
	void logMessageWithException(String tag, String string, Exception ex);
}
