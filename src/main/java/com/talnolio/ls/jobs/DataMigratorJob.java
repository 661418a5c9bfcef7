/*
 * Runs the classpath changelog against the application's default database on one JDBC connection,
 * both as a Play plugin at start-up and as a plain Runnable; a migration failure aborts with a
 * RuntimeException, and the connection is closed in every case once obtained.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.util.StopWatchUtil;

import java.sql.Connection;
import java.sql.SQLException;

import liquibase.Contexts;
import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Application;
import play.Plugin;
import play.db.DB;

/**
 * Brings the database schema up to date with the Liquibase changelog. Listed in play.plugins, so
 * the schema is ready before Global.onStart, which runs it again (a no-op then).
 */
public class DataMigratorJob extends Plugin implements Runnable {
  private static final Logger log = LoggerFactory.getLogger(DataMigratorJob.class);

  private static final String CHANGELOG = "db/changelog.sql";

  public DataMigratorJob() {
  }

  /**
   * The Application argument is not used or kept.
   */
  public DataMigratorJob(Application app) {
  }

  @Override
  public void onStart() {
    run();
  }

  @Override
  public void run() {
    log.info("Running DataMigratorJob");
    StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
    Connection connection = DB.getConnection();
    try {
      // Liquibase picks its database type from the connection, so the same job works with
      // whichever database is configured.
      Database database = DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
      // An empty Contexts applies changesets regardless of context; changesets already recorded by
      // Liquibase in the database are skipped.
      new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(DataMigratorJob.class.getClassLoader()), database).update(new Contexts());
    } catch (LiquibaseException e) {
      throw new RuntimeException("Database schema migration failed", e);
    } finally {
      try {
        connection.close();
      } catch (SQLException e) {
        // A close failure is only logged, so it cannot replace the migration's own exception or
        // fail a finished migration.
        log.warn("Could not close the connection", e);
      }
    }
    log.info("DataMigratorJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
  }
}
