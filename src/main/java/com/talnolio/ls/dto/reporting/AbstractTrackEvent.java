/*
 * Base for "track" report events: each one uses the server GUID as its id and starts its
 * properties with the server version.
 */
package com.talnolio.ls.dto.reporting;

import com.talnolio.ls.commons.Version;

import models.Setting;

public abstract class AbstractTrackEvent extends ReportMessage {

  @Override
  public String getId() {
    return Setting.getLsGuid();
  }

  @Override
  public METHOD getMethod() {
    return METHOD.TRACK;
  }

  @Override
  protected void fillValues() {
    addValue("Version", Version.getVersion());
  }

}
