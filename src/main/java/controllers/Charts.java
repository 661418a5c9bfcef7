/*
 * Serves the VIEW_REPORTS charts in three forms, all built from the seats_sample and
 * redeploys_sample tables: HTML pages for a product, JSON series for one access token, and CSV
 * downloads for several tokens. The request endpoints read interval, from and to from the query
 * string, cut both dates down to the interval field, and pass them to the two shared series
 * builders, which Dashboard also calls directly. The interval is an int Calendar field constant
 * used both for date arithmetic and as the value matched against the stored interval column. The
 * class also has endpoints that run each background job once on the request thread.
 */
package controllers;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlRow;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.Lists;
import com.talnolio.ls.jobs.DataPurgerJob;
import com.talnolio.ls.jobs.LicenseInvalidatorJob;
import com.talnolio.ls.jobs.RedeploysSamplerJob;
import com.talnolio.ls.jobs.SampleAggregatorJob;
import com.talnolio.ls.jobs.SeatsSamplerJob;
import com.talnolio.ls.jobs.ServerStatusLoggerJob;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.util.ChartConfigurationProps;
import com.talnolio.ls.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import models.AccessToken;
import models.License;
import models.Permission;
import models.Product;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Result;

@Restrict(Permission.VIEW_REPORTS)
public class Charts extends PrettyController {

  private static final Logger log = LoggerFactory.getLogger(Charts.class);

  /**
   * Builds the page settings for the named or default product and preloads the series of that
   * product's total token, using the interval and range the settings chose.
   */
  public static Result timeSaved(String productName) {
    ChartConfigurationProps props = buildChartProps(productName);

    ObjectNode chartData =
        getTimeSavedSeries(props.totalToken.getId(), props.interval, props.from, props.to);

    return ok(views.html.charts.timeSaved.render(props, chartData));
  }

  public static Result usageHistory(String productName) {
    ChartConfigurationProps props = buildChartProps(productName);

    ObjectNode chartData =
        getSeatsInUseSeries(props.totalToken.getId(), props.interval, props.from, props.to);

    return ok(views.html.charts.usageHistory.render(props, chartData));
  }

  /**
   * Resolves the product first, so a null name reaches the view as the default product together
   * with that product's chart token list.
   */
  private static ChartConfigurationProps buildChartProps(String productName) {
    Product product = getProduct(productName);

    return new ChartConfigurationProps(
      product, AccessToken.getAccessTokenListForCharts(product));
  }

  /**
   * Copies the keys into a fresh list before sorting, so callers get their own list in the
   * products' natural order.
   */
  public static List<Product> getAvailableProducts() {
    List<Product> list = new ArrayList<>(License.getProductsWithUploadedLicenses().keySet());
    Collections.sort(list);
    return list;
  }

  /**
   * Only a null name falls back to the default; any other value must match a Product constant
   * exactly.
   */
  private static Product getProduct(String productName) {
    if (productName == null) {
      return getDefaultProduct();
    }

    return Product.valueOf(productName);
  }

  /**
   * Picks the first product in sorted order among those with uploaded licenses, and JRebel when
   * there are none.
   */
  private static Product getDefaultProduct() {
    List<Product> list = getAvailableProducts();
    if (list.size() > 0) {
      return list.get(0);
    }

    return Product.JRebel;
  }

  /**
   * The id parameter is required: Long.valueOf throws NumberFormatException when it is missing or
   * not a number.
   */
  public static Result getTimeSavedSeries() {
    Long id = Long.valueOf(request().getQueryString("id"));
    int interval = getInterval();
    // The interval doubles as a Calendar field. With the default Calendar.DAY_OF_MONTH, from and
    // to are cut to midnight of their day.
    Date from = DateUtils.truncate(getFromDate(), interval);
    // With from=D and to=E, getFromDate gives D 00:00:00 and getToDate gives E 23:59:59, and
    // truncation turns the latter into E 00:00:00, so the query's upper bound is the start of day
    // E.
    Date to = DateUtils.truncate(getToDate(), interval);

    log.debug("getTimeSavedSeries - id {} / interval {} / from {} / to {} ", id, interval, from, to);
    return ok(getTimeSavedSeries(id, interval, from, to));
  }

