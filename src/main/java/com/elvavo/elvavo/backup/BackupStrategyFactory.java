/*
 * Maps each BackupType to a new strategy instance. Because equals is called on the constant, a
 * null type just falls through and null is returned, which BackupService treats as nothing to do.
 */
package com.elvavo.elvavo.backup;

public class BackupStrategyFactory
{
	public BackupStrategy getStrategy(BackupType dbBackupType)
	{
		BackupStrategy strategy = null;
		if (BackupType.CopyDbGoogleDrive.equals(dbBackupType))
		{
			strategy = new ToDbOnGoogleDriveBackupStrategy();
		}
		else if (BackupType.CopyDbSdCard.equals(dbBackupType))
		{
			strategy = new ToDbOnSdCardBackupStrategy();
		}
		else if (BackupType.RestoreFromGoogleDrive.equals(dbBackupType))
		{
			strategy = new FromDbOnGoogleDriveRestoreStrategy();
		}
		else if (BackupType.RestoreFromSdCard.equals(dbBackupType))
		{
			strategy = new FromDbOnSDCardRestoreStrategy();
		}
		return strategy;

	}
}
