package com.talnolio.ls.util;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import models.AccessToken;
import models.Product;

import org.apache.commons.lang.time.DateUtils;

/**
 * What a chart page starts with: the product, its tokens, the total token, and the last 14 days
 * by day (interval is a Calendar field).
 */
public class ChartConfigurationProps {

  public final Product product;
  public final List<AccessToken> tokens;
  public final AccessToken totalToken;
  public final int interval = Calendar.DAY_OF_MONTH;
  public final Date to = DateUtils.truncate(new Date(), this.interval);
  public final Date from = DateUtils.addDays(this.to, -14);

  public ChartConfigurationProps(Product product, List<AccessToken> tokens) {
    this.product = product;
    this.tokens = tokens;
    this.totalToken = AccessToken.getTotalToken(product);
  }
}
