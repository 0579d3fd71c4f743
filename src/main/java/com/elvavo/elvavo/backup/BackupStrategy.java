package com.elvavo.elvavo.backup;

/**
 * DB Backup functionality
 * 
 */
public interface BackupStrategy
{

	public void execute();

}
