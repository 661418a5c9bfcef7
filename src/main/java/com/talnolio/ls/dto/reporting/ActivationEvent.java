/*
 * Track event named "Activation" whose only property is the inherited Version entry.
 */
package com.talnolio.ls.dto.reporting;

public class ActivationEvent extends AbstractTrackEvent {

  @Override
  public String getName() {
    return "Activation";
  }

  @Override
  protected void fillValues() {
    super.fillValues();
  }

}
