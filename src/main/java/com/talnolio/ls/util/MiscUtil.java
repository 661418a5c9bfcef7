package com.talnolio.ls.util;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

import play.Play;
import play.core.enhancers.PropertiesEnhancer;
import play.mvc.Http;

@PropertiesEnhancer.RewrittenAccessor
@PropertiesEnhancer.GeneratedAccessor
public class MiscUtil {

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// interruption is ignored
		}
	}

	public static boolean toPrimitive(Boolean b) {
		return (b != null) ? b.booleanValue() : false;
	}

	// decodes a hex encoded string
	public static String f(String input) {
		try {
			return new String(Hex.decodeHex(input.toCharArray()));
		} catch (Exception e) {
			throw new RuntimeException(e); // bad input, let it choke
		}
	}
	
	// Generate full URL for user token (for authentication + redirect)
	public static String createTokenUrl(String URL, String authToken) {
		
		boolean isHttpsProtocol = isRequestToHttpsPort();
		
    	// check if request is proxied over https
    	String[] forwarded = Http.Context.current().request().headers().get("X-Forwarded-Proto");
    	// Only the first X-Forwarded-Proto value is checked. It must be exactly "https", in lower
    	// case.
    	if (forwarded != null && "https".equals(forwarded[0]))
    		isHttpsProtocol = true;
    	
    	// Only the scheme is swapped.
    	if (isHttpsProtocol)
    		URL = URL.replaceFirst("^http:", "https:");
		
		URL = StringUtils.stripEnd(URL, "/");
		
		return URL + "/" + authToken;
	}
	
	/**
	 * Check if the current request was made to the configured https port.
	 * @return true if the request is considered to be on the https port
	 */
	private static boolean isRequestToHttpsPort() {
		String requestHost = Http.Context.current().request().host();
		String configuredHttpsPort = Play.application().configuration().getString("https.port");
		// Without an https.port setting, a request is never treated as HTTPS by port.
		if (configuredHttpsPort == null)
			return false; // https not configured

		if (requestHost.contains(":")) {
			// port is given in the request host
			String portInRequestHost = requestHost.split(":")[1];
			// The port after the first colon must equal the configured one.
			if(portInRequestHost!=null && portInRequestHost.equals(configuredHttpsPort))
				return true;
			else return false;
		} 
			
		
    	// (else) https port not specified in request header
    	// we determine whether we are behind TCP load balancer based on whether both http and https are set to default
    	// e.g. https might be on 443 while Play listens on http port 80
		if (isPlayRunningOnDefaultHttpPort() && !isPlayRunningOnDefaultHttpsPort())
			return false; // running on 80 with https on a custom port
		if (!isPlayRunningOnDefaultHttpPort() && isPlayRunningOnDefaultHttpsPort()) 
			return true; // running on custom http port 8080 but https is default e.g. behind TCP load balancer 
		
		return false; // all other cases
	}
	
	private static boolean isPlayRunningOnDefaultHttpPort() {
		String httpPort = Play.application().configuration().getString("http.port");
		if (httpPort!=null && httpPort.equals("80"))
			return true;
		else 
			return false;
	}
	
	private static boolean isPlayRunningOnDefaultHttpsPort() {
		String httpsPort = Play.application().configuration().getString("https.port");
		if (httpsPort!=null && httpsPort.equals("443"))
			return true;
		else
			return false;
	}
	
	
	
}
