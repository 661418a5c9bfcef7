/*
 * Track event for a newly uploaded license: it holds the License and, when properties are first
 * requested, records its UID, expiry, seats, type and product plus the activation company.
 */
package com.talnolio.ls.dto.reporting;

import com.talnolio.ls.commons.ActivationData;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.util.DateUtil;

import models.License;

public class LicenseUploadedEvent extends AbstractTrackEvent {

  private final License license;

  public LicenseUploadedEvent(License license) {
    this.license = license;
  }

  @Override
  public String getName() {
    return "License Uploaded";
  }

  @Override
  protected void fillValues() {
    super.fillValues();

    ActivationData activationData = ActivationStore.loadAndValidate();

    addValue("License UID", license.getUid());
    addValue("License Expiry Date", DateUtil.toString(license.getValidUntil()));
    addValue("Company", activationData.getCompany());
    addValue("Number of Seats", license.getSeats());
    // A true managed flag is reported as "managed", and false as "floating".
    addValue("License Type", license.getManaged() ? "managed" : "floating");
    addValue("Product", license.getProduct().toString());
  }

}
