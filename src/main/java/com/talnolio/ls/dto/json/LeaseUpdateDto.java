/*
 * Builds the success response for a lease update. The constructor records the server and protocol
 * versions, sets the SUCCESS status, and stores the lease id, server randomness, license type and
 * signature. Unlike the create response, it carries no offline flag, validity window, company or
 * order id.
 */
package com.talnolio.ls.dto.json;

import com.talnolio.ls.commons.Version;
import com.talnolio.ls.util.ByteUtil;

public class LeaseUpdateDto implements JSONStatuses {

	public LeaseUpdateDto(Long id, String _serverRandomness, byte[] signature, Integer licenseType) {
		setServerProtocolVersion(Version.getProtocolVersion());
		setServerVersion(Version.getVersion());
		// The status is fixed to SUCCESS here; any other code must be set afterwards with
		// setStatusCode.
		setStatusCode(STATUS_CODE_SUCCESS);
		setId(id);
		setServerRandomness(_serverRandomness);
		// The signature is encoded with ByteUtil.bytesToBase64 before it is stored, so the field
		// holds text rather than the byte array passed in.
		setSignature(ByteUtil.bytesToBase64(signature));
		setLicenseType(licenseType);
	}

	public String statusCode;

	public Long id;

	public Integer licenseType;

	public String signature;

	public String serverRandomness;

	public String serverProtocolVersion;

	public String serverVersion;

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
}
