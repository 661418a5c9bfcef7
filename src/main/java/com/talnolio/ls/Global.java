/*
 * Acts as the Play application's lifecycle hook for the License Server. At startup it checks that
 * no other instance is running, runs data migration, loads default data, corrects stored models
 * and then schedules recurring background jobs. At shutdown it stops those jobs. Every request
 * passes through an IP-range check and then an activation check. All jobs, including the tasks
 * queued by the static send and schedule helpers, share one static single-thread scheduler, so
 * they run one at a time and a slow job delays the others.
 */
package com.talnolio.ls;

import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.commons.DefaultData;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.dto.reporting.ReportMessage;
import com.talnolio.ls.jobs.DataMigratorJob;
import com.talnolio.ls.jobs.DataPurgerJob;
import com.talnolio.ls.jobs.DatabaseCleanupJob;
import com.talnolio.ls.jobs.EventMessengerJob;
import com.talnolio.ls.jobs.ExpiringLicenseMailerJob;
import com.talnolio.ls.jobs.FailoverCheckPrimaryStatusJob;
import com.talnolio.ls.jobs.FailoverImportPrimaryDataJob;
import com.talnolio.ls.jobs.FailoverStatusMonitorJob;
import com.talnolio.ls.jobs.IdentifyEventMessengerJob;
import com.talnolio.ls.jobs.LatestVersionCheckerJob;
import com.talnolio.ls.jobs.LeaseExpiratorJob;
import com.talnolio.ls.jobs.LicenseInvalidatorJob;
import com.talnolio.ls.jobs.MigrateTo211Job;
import com.talnolio.ls.jobs.MigrateTo3Job;
import com.talnolio.ls.jobs.RebelClientConfirmationExpiratorJob;
import com.talnolio.ls.jobs.RedeploysSamplerJob;
import com.talnolio.ls.jobs.SampleAggregatorJob;
import com.talnolio.ls.jobs.SeatReservationDeactivatorJob;
import com.talnolio.ls.jobs.SeatsSamplerJob;
import com.talnolio.ls.jobs.ServerStatusLoggerJob;
import com.talnolio.ls.jobs.StatisticsEventMessengerJob;
import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.IpUtil;
import com.talnolio.ls.util.MiscUtil;
import com.talnolio.ls.util.MockMessenger;
import com.talnolio.ls.util.NetworkUtil;
import com.talnolio.ls.util.SeatReservationUtil;
import com.talnolio.ls.util.VerboseRunnable;

import controllers.Activation;
import controllers.RebelUsers;
import controllers.routes;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import models.AccessGroup;
import models.AccessToken;
import models.Product;
import models.Setting;
import models.Ticket;

import com.typesafe.config.ConfigFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Application;
import play.GlobalSettings;
import play.Play;
import play.core.enhancers.PropertiesEnhancer;
import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

