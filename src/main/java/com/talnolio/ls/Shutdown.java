package com.talnolio.ls;

import java.net.HttpURLConnection;
import java.net.URL;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Shutdown implements Constants{
	
	public static void main(String[] args) throws Exception {
		String hostname = System.getProperty(SYSTEM_PROPERTY_HTTP_ADDRESS, "127.0.0.1");
		int port = Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_HTTP_PORT, "9000"));
		String contextPath = System.getProperty(SYSTEM_PROPERTY_APPLICATION_CONTEXT, "");
		
		URL url = new URL("http://" + hostname + ":" + port + contextPath  + "/login" );
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
		conn.getResponseCode();
		// Failures of the shutdown request are ignored, so main ends normally even if the
		// connection drops while the server stops.
		try {
			url = new URL("http://" + hostname + ":" + port + contextPath +"/shutdown" );
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.getResponseCode();
		}catch (Exception e) {
			// No need to report
		}
	}
}