  /**
   * Same parameter handling as getTimeSavedSeries, but the points come from seats_sample.
   */
  public static Result getSeatsInUseSeries() {
    Long id = Long.valueOf(request().getQueryString("id"));
    int interval = getInterval();
    Date from = DateUtils.truncate(getFromDate(), interval);
    Date to = DateUtils.truncate(getToDate(), interval);

    log.debug("getSeatsInUseSeries - id {} / interval {} / from {} / to {}", id, interval, from, to);
    return ok(getSeatsInUseSeries(id, interval, from, to));
  }

  /**
   * Reads a comma-separated ids list and writes one CSV row per sample, oldest first; when samples
   * share a time, the order of tokens follows is_total_token ascending.
   */
  public static Result getSeatsInUseSeriesCSV() {
    List<Long> ids = parseNumbers(request().getQueryString("ids"));
    int interval = getInterval();
    Date from = DateUtils.truncate(getFromDate(), interval);
    Date to = DateUtils.truncate(getToDate(), interval);

    log.debug("getSeatsInUseSeriesCSV - interval {} / from {} / to {}", interval, from, to);

    List<SqlRow> rows = Lists.newArrayList();

    // With no ids the query is skipped and the download holds only the header row.
    if (!ids.isEmpty()) {
      rows.addAll(Ebean.createSqlQuery(
          "SELECT t.id AS token_id, g.name, s.created_at, s.value " +
          " FROM seats_sample s " +
          " LEFT JOIN access_token t ON t.id = s.token_id " +
          "  LEFT JOIN access_group g ON g.id = t.group_id " +
          "  WHERE s.interval = :interval " +
          "   AND s.token_id IN (:tokens) " +
          "   AND s.created_at >= :minDate " +
          "   AND s.created_at <= :maxDate " +
          "  ORDER BY s.created_at ASC, g.is_total_token asc")
          .setParameter("interval", interval)
          .setParameter("tokens", ids)
          .setParameter("minDate", from)
          .setParameter("maxDate", to)
          .findList());
    }

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    StringBuilder csv = new StringBuilder();
    // Left-aligns each column to widths 16, 20, 20 and 10 and separates columns with a comma and a
    // space.
    String rowFormat = "%-16s, %-20s, %-20s, %-10s\n";
    // The total token is looked up from the first id only, and any row for it is labelled as the
    // total instead of by group name. It stays null only when ids is empty, and then rows is empty
    // too, so the loop never reads it.
    AccessToken totalToken = ids.isEmpty() ? null : AccessToken.findTotalToken(ids.get(0));
    csv.append(String.format(rowFormat, "Token ID", "Token Name", "Time", "Seats in Use"));
    for (SqlRow row : rows) {
      Long tokenId = row.getLong("token_id");
      String tokenIdString = String.valueOf(tokenId);
      String tokenNameString;
      if (Objects.equals(totalToken.getId(), tokenId)) {
        tokenNameString = "[total sum]";
      } else {
        tokenNameString = row.getString("name");
      }
      // created_at is read as epoch milliseconds and printed as local time in the column layout of
      // rowFormat.
      csv.append(String.format(rowFormat, tokenIdString, tokenNameString, format.format(row.getLong("created_at")),
          row.getLong("value")));
    }
    // Sets the attachment header, so browsers save the response as seats-in-use.csv instead of
    // showing it.
    response().setHeader(
          "Content-Disposition", "attachment; filename=seats-in-use.csv");
    return ok(csv.toString()).as("text/csv");
  }

