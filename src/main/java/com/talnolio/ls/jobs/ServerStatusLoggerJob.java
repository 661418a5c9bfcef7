/*
 * Collects a snapshot of license server state and writes it to the log as one framed block each
 * time run() is called. The snapshot covers counts of groups, users, clients, leases, statistics
 * rows and samples, per-product managed, floating and offline seat figures, database file size,
 * JVM memory and Java version. If debug logging is enabled, run() also logs a table of active
 * leases. If trace logging is enabled, it also dumps seven database tables as fixed-width text
 * tables built from the column-width helpers below. One instance is created lazily and shared
 * through getInstance(), and each run logs its own elapsed time.
 */
package com.talnolio.ls.jobs;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.Constants;
import com.talnolio.ls.commons.Version;
import com.talnolio.ls.dto.SeatsSampleDto;
import com.talnolio.ls.util.CalendarUtil;
import com.talnolio.ls.util.StopWatchUtil;

import java.io.File;
import java.text.NumberFormat;
import java.util.List;

import models.AccessToken;
import models.Lease;
import models.License;
import models.LicenseServerUser;
import models.Product;
import models.RebelClient;
import models.RedeploysSample;
import models.SeatReservation;
import models.SeatsSample;
import models.Statistics;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class ServerStatusLoggerJob implements Runnable, Constants
{
	private static final Logger log = LoggerFactory.getLogger(ServerStatusLoggerJob.class);

	/**
	 * Formats with the default locale's grouping, e.g. 1234567 becomes "1,234,567" under an
	 * English locale; only some counts below go through it.
	 */
	private static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

	/**
	 * Created on the first getInstance() call and returned on every later call.
	 */
	private static ServerStatusLoggerJob instance;

	/**
	 * Captured once in the constructor; its memory figures are re-read on every run, so they
	 * reflect the moment of each run.
	 */
	private Runtime runtime;

	private ServerStatusLoggerJob()
	{
		this.runtime = Runtime.getRuntime();
	}

	/**
	 * Check-then-create with no locking; after the first call it always hands back the same
	 * object.
	 */
	public static ServerStatusLoggerJob getInstance()
	{
		if (instance == null)
			instance = new ServerStatusLoggerJob();

		return instance;
	}

	@Override
	public void run()
	{
		log.info("Running ServerStatusLoggerJob");
		// Started before any query so the logged duration includes every database count and the
		// optional debug and trace dumps.
		StopWatch stopwatch = StopWatchUtil.createAndStartStopWatch();
		// The same DTO supplies both the sample time and the seat sum printed further down, so the
		// two lines always describe the same hour-row.
		SeatsSampleDto seatsSampleDto = SeatsSample.getSumOfNewestHourSample();
		int seatsInUseInLastSeatsSample = seatsSampleDto.getSeatsSum();
		// Memory is read before the many queries below run.
		long totalMemory = runtime.totalMemory();
		long maxMemory = runtime.maxMemory();
		long freeMemory = runtime.freeMemory();

		// These four row counts are read up front so they can be passed through numberFormat; the
		// other counts in the block are appended unformatted.
		int leasesCount = Lease.getTotalCount();
		int statisticsRowsCount = Statistics.getTotalCount();
		int seatsSamplesCount = SeatsSample.getTotalCount();
		int redeploysSamplesCount = RedeploysSample.getTotalCount();

		// Every line after the header starts with "==  " followed by "label : value". The version
		// appears twice, once in the header and once as its own line. XRebel gets managed and
		// offline figures only, while JRebel also gets floating ones. Occupied floating seats come
		// from active floating leases rather than seat reservations.
		StringBuilder sb = new StringBuilder()
				.append("\n=======================================================================")
				.append(" \n==  Outputting info on License Server ")
				.append(Version.getVersion())
				.append(" current status \n")
				.append("==  \n")
				.append("==  ")
				.append("License Server version : ").append(Version.getVersion()).append("\n")
				.append("==  ")
				.append("number of groups : ").append(AccessToken.getActiveAccessTokensCount()).append("\n")
				.append("==  ")
				.append("number of managed groups : ").append(AccessToken.getActiveAccessTokensCount(LicenseType.LS_MANAGED)).append("\n")
				.append("==  ")
				.append("number of floating groups : ").append(AccessToken.getActiveAccessTokensCount(LicenseType.LS_FLOATING)).append("\n")
				.append("==  ")
				.append("number of registered users : ").append(LicenseServerUser.getTotalCount()).append("\n")
				.append("==  ")
				.append("number of distinct JRebel clients seen : ").append(RebelClient.getUniqueRebelsCount()).append("\n")
				.append("==  ")
				.append("number of leases : ").append(numberFormat.format(leasesCount)).append("\n")
				.append("==  ")
				.append("number of statisticsRows : ").append(numberFormat.format(statisticsRowsCount)).append("\n")
				.append("==  ")
				.append("number of seatsSamples : ").append(numberFormat.format(seatsSamplesCount)).append("\n")
				.append("==  ")
				.append("number of redeploySamples : ").append(numberFormat.format(redeploysSamplesCount)).append("\n")
				.append("==  ")
				.append("newest seats-sample hour-rows time : ").append(CalendarUtil.toStringWithTime(seatsSampleDto.getSampleTime())).append("\n")
				.append("==  ")
				.append("newest seats-sample hour-rows seats sum : ").append(seatsInUseInLastSeatsSample).append("\n")
				.append("==  ")
				.append("XRebel overall managed seats : ").append(License.getTotalSeatsCount(LicenseType.LS_MANAGED, Product.XRebel)).append("\n")
				.append("==  ")
				.append("XRebel active managed leases : ").append(Lease.getActiveManagedLeasesCount(Product.XRebel)).append("\n")
				.append("==  ")
				.append("XRebel occupied managed seats : ").append(SeatReservation.getReservedSeatCount(Product.XRebel)).append("\n")
				.append("==  ")
				.append("XRebel free managed seats : ").append(License.getFreeSeatsCount(LicenseType.LS_MANAGED, Product.XRebel)).append("\n")
				.append("==  ")
				.append("XRebel active offline leases : ").append(Lease.getActiveOfflineLeasesCount(Product.XRebel)).append("\n")
				.append("==  ")
				.append("JRebel overall managed seats : ").append(License.getTotalSeatsCount(LicenseType.LS_MANAGED, Product.JRebel)).append("\n")
				.append("==  ")
				.append("JRebel active managed leases : ").append(Lease.getActiveManagedLeasesCount(Product.JRebel)).append("\n")
				.append("==  ")
				.append("JRebel occupied managed seats : ").append(SeatReservation.getReservedSeatCount(Product.JRebel)).append("\n")
				.append("==  ")
				.append("JRebel free managed seats : ").append(License.getFreeSeatsCount(LicenseType.LS_MANAGED, Product.JRebel)).append("\n")
				.append("==  ")
				.append("JRebel overall floating seats : ").append(License.getTotalSeatsCount(LicenseType.LS_FLOATING, Product.JRebel)).append("\n")
				.append("==  ")
				.append("JRebel occupied (active) floating seats : ").append(Lease.getActiveFloatingLeasesCount()).append("\n")
				.append("==  ")
				.append("JRebel free floating seats : ").append(License.getFreeSeatsCount(LicenseType.LS_FLOATING, Product.JRebel)).append("\n")
				.append("==  ")
				.append("JRebel active offline leases : ").append(Lease.getActiveOfflineLeasesCount(Product.JRebel)).append("\n")
				.append("==  ")
				.append("LS database size : ").append(getDatabaseSizeString()).append("\n")
				.append("==  ")
				.append("Java memory - total: ").append(numberFormat.format(totalMemory)).append(" bytes")
				.append(" - free: ").append(numberFormat.format(freeMemory)).append(" bytes")
				.append(" - max: ").append(numberFormat.format(maxMemory)).append(" bytes\n")
				.append("==  ")
				.append("Java version : ").append(System.getProperty("java.version")).append(" ").append(System.getProperty("java.vendor")).append("\n")
				.append("=======================================================================")
				.append(" \n");
		// Emitted as a single info message so the block is not interleaved with other log lines.
		log.info(sb.toString());

		// The gate checks debug, but the table itself is written at info level.
		if (log.isDebugEnabled()) {
			logSeatsInfo();
		}
		// Reads every row of seven tables, so this only runs when trace is on.
		if (log.isTraceEnabled()) {
			logDBInfo();
		}

		log.info("ServerStatusLoggerJob completed in {} ms", StopWatchUtil.stopAndGetTime(stopwatch));
	}

	/**
	 * Builds one pipe-delimited row per active lease and logs it as a single message. It stops
	 * early with a short notice when no lease is active.
	 */
	private static void logSeatsInfo()
	{	
		List<Lease> activeLeases = Lease.findAllActive();
		if (activeLeases.size() == 0) {
			log.info("There are currently 0 active leases.. nothing to show");
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("Leases currently active: \n");
		
		// Each %-Ns left-aligns and pads to N characters. Longer values are not cut, so they push
		// that row's later columns out of line.
		String formatString = "| %-10s| %-18s| %-22s| %-25s| %-10s| %-21s|\n";
		sb.append("-----------------------------------------------------------------------------------------------------------------------\n");
		sb.append( String.format(formatString, "lease.id", "ip", "username", "token.name", "offline", "expiresAt") );
		sb.append("-----------------------------------------------------------------------------------------------------------------------\n");
		
		for (Lease lease: activeLeases) {
			
			// Only offline leases carry an expiry in the table; online leases leave the column
			// blank.
			String expiresAtStr = "";
			if (lease.getOffline()) 
				expiresAtStr = CalendarUtil.toStringWithTime(lease.getValidUntil());
			
			// Expects every active lease to have a rebel client and a token whose group is set,
			// since these are dereferenced without checks.
			sb.append( String.format(formatString, 
					 lease.getId(),
					 lease.getRebel().getIp(),
					 lease.getRebel().getUsername(),
					 lease.getToken().getGroup().getName(),
					 lease.getOffline(),
					 expiresAtStr
					) 
				    );
		}
		sb.append("-----------------------------------------------------------------------------------------------------------------------\n");
		log.info("\n"+sb.toString());
	}

	/**
	 * Each call pairs a table's column names with display widths. The two arrays must have equal
	 * length. Every name must be a column readable from that table's rows. The widths plus padding
	 * must fit within the dash string in getLongLine.
	 */
	private static void logDBInfo()
	{	
		log_table("LICENSE_SERVER_USER", new String[]	{"id", "email", "createdAt", "role_id", "last_Notified_At" }, 
														new int[] 		{ 4,	18,		32,			10,			32});

		log_table("REBEL_USER",          new String[] 	{"id", "email", "is_Active", "renamed_to", "created_At", "deleted_At"}  , 
														new int[] 		{ 4,	33,		9,			33,				25,				32});

		log_table("REBEL_CLIENT",        new String[] 	{"id", "username", "rebel_User_id", "ip", "version", "INSTALLATION_GUID", "state", "LAST_ACTIVE_AT"},	
														new int[] 		{ 3,	10,				15,				15,		15,			45,					8,			25});

		log_table("SEAT_RESERVATION",    new String[] 	{"id", "rebel_User_id", "rebel_Client_id", "access_token_id", "is_active", "reserved_at", "updated_at" }, 
														new int[] 		{ 4,	15,				15,					15,				10,				32,			32});

		log_table("ACCESS_GROUP",        new String[] 	{"id", "name", "auth_Token", "is_active", "is_deleted", "license_Type"}, 
														new int[] 		{ 3,	20,		50,				10,			10,				12});

		log_table("ACCESS_TOKEN",        new String[] 	{"id", "group_id", "product", "is_active", "max_users", "created_at"}, 
														new int[] 		{ 3,	9,			8,			10,			10,			25});

		log_table("ACCESS_TOKEN_REBEL_CLIENT", new String[] {"id", "ACCESS_TOKEN_ID", "REBEL_CLIENT_ID"}, 
														new int[]		{ 3,			16, 				16});
	}

	/**
	 * Prints the header between two rules, then one row per table record, taking only the named
	 * columns and converting each with SqlRow.getString.
	 */
	private static void log_table(String tableName, String[] columnNames, int[] columnWidths)
	{
		// With a different number of values and placeholders, header and rows would not line up.
		// Too few values make String.format throw, so the table is skipped instead.
		if (columnNames.length != columnWidths.length)
		{
			log.warn("Header count is not equal to table column count");
			return;
		}

		StringBuilder sb = new StringBuilder();
		sb.append(tableName + "\n");
		
		String formatString = getFormatString(columnWidths);
		String longline = getLongLine(columnWidths);
		
		sb.append(longline);
		// The cast passes the array as the varargs themselves rather than as one argument.
		sb.append(String.format(formatString, (Object[])columnNames));
		sb.append(longline);
		
		// Loads the whole table into memory and into one log message.
		List<SqlRow> list = Ebean.createSqlQuery("Select * from " + tableName).findList();
		for (SqlRow sqlRow : list)
		{
			String[] values = new String[columnNames.length];
			for (int i = 0; i < values.length; i++)
				values[i] = sqlRow.getString(columnNames[i]);

			sb.append(String.format(formatString, (Object[])values));
		}
		sb.append(longline); 
		log.info("\n"+sb.toString());
	}

	//	"| %-4s| %-12s| %-12s| %-10s| %-10s| %-9s| %-9s| %-9s| %-9s| %-9s|\n"
	private static String getFormatString(int[] widths)
	{
		// For widths {4, 18} this builds "| %-4s| %-18s|\n", one padded placeholder per column.
		StringBuilder sb = new StringBuilder();
		for (int i: widths)
			sb.append("| %-").append(i).append("s");
		sb.append("|\n");
		return sb.toString();
	}

	//	"-----------------------------------------------------------------------------------------------------------------------\n"
	private static String getLongLine(int[] widths)
	{
		// For widths {4, 18}: 4 + 18 = 22, then 1 + 22 + 2*2 = 27. This matches the row "| " + 4 +
		// "| " + 18 + "|" = 27 characters.
		int columnWidthSum = 0;
		for (int i: widths)
			columnWidthSum = columnWidthSum + i;
		columnWidthSum = 1 + columnWidthSum + widths.length*2;	// 1 + widths + ends spaces 

		// Caps the widest table. If the computed width exceeds this string's length, substring
		// throws StringIndexOutOfBoundsException.
		String tmp = "-----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------";
		return tmp.substring(0, columnWidthSum) + "\n";
	}

	private static String getDatabaseSizeString()
	{
		Long size = getDatabaseSize();
		// A missing file shows as "?" rather than a size.
		if (size == null)
		{
			return "?";
		}
		return numberFormat.format(size) + " bytes";
	}

	private static Long getDatabaseSize()
	{
		// Size is the length of the file at the configured database path. It returns null when
		// nothing exists at that path.
		File databaseFile = new File(Configuration.getDatabaseFilePath());
		if (databaseFile.exists())
		{
			return databaseFile.length();
		}
		return null;
	}

}
