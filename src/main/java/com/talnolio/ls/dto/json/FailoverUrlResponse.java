package com.talnolio.ls.dto.json;

import com.talnolio.ls.commons.Version;

/**
 * Reply to a client asking where the failover server is.
 */
public class FailoverUrlResponse implements JSONStatuses {

	public String statusCode = STATUS_CODE_SUCCESS;

	public String failoverUrl;

	public String serverVersion = Version.getVersion();

	public String serverProtocolVersion = Version.getProtocolVersion();

	public FailoverUrlResponse(String failoverUrl) {
		this.failoverUrl = failoverUrl;
	}
}
