/*
 * Serializes a report message to JSON and posts it to the Segment HTTP API. run and call pass the
 * message given at construction to sendMessage. sendMessage marshals the message, starts an
 * asynchronous POST and returns the JSON sent without waiting for the reply, whose status is only
 * logged. Subclasses use the protected no-argument constructor and override call to supply their
 * own message.
 */
package com.talnolio.ls.jobs;

import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.reporting.ReportMessage;
import com.talnolio.ls.util.StopWatchUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.StopWatch;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.libs.F;
import play.libs.ws.WS;
import play.libs.ws.WSResponse;

public class EventMessengerJob implements Runnable {
	/**
	 * The secret is sent inside the JSON body, which is why the debug log masks it.
	 */
	private static final String SECRET = "YOUR_SEGMENT_SECRET";
	/**
	 * Each request goes to this base plus the message's method string, so track and other methods
	 * reach different endpoints.
	 */
	private static final String URL = "https://api.segment.io/v1/";
	private static final Logger log = LoggerFactory.getLogger(EventMessengerJob.class);

	/**
	 * Left null by the protected constructor, in which case sendMessage skips sending and returns
	 * null.
	 */
	private ReportMessage message;
	
	protected EventMessengerJob() {}
	
	public EventMessengerJob(ReportMessage message) {
		this.message = message;
	}

	@Override
	public void run() {
			call();
	}

	public String call() {
		return sendMessage(message);
	}
	
	/**
	 * Returns the JSON sent, or null when usage reporting is disabled, the application is not
	 * running in production mode, or the message is null.
	 */
	public String sendMessage(ReportMessage message) {
		// only send if reporting is allowed and we're in production
		if (Configuration.isUsageReportingAllowed() && Play.isProd() && message != null) {
			log.info("Running EventMessengerJob for message {}", message.getName());
			// The stopwatch covers marshalling plus the whole HTTP round trip, because it is
			// stopped only inside the response callback.
			StopWatch sw = StopWatchUtil.createAndStartStopWatch();
			
			String jsonString = marshal(message);
			log.debug("EventMessengerJob sending:" + jsonString.replace(SECRET, "***"));
			
			// post returns a promise at once, so this method completes before any response
			// arrives.
			F.Promise<WSResponse> result = WS.url(URL + message.getMethod().getMethod())
											.setContentType("application/json")
											.post(jsonString);
		
			// The mapped promise is not kept, so the callback only logs: a non-200 status is
			// logged as an error with status text and elapsed time.
			result.map(new F.Function<WSResponse, Void>() {
				@Override
				public Void apply(WSResponse response) throws Throwable {
					if (response.getStatus() != 200) {
						log.error("EventMessengerJob sent {} and {} responded {}-{} in {} ms", message.getName(), URL + message.getMethod().getMethod(), 
								response.getStatus(), response.getStatusText(), StopWatchUtil.stopAndGetTime(sw));
					} else { 
						log.info("EventMessengerJob sent {} in {} ms", message.getName(),StopWatchUtil.stopAndGetTime(sw));
					}
					return null;
				}
			});
			
				// The JSON is returned even if the request later fails, so callers cannot use it
				// as proof of delivery.
				return jsonString;
		}

		return null;
	}
	
	/**
	 * Builds the top-level object with secret, userId and a UTC timestamp; track messages also get
	 * "event" and put their values under "properties", while every other method puts them under
	 * "traits".
	 */
	@SuppressWarnings("unchecked")
	public static String marshal(ReportMessage message) {
		JSONObject obj = new JSONObject();
		obj.put("secret", SECRET);
		obj.put("userId", message.getId());
		

		// Generate DTO
		if (message.getMethod() == ReportMessage.METHOD.TRACK) {
			obj.put("event", message.getName());
		}
		
		JSONObject props = new JSONObject();
		for (String key : message.getProperties().keySet()) {
			Object value = message.getProperties().get(key);
			// Collections are copied into a JSONArray so they serialize as JSON arrays; any other
			// value is stored as is.
			if (value instanceof Collection<?>) {
				JSONArray arr = new JSONArray();
				arr.addAll((Collection<?>) value);
				props.put(key, arr);
			} else {
				props.put(key, value);
			}
		}

		if (message.getMethod() == ReportMessage.METHOD.TRACK) {
			obj.put("properties", props);
		} else {
			obj.put("traits", props);
		}
		
		final TimeZone tz = TimeZone.getTimeZone("UTC");
		final DateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The formatter is set to UTC so the literal 'Z' suffix is correct; the format includes
		// milliseconds.
		df.setTimeZone(tz);
		obj.put("timestamp", df.format(new Date()));

		return obj.toJSONString();
	}

}
