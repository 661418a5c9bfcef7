package com.talnolio.ls.dto;

/**
 * Event description for failover events: the URL of the other server.
 */
public class FailoverEventDto {

	public String url;

	public FailoverEventDto(String url) {
		this.url = url;
	}
}
