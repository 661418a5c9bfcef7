/*
 * Builds a "Seat Acquired" tracking event from either a managed seat reservation or a lease,
 * copying user, installation, license type and product at construction and writing them as named
 * values when fillValues runs. The reservation path reads the email from the reservation's user,
 * while the lease path takes it from the caller.
 */
package com.talnolio.ls.dto.reporting;

import com.talnolio.licensing.LicenseType;

import models.Lease;
import models.Product;
import models.SeatReservation;

public class SeatAcquiredEvent extends AbstractTrackEvent {

	private final String username;
	private final String email;
	private final String installationGuid;
	private final LicenseType licenseType;
	private final Product product;

	public SeatAcquiredEvent(SeatReservation sr) {
		this.username = sr.getRebelClient().getUsername();
		this.email = sr.getRebelUser().getEmail();
		this.installationGuid = sr.getRebelClient().getInstallationGuid();
		// Reservations are always recorded as managed, so events built from them always include
		// the email.
		this.licenseType = LicenseType.LS_MANAGED;
		this.product = sr.getRebelClient().getProduct();
	}

	public SeatAcquiredEvent(Lease lease, String email) {
		this.username = lease.getRebel().getUsername();
		this.email = email;
		this.installationGuid = lease.getRebel().getInstallationGuid();
		this.licenseType = lease.getLicenseType();
		this.product = lease.getRebel().getProduct();
	}
	
	@Override
	public String getName() {
		return "Seat Acquired";
	}

	@Override
	protected void fillValues() {
		super.fillValues();
		addValue("Username", username);
		addValue("Installation GUID", installationGuid);
		
		// Only managed seats report the email; any other license type, including a null one from a
		// lease, is labelled floating.
		if (LicenseType.LS_MANAGED.equals(licenseType)) {
			addValue("Email", email);
			addValue("License Type", "managed");
		} else {
			addValue("License Type", "floating");
		}
		
		addValue("Product", product.toString());
	}

}
