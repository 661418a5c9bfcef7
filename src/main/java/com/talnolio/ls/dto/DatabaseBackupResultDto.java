/*
 * Holds the outcome of a database backup as a success flag plus a backup file path. The
 * constructor is private, so instances come from the two static factories.
 */
package com.talnolio.ls.dto;

public class DatabaseBackupResultDto {

	public boolean result;

	public String backupFilePath;

	private DatabaseBackupResultDto(boolean _result, String _backupFilePath) {
		setResult(_result);
		setBackupFilePath(_backupFilePath);
	}

	public static DatabaseBackupResultDto createForSuccess(String path) {
		return new DatabaseBackupResultDto(true, path);
	}

	/**
	 * A failure result has no backup file, so its path is null.
	 */
	public static DatabaseBackupResultDto createForFailure() {
		return new DatabaseBackupResultDto(false, null);
	}

	public boolean getResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getBackupFilePath() {
		return backupFilePath;
	}

	public void setBackupFilePath(String backupFilePath) {
		this.backupFilePath = backupFilePath;
	}

}
