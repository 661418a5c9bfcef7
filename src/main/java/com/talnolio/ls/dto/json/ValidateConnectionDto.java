package com.talnolio.ls.dto.json;

import com.talnolio.ls.commons.Version;

/**
 * Success reply to a client's connection or license status check.
 */
public class ValidateConnectionDto implements JSONStatuses {

	public String statusCode = STATUS_CODE_SUCCESS;

	public String serverVersion = Version.getVersion();

	public String serverProtocolVersion = Version.getProtocolVersion();
}