import views.html.actionNotFound;
import views.html.tokens.tokenNotFound;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Global extends GlobalSettings implements Constants {
  
  private static final Logger log = LoggerFactory.getLogger(Global.class);
  /**
   * Bound by assertSingleInstance and never closed in this class, so the port stays taken for as
   * long as the process runs; that is what the next instance's bind attempt detects.
   */
  private static ServerSocket securitySocket;
  /**
   * Shared by onStart's jobs and the static helpers; onStop shuts it down, and a shut-down
   * executor rejects new tasks with RejectedExecutionException, hence the replacement in onStart.
   */
  private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

  public Global() {
    log.debug("Created instance of Global");
  }


  // The database opens with the user and credential that PasswordResetter uses
  @Override
  public play.Configuration onLoadConfig(play.Configuration config, File path, ClassLoader classloader) {
    // withFallback gives this db.default.password, the result of MiscUtil.f on a fixed string,
    // precedence over any value in the loaded config; every other key comes from the original
    // config.
    return new play.Configuration(ConfigFactory.parseMap(Collections.singletonMap("db.default.password", MiscUtil.f("7061353577307264")))
        .withFallback(config.underlying()));
  }

  @Override
  public void beforeStart(Application app) {
    if (!Play.application().isTest()) {
      log.info("Data directory = " + app.configuration().getString("rebel.ls.dataDir"));
      log.info("Database full url = " + app.configuration().getString("db.default.url"));
      log.info("NB! If this is the first execution of a new License Server version, please give Liquibase some time to upgrade the schema!");
    }
  }

  @Override
  public void onStart(Application app) {
    // Needed when the application is started again in the same JVM (as tests do), because onStop
    // left the static scheduler shut down.
    if (scheduler.isShutdown()) {
      scheduler = Executors.newSingleThreadScheduledExecutor();
    }
    log.info("Starting License Server {} application in {} mode (LS GUID {}).", Version.getVersion(), getApplicationModeString(), Setting.getLsGuid());
    if (Play.application().isProd()) {
	    log.info("os.name = {}", System.getProperty("os.name"));
	    log.info("java.version = {}", System.getProperty("java.version"));
	    log.info("java.vendor = {}", System.getProperty("java.vendor"));
      log.info("java.specification.version = {}", System.getProperty("java.specification.version"));
    }

    // The duplicate-instance check runs only in production; it may end the JVM before any data is
    // touched.
    if (Play.application().isProd())
      assertSingleInstance();

    // Runs synchronously, before default data is loaded and before any job is scheduled, so later
    // steps see migrated data.
    new DataMigratorJob().run();
    // The configured value wins; if the key is absent, the current static value is kept as the
    // default.
    Ticket.TICKETS_URL = app.configuration().getString("rebel.ls.ticketsUrl", Ticket.TICKETS_URL);

    // Load production data
    if (Play.application().isDev() || Boolean.valueOf(System.getProperty(SYSTEM_PROPERTY_HEADLESS)) || Play.application().isProd()) {
      DefaultData.loadProduction();
    }

    fixModels();

    // No jobs run in test mode, so tests see only the data changes made above.
    if (!Play.application().isTest()) {
      scheduleJobs();
    }
  }

  // Corrects model data that may be invalid
  private void fixModels() {

    log.debug("Correcting models");
    AccessToken.fixModel();
    log.debug("Correcting models finished");

    log.debug("Removing duplicate seatreservation entries");
    int nrRemoved = SeatReservationUtil.removeDuplicateSeatReservations();
    log.debug("Removing duplicate entries finished, nr removed: " + nrRemoved);

    log.debug("Amended blocked users");
    int nrAmended = RebelUsers.amendBlockedUsers();
    log.debug("Amending finished, nr amended: " + nrAmended);
  }


  @Override
  public void onStop(Application app) {
    if (!Play.application().isTest()) {
      log.warn("License Server application is shutting down ..");
    }
    if (Play.application().isTest()) {
      // Reset Activation state so the next test starts with a fresh state!
      ActivationStore.reset();
    }

    // shutdownNow interrupts the running job and drops queued ones; the wait is capped at 60
    // seconds, and an interrupt during the wait is re-flagged on the thread rather than swallowed.
    scheduler.shutdownNow();
    try {
      scheduler.awaitTermination(60l, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    if (!Play.application().isTest()) {
      log.warn("Play! shutdown actions are complete. HOLD ON FOR A COUPLE OF SECONDS WHILE THE DATABASE IS BEING COMPACTED!");
    }
  }

  @Override
  public Action onRequest(final Http.Request request, Method actionMethod) {
    log.debug("onRequest [" + request + "] from IP {}", request.remoteAddress());

    // we need to do this here to resolve the IP from XFF
    final String remoteAddress = IpUtil.clientIpFromXff(request.remoteAddress());

    // The IP restriction applies only when subnets are configured, the client is not localhost,
    // and the URI is outside /api/ and /jrebel/.
    final List<String> subnetMasks = Setting.getIpRestrictionSubnets();
    if (!NetworkUtil.isLocalhost(remoteAddress) && !subnetMasks.isEmpty() && !request.uri().startsWith("/api/") && !request.uri().startsWith("/jrebel/")) {
      // api and jrebel paths are excluded from the IP restriction
      if (!IpUtil.isIpInRanges(remoteAddress, subnetMasks)) {
        // Returning this action replaces the controller call with a 403 response; because the IP
        // check comes first, a disallowed client gets 403 rather than the activation redirect.
        return new Action.Simple() {
          @Override
          public F.Promise<Result> call(Http.Context ctx) throws Throwable {
            Http.Request request = ctx.request();
            log.info("Forbidden GUI request from remote address " + request.remoteAddress() + " to path " + request.path());
            return F.Promise.pure(Results.forbidden("Unaccepted IP address"));
          }
        };
      }
    }

    // Until activation is valid, every request except Activation controller actions and paths
    // containing "shutdown" is redirected to the activation page; the shutdown exemption lets the
    // Shutdown client stop an unactivated server.
    if (!request.path().contains("shutdown") && !actionMethod.getDeclaringClass().equals(Activation.class) && !ActivationStore.isValid() && !ActivationStore.isDisabledForTest()) {
      return new Action.Simple() {
        @Override
        public F.Promise<Result> call(Http.Context ctx) throws Throwable {
          return F.Promise.pure(Results.redirect(routes.Activation.index()));
        }
      };
    }
    return super.onRequest(request, actionMethod);
  }


  @Override
  public F.Promise<Result> onHandlerNotFound(Http.RequestHeader request) {
  	String path = request.path();
  	// An unmatched path is tried as an access-group token after the application context is
  	// stripped; a match renders tokenNotFound with status 200, and anything else gets a 404 page.
  	AccessGroup group = AccessGroup.findByToken(removeContext(path));
  	if(group != null) {
  		return F.Promise.<Result>pure(Results.ok(tokenNotFound.render(request)));
  	} else {
  		return F.Promise.<Result>pure(Results.notFound(actionNotFound.render(request)));
  	}
  }
  
  /**
   * Looked up by name on each call rather than cached.
   */
  public static Logger getPerformanceLogger() {
    return LoggerFactory.getLogger("rebel.ls2.performance");
  }

  private void assertSingleInstance() {
    boolean ignoreDuplicate = Boolean.valueOf(System.getProperty(SYSTEM_PROPERTY_IGNORE_DUPLICATE_INSTANCE));
    if (ignoreDuplicate) {
      log.debug("Skipping duplicate instance check");
      return;
    }
    try {
      securitySocket = new ServerSocket(SECURITY_PORT, 0, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
    } catch (BindException e) {
      log.error("Another instance of the application is already running.");
      System.exit(1);
    } catch (IOException e) {
      log.error("Startup failed: {}", e.getMessage());
      System.exit(1);
    }
  }

  private void scheduleJobs() {
    // Fixed-delay jobs wait the full interval after each run finishes, so a slow run pushes later
    // runs back instead of piling them up.
    scheduler.scheduleWithFixedDelay(new VerboseRunnable(LicenseInvalidatorJob.getInstance()), 0, 30, TimeUnit.MINUTES);
    scheduler.scheduleWithFixedDelay(new VerboseRunnable(LeaseExpiratorJob.getInstance()), 0, 1, TimeUnit.MINUTES);
    scheduler.scheduleWithFixedDelay(new VerboseRunnable(RebelClientConfirmationExpiratorJob.getInstance()), 0, 1, TimeUnit.MINUTES);

    if (Configuration.isDisableChartsJobs()) {
      log.warn("WARNING!! You are running with the background jobs preparing data for statistics charts DISABLED! " +
              "Charts will not be able to show you the new usage data!");
    } else {
      // If the helpers yield the next full hour, then at 14:20 the delay is 40 minutes, and the
      // seats, redeploys and aggregator jobs start at 15:03, 15:05 and 15:10, then repeat hourly.
      Calendar chartJobTime = CalendarUtil.truncateToHours(CalendarUtil.getNowPlusTimeInterval(Calendar.HOUR_OF_DAY, 1));
      long chartJobDelay = chartJobTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis();
      long minutes3 = 3 * 60 * 1000, minutes5 = 5 * 60 * 1000, minutes10 = 10 * 60 * 1000;
      long initDelaySeats = chartJobDelay + minutes3;
      long initDelayRedeploys = chartJobDelay + minutes5;
      long initDelayAggregator = chartJobDelay + minutes10;
      int oneHour = 60 * 60 * 1000;

      Calendar ssjExecTime = Calendar.getInstance();
      ssjExecTime.add(Calendar.MILLISECOND, (int) initDelaySeats);
      log.info("ChartsJobs ( next fixed rate SeatsSamplerJob execution start = {}, delay millis = {})", CalendarUtil.toStringWithTime(ssjExecTime), initDelaySeats);

      Calendar rsjExecTime = Calendar.getInstance();
      rsjExecTime.add(Calendar.MILLISECOND, (int) initDelayRedeploys);
      log.info("ChartsJobs ( next fixed rate RedeploysSamplerJob execution start = {}, delay millis = {})", CalendarUtil.toStringWithTime(rsjExecTime), initDelayRedeploys);

      Calendar sajExecTime = Calendar.getInstance();
      sajExecTime.add(Calendar.MILLISECOND, (int) initDelayAggregator);
      log.info("ChartsJobs ( next fixed rate SampleAggregatorJob execution start = {}, delay millis = {})", CalendarUtil.toStringWithTime(sajExecTime), initDelayAggregator);

      VerboseRunnable runnableSeats = new VerboseRunnable(SeatsSamplerJob.getInstance());
      scheduler.scheduleAtFixedRate(runnableSeats, initDelaySeats, oneHour, TimeUnit.MILLISECONDS);

      VerboseRunnable runnableRedeploys = new VerboseRunnable(RedeploysSamplerJob.getInstance());
      scheduler.scheduleAtFixedRate(runnableRedeploys, initDelayRedeploys, oneHour, TimeUnit.MILLISECONDS);

      VerboseRunnable runnableAggregator = new VerboseRunnable(SampleAggregatorJob.getInstance());
      scheduler.scheduleAtFixedRate(runnableAggregator, initDelayAggregator, oneHour, TimeUnit.MILLISECONDS);

      // Extra one-shot runs shortly after startup cover the gap before the first hourly run. At
      // 14:20 all three fire, at 14:23, 14:25 and 14:30. At 14:55 the delay is 5 minutes, so only
      // the seats one-shot fires, because 5 > 5 is false for redeploys.
      if (chartJobDelay > minutes3) {
        Calendar execTime = Calendar.getInstance();
        execTime.add(Calendar.MILLISECOND, (int) minutes3);
        log.info("ChartsJobs ( next SeatsSamplerJob execution start = {}, delay millis = {})", CalendarUtil.toStringWithTime(execTime), minutes3);
        scheduler.schedule(runnableSeats, minutes3, TimeUnit.MILLISECONDS);
      }
      if (chartJobDelay > minutes5) {
        Calendar execTime = Calendar.getInstance();
        execTime.add(Calendar.MILLISECOND, (int) minutes5);
        log.info("ChartsJobs ( next RedeploysSamplerJob execution start = {}, delay millis = {})", CalendarUtil.toStringWithTime(execTime), minutes5);
        scheduler.schedule(runnableRedeploys, minutes5, TimeUnit.MILLISECONDS);
      }
      if (chartJobDelay > minutes10) {
        Calendar execTime = Calendar.getInstance();
        execTime.add(Calendar.MILLISECOND, (int) minutes10);
        log.info("ChartsJobs ( next SampleAggregatorJob execution start = {}, delay millis = {})", CalendarUtil.toStringWithTime(execTime), minutes10);
        scheduler.schedule(runnableAggregator, minutes10, TimeUnit.MILLISECONDS);
      }
    }

    // The purger first runs after 5 minutes, then every 15 minutes. The cleanup job runs 1 minute
    // after start, then every 4320 minutes, which is three days.
    scheduler.scheduleWithFixedDelay(new VerboseRunnable(DataPurgerJob.getInstance()), 5, 15, TimeUnit.MINUTES);
    scheduler.scheduleAtFixedRate(new VerboseRunnable(DatabaseCleanupJob.getInstance()), 1, 4320, TimeUnit.MINUTES);
    // Unlike the other jobs, this one gets a new instance rather than a shared getInstance one; it
    // runs immediately, then daily.
    scheduler.scheduleAtFixedRate(new VerboseRunnable(new LatestVersionCheckerJob()), 0, 1440, TimeUnit.MINUTES);
    // Failover jobs are scheduled only when failover is enabled at startup: the primary-status
    // check runs every 60 seconds after 30, the data import hourly after 5 minutes, and the
    // monitor every 15 seconds after 90.
    if (FailoverManager.isFailoverEnabled()) {
      scheduler.scheduleWithFixedDelay(new VerboseRunnable(FailoverCheckPrimaryStatusJob.getInstance()), 30, 60, TimeUnit.SECONDS);
      scheduler.scheduleAtFixedRate(new VerboseRunnable(FailoverImportPrimaryDataJob.getInstance()), 5, 60, TimeUnit.MINUTES);
      scheduler.scheduleWithFixedDelay(new VerboseRunnable(FailoverStatusMonitorJob.getInstance()), 90, 15, TimeUnit.SECONDS);
    }

    // The status log is written every 5 minutes in dev mode and hourly otherwise, first after 85
    // seconds.
    final int executionIntervalInSeconds;
    if (Play.application().isDev()) {
      executionIntervalInSeconds = 300;
    } else {
      executionIntervalInSeconds = 3600;
    }
    scheduler.scheduleAtFixedRate(new VerboseRunnable(ServerStatusLoggerJob.getInstance()), 85, executionIntervalInSeconds, TimeUnit.SECONDS);

    // One expiring license notifier job per product
    for (Product product : Product.values()) {
      // Each product gets its own job instance, run every 4 hours starting 1 minute after start.
      scheduler.scheduleAtFixedRate(new VerboseRunnable(new ExpiringLicenseMailerJob(product)), 1, 240, TimeUnit.MINUTES);
    }


    if (Configuration.isUsageReportingAllowed()) {
      // Identify is scheduled ahead of the statistics job so it is sent first
      scheduler.scheduleAtFixedRate(new VerboseRunnable(IdentifyEventMessengerJob.getInstance()), 1, 1440, TimeUnit.MINUTES);
      // The statistics job starts 30 minutes after start, 29 minutes after identify, and then
      // repeats daily.
      scheduler.scheduleAtFixedRate(new VerboseRunnable(StatisticsEventMessengerJob.getInstance()), 30, 1440, TimeUnit.MINUTES);
    }
    // Unlike the Boolean.valueOf checks elsewhere, this compares case-sensitively, so only the
    // exact string "true" enables the job.
    if ("true".equals(System.getProperty(SYSTEM_PROPERTY_CLEAN_INACTIVE_USERS))) {
    	scheduler.scheduleAtFixedRate(new VerboseRunnable(SeatReservationDeactivatorJob.getInstance()), 0, 1440, TimeUnit.MINUTES);
    }
    
    scheduler.scheduleAtFixedRate(new VerboseRunnable(MigrateTo211Job.getInstance()), 10, 60, TimeUnit.SECONDS);

    // The completion flag is read only here, so once scheduled the job keeps running every minute
    // until restart, even after the migrations finish.
    if (!Configuration.isVersion3MigrationsComplete()) {
      scheduler.scheduleAtFixedRate(new VerboseRunnable(MigrateTo3Job.getInstance()), 20, 60, TimeUnit.SECONDS);
    }
  }

  /**
   * In production the message is sent about 100 ms later on the scheduler thread, off the caller's
   * thread; in other modes it goes to MockMessenger synchronously. Nothing is sent when usage
   * reporting is not allowed.
   */
  public static void sendIdentifyMessage() {
    if (!Configuration.isUsageReportingAllowed()) {
      // we are not sending anything if we should not
      return;
    }

    if (Play.application().isProd()) {
      scheduler.schedule(new VerboseRunnable(IdentifyEventMessengerJob.getInstance()), 100, TimeUnit.MILLISECONDS);
    } else {
      MockMessenger.getInstance().sendIdentifyMessage();
    }
  }

  /**
   * Follows the same rules as sendIdentifyMessage, but each call queues its own EventMessengerJob
   * carrying the given message.
   */
  public static void sendTrackingMessage(ReportMessage message) {
    if (!Configuration.isUsageReportingAllowed()) {
      // we are not sending anything if we should not
      return;
    }

    if (Play.application().isProd()) {
      scheduler.schedule(new VerboseRunnable(new EventMessengerJob(message)), 100, TimeUnit.MILLISECONDS);
    } else {
      MockMessenger.getInstance().sendEventMessage(message);
    }
  }

	private static String getApplicationModeString() {
    if (Play.application().isProd()) return "production";
    if (Play.application().isTest()) return "test";
    return "development";
	}

	/**
	 * Removes the context followed by a slash from the start of the path. With the property "/ls",
	 * "/ls/abc" becomes "abc"; with the property unset the prefix is "/", so "/abc" becomes "abc".
	 * A path without the prefix, such as "/ls" alone, is returned unchanged, and null stays null.
	 */
	static String removeContext(final String input) {
		if (input == null) {
			return null;
		}
		final String context = System.getProperty(SYSTEM_PROPERTY_APPLICATION_CONTEXT, "") + "/";
		if (input.startsWith(context)) {
			return input.subSequence(context.length(), input.length()).toString();
		}
		return input;
	}

  /**
   * Allow scheduling background jobs from other classes.
   *
   * @param runnable     runnable task
   * @param afterDelay   after how long time the task should execute
   * @param timeUnit     time unit that afterDelay is in
   */
  public static void scheduleOnce(Runnable runnable, long afterDelay, TimeUnit timeUnit) {
    // The task shares the single job thread, so a long-running task delays every scheduled job
    // behind it.
    scheduler.schedule(runnable, afterDelay, timeUnit);
  }
}