  /**
   * StringUtils.split drops empty pieces, so "1,,2" gives [1, 2], but it keeps spaces, so "1, 2"
   * throws NumberFormatException on " 2".
   */
  private static List<Long> parseNumbers(String txt) {
    List<Long> ids = new ArrayList<>();
      for (String id : StringUtils.split(txt, ",")) {
        ids.add(Long.valueOf(id));
      }
    return ids;
  }

  /**
   * Same flow as the seats CSV, but reads redeploys_sample, and the token id column comes back
   * under the name id.
   */
  public static Result getTimeSavedSeriesCSV() {
    List<Long> ids = parseNumbers(request().getQueryString("ids"));
    int interval = getInterval();
    Date from = DateUtils.truncate(getFromDate(), interval);
    Date to = DateUtils.truncate(getToDate(), interval);

    log.debug("getTimeSavedSeriesCSV - interval {} / from {} / to {}", interval, from, to);

    List<SqlRow> rows = Lists.newArrayList();

    if (!ids.isEmpty()) {
      // Rows are ordered by time only, so the order of tokens that share a time is left to the
      // database.
      rows.addAll(Ebean.createSqlQuery(
          "SELECT t.id, g.name, s.created_at, s.value AS value " +
          " FROM redeploys_sample s " +
          " LEFT JOIN access_token t ON t.id = token_id " +
          "  LEFT JOIN access_group g ON g.id = t.group_id " +
          "  WHERE s.interval = :interval " +
          "   AND s.token_id IN (:tokens) " +
          "   AND s.created_at >= :minDate " +
          "   AND s.created_at <= :maxDate " +
          "  ORDER BY s.created_at ASC")
          .setParameter("interval", interval)
          .setParameter("tokens", ids)
          .setParameter("minDate", from)
          .setParameter("maxDate", to)
          .findList());
    }

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    StringBuilder csv = new StringBuilder();
    String rowFormat = "%-16s, %-20s, %-20s, %-10s\n";
    csv.append(String.format(rowFormat, "Token ID", "Token Name", "Time", "Time Saved (s)"));

    AccessToken totalToken = ids.isEmpty() ? null : AccessToken.findTotalToken(ids.get(0));
    for (SqlRow row : rows) {
      Long tokenId = row.getLong("id");
      String tokenIdString = String.valueOf(tokenId);
      String tokenName;
      if (Objects.equals(totalToken.getId(), tokenId)) {
        tokenName = "[total sum]";
      } else {
        tokenName = row.getString("name");
      }
      // Integer division turns stored values into whole seconds for the header's unit, so 2500
      // becomes "2".
      long value = row.getLong("value");
      String valueStr = String.valueOf(value/1000);
      csv.append(String.format(rowFormat, tokenIdString, tokenName, format.format(row.getLong("created_at")),
          valueStr));
    }
    response().setHeader(
          "Content-Disposition", "attachment; filename=time-saved.csv");
    return ok(csv.toString()).as("text/csv");
  }

  /**
   * Returns {label, color, data}, where data holds [created_at, value] pairs in ascending time
   * order. A null to means now and a null interval means days. Unlike the request endpoints,
   * nothing here is truncated: with only the token given, the range runs from exactly 14 days
   * before now to now.
   */
  public static ObjectNode getSeatsInUseSeries(Long accessTokenId, Integer interval, Date from, Date to) {
    if (to == null) {
      to = new Date();
    }

    if (interval == null) {
      interval = Calendar.DAY_OF_MONTH;
    }

    // The default range is 14 units of the interval field back from to. With a day interval that
    // is 14 days.
    if (from == null) {
      from = DateUtils.add(to, interval, -14);
    }

    ObjectMapper mapper = new ObjectMapper();
    ObjectNode series = mapper.createObjectNode();

    // Both label and color carry the token id.
    series.put("label", accessTokenId);
    series.put("color", accessTokenId);

    List<SqlRow> rows = Ebean.createSqlQuery(
        "SELECT created_at, value " +
        " FROM seats_sample " +
        "  WHERE interval = :interval " +
        "   AND token_id = :token " +
        "   AND created_at >= :minDate " +
        "   AND created_at <= :maxDate " +
        "  ORDER BY created_at ASC")
        .setParameter("interval", interval)
        .setParameter("token", accessTokenId)
        .setParameter("minDate", from)
        .setParameter("maxDate", to)
        .findList();

    ArrayNode points = series.putArray("data");
    for (SqlRow row : rows) {
      ArrayNode point = points.addArray();
      point.add(row.getLong("created_at"));
      point.add(row.getLong("value"));
    }

    return series;
  }

