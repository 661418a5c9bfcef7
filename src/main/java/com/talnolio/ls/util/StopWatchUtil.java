/*
 * Starts a stopwatch in one call and stops it in another, returning the elapsed milliseconds.
 */
package com.talnolio.ls.util;

import org.apache.commons.lang3.time.StopWatch;

public class StopWatchUtil {

  public static StopWatch createAndStartStopWatch() {
    StopWatch sw = new StopWatch();
    sw.start();
    return sw;
  }

  public static long stopAndGetTime(StopWatch sw) {
    sw.stop();
    return sw.getTime();
  }
}
