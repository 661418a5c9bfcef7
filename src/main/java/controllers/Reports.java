/*
 * Shows and stores a per-user return-on-investment calculator. The view action uses the user's
 * saved calculator or, when there is none, a fresh one seeded from collected statistics with fixed
 * fallbacks, and renders it with a fixed price table per currency. The save action either clears
 * the user's calculator on reset or stores the posted one, then redirects back to the view.
 */
package controllers;

import com.talnolio.ls.security.Restrict;

import java.util.HashMap;
import java.util.Map;

import models.License;
import models.LicenseServerUser;
import models.Permission;
import models.Product;
import models.RebelClient;
import models.RoiCalculator;
import models.Statistics;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.data.Form;
import play.mvc.Result;

import views.html.reports.roiCalculator;

@Restrict(Permission.VIEW_REPORTS)
public class Reports extends BaseController
{

    private static final Logger log = LoggerFactory.getLogger(Reports.class);

    public static Result roiCalculator()
    {
        LicenseServerUser user = getCurrentUser();

        RoiCalculator calc = user.getRoiCalculator();
        if (calc == null) {
            calc = new RoiCalculator();
            calc.setHourlyWage(40);
            // The developer count prefers the number of distinct client rows and falls back to the
            // total licensed seats only when there are none.
            Integer uniqueRebels = RebelClient.find.findRowCount();
            if (uniqueRebels > 0) {
                calc.setDevCount(uniqueRebels);
            } else {
                calc.setDevCount(License.getTotalSeatsCount(Product.JRebel));
            }
            // defaultIfNull turns a missing statistic into 0.0, which selects the fixed default
            // below in the same way as a zero average.
            Double avgRedeploySeconds = ObjectUtils.defaultIfNull(Statistics.avgRedeployTime(), 0.0);
            if (avgRedeploySeconds > 0) {
                // Seconds become whole minutes: an average of 150 seconds gives 150 / 60 = 2.5,
                // which rounds to 3.
                calc.setRedeployTime((int) Math.round(avgRedeploySeconds/60.0));
            } else {
                calc.setRedeployTime(3);
            }
            Double avgRedeploysPerHour = ObjectUtils.defaultIfNull(Statistics.redeploysPerHour(), 0.0);
            if (avgRedeploysPerHour > 0) {
                calc.setRedeploysPerHour((int) Math.round(avgRedeploysPerHour));
            } else {
                calc.setRedeploysPerHour(4);
            }
        }

        Map<String, Double> jrebelPrices = getJRebelPrices();
        Form<RoiCalculator> form = Form.form(RoiCalculator.class).fill(calc);
        return ok(roiCalculator.render(form, jrebelPrices));
    }

    private static Map<String, Double> getJRebelPrices() {
        Map<String, Double> jRebelPrices = new HashMap<String, Double>();
        jRebelPrices.put("USD", 365.00);
        jRebelPrices.put("EUR", 270.3703703703704);
        return jRebelPrices;
    }

    public static Result save()
    {
        Form<RoiCalculator> form = Form.form(RoiCalculator.class).bindFromRequest();
        LicenseServerUser user = getCurrentUser();


        // Reset is checked before validation, so a reset succeeds even when the other posted
        // fields are invalid.
        if ("reset".equals(form.field("button").value())) {
            user.setRoiCalculator(null);
        } else {
            if (form.hasErrors()) {
                return badRequest(roiCalculator.render(form, getJRebelPrices()));
            }

            RoiCalculator newRoi = form.get();
            // Only the user's own calculator can be updated; any other posted id is dropped.
            if (user.getRoiCalculator() == null || !user.getRoiCalculator().getId().equals(newRoi.getId())) {
                newRoi.setId(null);
            }
            user.setRoiCalculator(newRoi);
            // A calculator without an id is inserted; one posted with the user's own id updates
            // the existing row.
            if (newRoi.getId() == null) {
                newRoi.save();
            } else {
                newRoi.update();
            }
        }
        // The user is saved in both branches, storing either the cleared or the new calculator
        // link.
        user.save();
        return redirect(routes.Reports.roiCalculator());
    }

}
