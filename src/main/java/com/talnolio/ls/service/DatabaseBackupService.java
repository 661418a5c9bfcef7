/*
 * backupDatabase builds a timestamped zip path in the configured backup directory, creates the
 * directory, runs BACKUP TO on a Play connection and reports the outcome as a
 * DatabaseBackupResultDto, logging and returning failures instead of throwing them.
 */
package com.talnolio.ls.service;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.DatabaseBackupResultDto;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.db.DB;

/**
 * Online backup of the H2 database into a zip file under the backup directory.
 */
public class DatabaseBackupService {

  private static final Logger log = LoggerFactory.getLogger(DatabaseBackupService.class);

  public DatabaseBackupResultDto backupDatabase() {
    File dir = Configuration.getBackupDir();
    // The name carries the time to the second, as db-yyyyMMdd-HHmmss.zip; the absolute path is
    // what the database receives and what the success result reports.
    File file = new File(dir, "db-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".zip").getAbsoluteFile();
    Connection connection = null;
    try {
      // The result of mkdirs isn't checked; a directory that can't be created makes the BACKUP
      // statement fail and ends in the failure result.
      dir.mkdirs();
      connection = DB.getConnection();
      PreparedStatement statement = connection.prepareStatement("BACKUP TO ?");
      statement.setString(1, file.getPath());
      statement.execute();
      log.info("Database backed up to {}", file);
      return DatabaseBackupResultDto.createForSuccess(file.getPath());
    } catch (Exception e) {
      log.error("Database backup failed", e);
      return DatabaseBackupResultDto.createForFailure();
    } finally {
      // Close errors are swallowed so that they can't replace the result already returned.
      try {
        if (connection != null) {
          connection.close();
        }
      } catch (Exception ignore) {
      }
    }
  }
}
