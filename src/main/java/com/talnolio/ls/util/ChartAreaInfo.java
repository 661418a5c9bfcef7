package com.talnolio.ls.util;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * One chart box on the dashboard: DOM key, title linking to url, and the series JSON.
 */
public class ChartAreaInfo {

  public final String key;
  public final String title;
  public final String url;
  public final ObjectNode series;

  public ChartAreaInfo(String key, String title, String url, ObjectNode series) {
    this.key = key;
    this.title = title;
    this.url = url;
    this.series = series;
  }
}
