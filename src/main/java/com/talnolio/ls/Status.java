/*
 * Reports whether the server answers by sending a GET to /login at the address given by the system
 * properties. Any HTTP response, even an error status, counts as running; only an exception, such
 * as a refused connection, prints "not running". The exit status stays the same either way.
 */
package com.talnolio.ls;

import java.net.HttpURLConnection;
import java.net.URL;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class Status implements Constants{
	
	public static void main(String[] args) throws Exception {
		String hostname = System.getProperty(SYSTEM_PROPERTY_HTTP_ADDRESS, "127.0.0.1");
		int port = Integer.valueOf(System.getProperty(SYSTEM_PROPERTY_HTTP_PORT, "9000"));
		String contextPath = System.getProperty(SYSTEM_PROPERTY_APPLICATION_CONTEXT, "");
		try {
			URL url = new URL("http://" + hostname + ":" + port + contextPath  + "/login" );
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.getResponseCode();
			System.out.println("License Server is up and running.");
		}catch (Exception e) {
			System.err.println("License Server is not running.");
		}

	}
}
