/*
 * Turns seat-shortage events into mail to the address from ActivationStore.loadAndValidate(),
 * throttled per product and kind through a static in-memory map of last send times. Both public
 * entry points pass their text to send. send checks the configuration switch and the throttle on
 * the caller's thread, then hands delivery to a task scheduled with no delay.
 */
package com.talnolio.ls.service;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.util.email.MailServiceFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import models.Product;
import models.Setting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mails the activating administrator when seats run low or out, at most once a day per product and kind. Called on
 * the lease path: it only schedules the mail, and never throws.
 */
public class SeatsExhaustedMailService {

  private static final Logger log = LoggerFactory.getLogger(SeatsExhaustedMailService.class);

  /**
   * One day must pass between mails with the same key; the map is static and in memory, so after a
   * restart the next mail goes out at once.
   */
  private static final long INTERVAL_MS = TimeUnit.DAYS.toMillis(1);
  // "soon" means at most this percentage of the seats is free
  private static final int SOON_PERCENT = 10;

  private static final Map<String, Long> lastSent = new ConcurrentHashMap<String, Long>();

  public static void sendSeatsExhaustedSoonNotification(Product product, int freeSeatsBefore, Integer totalSeats) {
    // Example: with 50 seats, 5 free gives 500 <= 500, so a mail is sent; 6 free gives 600 > 500,
    // so none is. A single free seat or a null total never sends mail here.
    if (totalSeats != null && freeSeatsBefore > 1 && freeSeatsBefore * 100 <= totalSeats * SOON_PERCENT) {
      send(product, "soon", product + " seats of the License Server are running out",
          "Only " + freeSeatsBefore + " of " + totalSeats + " " + product + " seats are free on your License Server.\n");
    }
  }

  public static void sendAllSeatsExhaustedNotification(Product product) {
    send(product, "all", "All " + product + " seats of the License Server are in use",
        "All " + product + " seats of your License Server are in use. New users get no seat until one is released.\n");
  }

  private static void send(Product product, String kind, final String subject, final String text) {
    try {
      if (!Configuration.isSendEmailWhenSeatsRunningOutEnabled()) {
        return;
      }
      // The key is the product's text followed by "soon" or "all", so the two kinds are throttled
      // apart.
      String key = product + kind;
      Long last = lastSent.get(key);
      long now = System.currentTimeMillis();
      if (last != null && now - last < INTERVAL_MS) {
        return;
      }
      // The time is recorded before scheduling, so a delivery that later fails still blocks this
      // key for a day.
      lastSent.put(key, now);
      Global.scheduleOnce(new Runnable() {
        @Override
        public void run() {
          try {
            // This is checked again when the task runs; getService can still throw when no
            // transport is set, and that exception is caught and logged below.
            if (Setting.isMailServiceConfigured()) {
              String result = MailServiceFactory.getService().sendMessage(ActivationStore.loadAndValidate().getEmail(), subject, text);
              log.info("Seats notification '{}' sent: {}", subject, result);
            }
          } catch (Exception e) {
            log.warn("Seats notification '{}' not sent", subject, e);
          }
        }
      }, 0, TimeUnit.SECONDS);
    } catch (Exception e) {
      log.warn("Unable to schedule the seats notification", e);
    }
  }
}
