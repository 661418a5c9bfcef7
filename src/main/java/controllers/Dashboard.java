/*
 * Renders the dashboard for a resolved subject and sends anyone else to the login page. It picks
 * chart areas from the products with uploaded licenses and builds each from the product's
 * total-token series via Charts over the last 14 whole days. It times the render and writes the
 * result to the performance log.
 */
package controllers;

import be.objectify.deadbolt.core.models.Subject;
import be.objectify.deadbolt.java.utils.PluginUtils;
import be.objectify.deadbolt.java.utils.RequestUtils;

import com.talnolio.ls.Global;
import com.talnolio.ls.util.ChartAreaInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import models.AccessGroup;
import models.AccessToken;
import models.Product;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Http;
import play.mvc.Result;
import play.twirl.api.Content;

import repositories.EventRepository;

public class Dashboard extends BaseController {
  private static final Logger log = LoggerFactory.getLogger(Dashboard.class);
  private static final Logger perfLog = Global.getPerformanceLogger();

  public static Result index() {
    StopWatch sw = new StopWatch();
    sw.start();

    // Any failure while resolving the subject leaves it null, which takes the same redirect as
    // having no subject.
    Subject subject = null;
    try {
       subject = RequestUtils.getSubject(PluginUtils.getDeadboltHandler(), Http.Context.current());
    } catch (Exception e) {
      /* Do nothing. We will redirect to the login page. */
    }

    if (subject == null) {
      return redirect(routes.Application.login());
    } else {
      // A day interval makes the range whole days: midnight today back 14 days. These values go
      // to the view only. The charts use DashboardChartConf.
      Integer interval = Calendar.DAY_OF_MONTH;
      Date to = DateUtils.truncate(new Date(), interval);
      Date from = DateUtils.addDays(to, -14);

      List<ChartAreaInfo> charts = new ArrayList<>();

      List<Product> products = Charts.getAvailableProducts();
      // Only a single-product list takes one of the first two branches; an empty list or one with
      // both products falls to the last branch and shows seat charts for both.
      if (products.size() == 1 && products.get(0) == Product.JRebel) {
        /* JRebel only */
        charts.add(buildTimeSaved(Product.JRebel));
        charts.add(buildSeatsInUse(Product.JRebel));
      } else if (products.size() == 1 && products.get(0) == Product.XRebel) {
        /* XRebel only */
        charts.add(buildSeatsInUse(Product.XRebel));
      } else {
        /* JRebel & XRebel */
        charts.add(buildSeatsInUse(Product.JRebel));
        charts.add(buildSeatsInUse(Product.XRebel));
      }

      Content result = views.html.dashboard.index.render(
          AccessGroup.allActive(), EventRepository.latest(10), charts, from, to, interval);

      // The timing covers subject lookup, chart queries and template rendering; redirects are not
      // logged.
      sw.stop();
      perfLog.debug("Rendering dashboard completed in {} ms.", sw.getTime());

      return ok(result);
    }
  }

  /**
   * The key and title come from the product name and the link points to the full usage page; each
   * call makes its own DashboardChartConf, so each chart takes "now" separately.
   */
  private static ChartAreaInfo buildSeatsInUse(Product product) {
    DashboardChartConf conf = new DashboardChartConf();

    String key = product.name() + "SeatsUsed";
    String title = product.name() + " seats in use";

    String url = routes.Charts.usageHistory(product.name()).toString();

    return new ChartAreaInfo(key, title, url,
        Charts.getSeatsInUseSeries(getTotalTokenId(product), conf.interval, conf.from, conf.to));
  }

  private static ChartAreaInfo buildTimeSaved(Product product) {
    DashboardChartConf conf = new DashboardChartConf();

    String key = product.name() + "TimeSaved";
    String title = product.name() + " time saved";

    String url = routes.Charts.timeSaved(product.name()).toString();

    return new ChartAreaInfo(key, title, url,
        Charts.getTimeSavedSeries(getTotalTokenId(product), conf.interval, conf.from, conf.to));
  }

  /**
   * Field initializers run in textual order, which this relies on: to needs interval and from
   * needs to, giving midnight today and midnight 14 days earlier.
   */
  private static class DashboardChartConf {
    public final int interval = Calendar.DAY_OF_MONTH;
    public final Date to = DateUtils.truncate(new Date(), this.interval);
    public final Date from = DateUtils.addDays(this.to, -14);
  }

  /**
   * A product without a total token yields 0 rather than null, so the series query still runs,
   * using token id 0.
   */
  private static Long getTotalTokenId(Product product) {
    AccessToken totalToken = AccessToken.getTotalToken(product);
    return totalToken != null ? totalToken.getId() : 0;
  }
}
