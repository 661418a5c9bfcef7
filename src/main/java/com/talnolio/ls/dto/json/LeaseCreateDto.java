/*
 * Builds the success response for a newly created lease. The constructor first records the server
 * and protocol versions and the SUCCESS status. It then stores the lease id, server randomness,
 * signature, offline flag, validity window, company, license type and order id. Binary and
 * calendar inputs are converted as they are stored, so each field holds a plain string, number or
 * boolean.
 */
package com.talnolio.ls.dto.json;

import com.talnolio.ls.commons.Version;
import com.talnolio.ls.util.ByteUtil;
import com.talnolio.ls.util.CalendarUtil;

import java.util.Calendar;

public class LeaseCreateDto implements JSONStatuses {

	public LeaseCreateDto(Long id, String _serverRandomness, byte[] signature, boolean offline,
			Calendar validFromCal, Calendar validUntilCal, String _company, Integer licenseType, String orderId) {
		setServerProtocolVersion(Version.getProtocolVersion());
		setServerVersion(Version.getVersion());
		// Every instance starts with SUCCESS; any other code from JSONStatuses can only be applied
		// afterwards through setStatusCode.
		setStatusCode(STATUS_CODE_SUCCESS);
		setId(id);
		setServerRandomness(_serverRandomness);
		// ByteUtil turns the raw signature bytes into Base64 text, so the signature field holds a
		// string rather than the byte array passed in.
		setSignature(ByteUtil.bytesToBase64(signature));
		setOffline(offline);
		// Both validity bounds go through CalendarUtil.toLong, so they are stored as Long values
		// rather than as Calendar objects.
		setValidFrom(CalendarUtil.toLong(validFromCal));
		setValidUntil(CalendarUtil.toLong(validUntilCal));
		setCompany(_company);
		setLicenseType(licenseType);
		setOrderId(orderId);
	}

	public String statusCode;

	public Long id;

	public Integer licenseType;

	public String signature;

	public String serverRandomness;

	public boolean offline;

	public Long validFrom;

	public Long validUntil;

	public String company;

	public String serverProtocolVersion;

	public String serverVersion;

	public String orderId;

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(Integer licenseType) {
        this.licenseType = licenseType;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getServerRandomness() {
        return serverRandomness;
    }

    public void setServerRandomness(String serverRandomness) {
        this.serverRandomness = serverRandomness;
    }

    public boolean getOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public Long getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Long validFrom) {
        this.validFrom = validFrom;
    }

    public Long getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Long validUntil) {
        this.validUntil = validUntil;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getServerProtocolVersion() {
        return serverProtocolVersion;
    }

    public void setServerProtocolVersion(String serverProtocolVersion) {
        this.serverProtocolVersion = serverProtocolVersion;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
