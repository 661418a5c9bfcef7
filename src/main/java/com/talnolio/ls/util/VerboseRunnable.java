package com.talnolio.ls.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs whatever the wrapped task throws, so that a failure never cancels a periodic schedule.
 */
public class VerboseRunnable implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(VerboseRunnable.class);

  private final Runnable runnable;

  public VerboseRunnable(Runnable runnable) {
    this.runnable = runnable;
  }

  @Override
  public void run() {
    try {
      runnable.run();
    } catch (Throwable t) {
      log.error("Error while running " + runnable.getClass().getSimpleName(), t);
    }
  }
}