  /**
   * Mirrors getSeatsInUseSeries over redeploys_sample, with the same defaults and output shape;
   * values stay unscaled, unlike the seconds in the CSV.
   */
  public static ObjectNode getTimeSavedSeries(Long accessTokenId, Integer interval, Date from, Date to) {
    if (to == null) {
      to = new Date();
    }

    if (interval == null) {
      interval = Calendar.DAY_OF_MONTH;
    }

    if (from == null) {
      from = DateUtils.add(to, interval, -14);
    }

    ObjectMapper mapper = new ObjectMapper();
    ObjectNode series = mapper.createObjectNode();

    series.put("label", accessTokenId);
    series.put("color", accessTokenId);

    List<SqlRow> rows = Ebean.createSqlQuery(
        "SELECT created_at, value " +
        " FROM redeploys_sample " +
        "  WHERE interval = :interval " +
        "   AND token_id = :token " +
        "   AND created_at >= :minDate " +
        "   AND created_at <= :maxDate " +
        "  ORDER BY created_at ASC")
        .setParameter("interval", interval)
        .setParameter("token", accessTokenId)
        .setParameter("minDate", from)
        .setParameter("maxDate", to)
        .findList();

    ArrayNode points = series.putArray("data");
    for (SqlRow row : rows) {
      ArrayNode point = points.addArray();
      point.add(row.getLong("created_at"));
      point.add(row.getLong("value"));
    }

    return series;
  }

  /**
   * Each exec endpoint calls the job's run directly on the request thread, so the empty 200 comes
   * only after the job returns, and an exception from the job ends the request instead.
   */
  public static Result execSeatsSampler() {
    SeatsSamplerJob.getInstance().run();
    return ok();
  }

  public static Result execRedeploysSampler() {
    RedeploysSamplerJob.getInstance().run();
    return ok();
  }

  public static Result execSampleAggregator() {
    SampleAggregatorJob.getInstance().run();
    return ok();
  }

  public static Result execLicenseInvalidator() {
    LicenseInvalidatorJob.getInstance().run();
    return ok();
  }

  public static Result execDataPurger() {
    DataPurgerJob.getInstance().run();
    return ok();
  }

  public static Result execServerStatus() {
    ServerStatusLoggerJob.getInstance().run();
    return ok();
  }

  /**
   * A missing interval defaults to Calendar.DAY_OF_MONTH. A non-numeric value throws.
   */
  private static int getInterval() {
    String interval = request().getQueryString("interval");
    if (StringUtils.isEmpty(interval)) {
      return Calendar.DAY_OF_MONTH;
    } else {
      return Integer.valueOf(interval);
    }
  }

  private static Date getToDate() {
    String to = request().getQueryString("to");
    if (StringUtils.isEmpty(to)) {
      return new Date();
    } else {
      // The end-of-day suffix makes the given day inclusive before the callers truncate it.
      return DateUtil.fromString(to + " 23:59:59");
    }
  }

  private static Date getFromDate() {
    String from = request().getQueryString("from");
    if (StringUtils.isEmpty(from)) {
      // Without a parameter, the start is 14 days before now, keeping the current time of day
      // until the caller truncates it.
      return DateUtils.add(new Date(), Calendar.DAY_OF_MONTH, -14);
    } else {
      // A given date starts at its first second.
      return DateUtil.fromString(from + " 00:00:00");
    }
  }
}
