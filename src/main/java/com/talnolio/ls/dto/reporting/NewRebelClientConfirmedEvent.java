/*
 * Track event for a confirmed client machine. The constructor copies the client's username,
 * version, product name and installation GUID, so later changes to the RebelClient do not alter
 * the report.
 */
package com.talnolio.ls.dto.reporting;

import models.RebelClient;

public class NewRebelClientConfirmedEvent extends AbstractTrackEvent {

  private final String email;
  private final String username;
  private final String version;
  private final String product;
  private final String installationGuid;

  public NewRebelClientConfirmedEvent(String email, RebelClient rebelClient) {
    this.email = email;
    this.username = rebelClient.getUsername();
    this.version = rebelClient.getVersion();
    // The product is turned into text here, so a client without a product fails at construction
    // rather than when the event is reported.
    this.product = rebelClient.getProduct().toString();
    this.installationGuid = rebelClient.getInstallationGuid();
  }

  @Override
  public String getName() {
    return "Extra machine is registered for a user";
  }

  @Override
  protected void fillValues() {
    super.fillValues();

    addValue("Email", email);
    addValue("Username", username);
    addValue("Product Version", version);
    addValue("Product", product);
    addValue("Installation GUID", installationGuid);
  }

}
