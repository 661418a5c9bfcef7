/*
 * Stores the latest report message in one shared instance instead of sending it. popLastMessage
 * returns the stored message and clears it, so a second pop gives null until another send.
 */
package com.talnolio.ls.util;

import com.talnolio.ls.dto.reporting.IdentifyEvent;
import com.talnolio.ls.dto.reporting.ReportMessage;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.RewrittenAccessor
@PropertiesEnhancer.GeneratedAccessor
public class MockMessenger {

  private static final MockMessenger INSTANCE = new MockMessenger();

  private ReportMessage lastMessage = null;

  private MockMessenger() {

  }

  public static MockMessenger getInstance() {
    return INSTANCE;
  }

  // Get last message and reset
  public synchronized ReportMessage popLastMessage() {
    ReportMessage ret = lastMessage;
    reset();
    return ret;
  }

  public void sendIdentifyMessage() {
    lastMessage = new IdentifyEvent();
  }

  public void sendEventMessage(ReportMessage message) {
    lastMessage = message;
  }

  private void reset() {
    lastMessage = null;
  }

}
