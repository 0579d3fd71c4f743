/*
 * The actions BackupService can run, passed as the "backupTypeKey" extra.
 */
package com.elvavo.elvavo.backup;

public enum BackupType
{
	CopyDbSdCard,
	CopyDbGoogleDrive,
	RestoreFromSdCard,
	RestoreFromGoogleDrive
}
