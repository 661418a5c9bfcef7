/*
 * Admin actions for access groups and their tokens: create, edit, delete, regenerate a group's
 * auth token, show popups and email a token. Most actions look up a group or token by id; when
 * none is found they flash an error and redirect to the groups page. Each action that changes
 * stored group or token data then calls FailoverDBExport.clearCache. Binding errors on the
 * maxUsers field are replaced with min or max messages taken from AccessToken's own constraint
 * annotations.
 */
package controllers;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.security.Restrict;
import com.talnolio.ls.service.FailoverDBExport;
import com.talnolio.ls.util.ValidatorUtil;
import com.talnolio.ls.util.email.MailServiceFactory;
import com.talnolio.ls.util.email.MailServiceNotConfiguredException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import models.AccessGroup;
import models.AccessToken;
import models.AccessTokenUrl;
import models.EventType;
import models.Lease;
import models.License;
import models.Permission;
import models.Setting;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.data.DynamicForm;
import play.data.Form;
import play.data.validation.Constraints;
import play.data.validation.ValidationError;
import play.libs.Json;
import play.mvc.Result;

import repositories.EventRepository;

import views.html.rebel_users.groups;
import views.html.tokens.subnetMaskPopup;
import views.html.tokens.uniqueUsersPopup;

/**
 * Controller for Access Tokens related actions
 * 
 */
@Restrict(Permission.MANAGE_ACCESS_TOKENS)
@PropertiesEnhancer.GeneratedAccessor @PropertiesEnhancer.RewrittenAccessor
public class AccessTokens extends BaseController {
	
	private static final Logger log = LoggerFactory.getLogger(AccessTokens.class);

	/**
	 * Saves an Access Group with its tokens into DB
	 */
	public static Result save() {
		Form<AccessGroup> f = Form.form(AccessGroup.class).bindFromRequest();
		// The license type is checked by hand, and its error goes into the same form, so the
		// hasErrors check below covers it as well.
		validateLicenseType(f);

		if (f.hasErrors()) {
			// On error the groups page is rendered again with the bound form, so the submitted
			// values and their errors are shown.
			return badRequest(groups.render(f, AccessGroup.allActive(),
					License.isFloatingLicenseUploaded(),
					License.isManagedLicenseUploaded(),
					License.getProductsWithUploadedLicenses()));
		}
		AccessGroup accessGroup = f.get();
		// The group gets its auth token before it is first saved.
		accessGroup.generateAuthToken();
		// The loop runs backwards so that removing an element doesn't shift indexes still to be
		// visited. Tokens with no product chosen are dropped. For example, with three tokens where
		// only index 1 lacks a product, indexes 2, 1 and 0 are visited and only index 1 is
		// removed.
		for (int index = accessGroup.getTokens().size() - 1; index >= 0 ; index--) {
			AccessToken accessToken = accessGroup.getTokens().get(index);
			if(accessToken.getProduct() == null) {
				accessGroup.getTokens().remove(accessToken);
			}
		}
		accessGroup.save();
		// The creation event is recorded with the current user as the actor.
		EventRepository.add(EventType.ACCESS_TOKEN_CREATION, getCurrentUser(), accessGroup);
		log.info("{} was created.", accessGroup.toString());
		FailoverDBExport.clearCache();
		return redirect(routes.RebelUsers.groups());
	}

	/**
	 * Adds a licenseType field error when the submitted value, read as an int, is not among
	 * LicenseType's codes. It doesn't stop processing; the caller checks hasErrors afterwards.
	 */
	private static void validateLicenseType(Form<AccessGroup> f) {
		String value = f.field("licenseType").value();
		// A missing or non-numeric value is an unknown type too.
		if (!LicenseType.getCodes().contains(NumberUtils.toInt(value, -1))) {
			ValidatorUtil.error(f, "licenseType", "Unknown license type");
		}
	}


	/**
	 * Deletes an Access Group from DB
	 * 
	 * @param tokenId access group id
	 */
	public static Result delete(Long tokenId) {
		AccessGroup accessGroup = AccessGroup.findById(tokenId);
		if (accessGroup == null) {
			flash("error", "Group not found.");
			return redirect(routes.RebelUsers.groups());
		}
		accessGroup.delete();
		// The removal event is recorded after the delete, from the group object still held in
		// memory.
		EventRepository.add(EventType.ACCESS_TOKEN_REMOVAL, getCurrentUser(), accessGroup);
		log.info("{} was deleted.", accessGroup.toString());
		flash("success", "Group deleted.");
		FailoverDBExport.clearCache();
		return redirect(routes.RebelUsers.groups());
	}
	
	/**
	 * Deletes an Old Access Tokens from DB
	 * 
	 * @param accessTokenUrlId access token url id
	 */
	public static Result deleteOldToken(Long accessTokenUrlId) {
		// Old tokens are the AccessTokenUrl records that regenerate keeps for replaced auth
		// tokens.
		AccessTokenUrl accessTokenUrl = AccessTokenUrl.find.byId(accessTokenUrlId);
		if (accessTokenUrl == null) {
			flash("error", "Old Access Token not found.");
			return redirect(routes.RebelUsers.groups());
		}
		flash("success", "Deactivated Group deleted.");
		accessTokenUrl.delete();
		FailoverDBExport.clearCache();
		return redirect(routes.RebelUsers.groups());
	}

	/**
	 * Saves Access Group's name, subnet mask and token settings
	 * 
	 * @param tokenId
	 *            - Id of group to be saved
	 * @return the saved group as json if success, json errors otherwise
	 */
	public static Result ajaxUpdate(Long tokenId) {
		// A missing group gets a redirect here, not a JSON error, even though the action is called
		// by ajax.
		AccessGroup accessGroup = AccessGroup.findById(tokenId);
		if (accessGroup == null) {
			flash("error", "Group not found.");
			return redirect(routes.RebelUsers.groups());
		}
		Form<AccessGroup> f = Form.form(AccessGroup.class).bindFromRequest();
		log.debug("ajaxUpdate: " + f);
		if (f.hasErrors()) {
			// The maxUsers error is rewritten before the errors are turned into JSON.
			fixErrorMessageForMaxUsers(f);
			return badRequest(f.errorsAsJson());
		}
		AccessGroup agFromRequest = f.get();
		// Only the name, the subnet mask and each token's isActive and maxUsers are copied from
		// the request onto the stored group.
		accessGroup.setName(agFromRequest.getName());
		accessGroup.setSubnetMask(agFromRequest.getSubnetMask());

		for (AccessToken accessTokenFromRequest : agFromRequest.getTokens()) {
			// Each submitted token is matched by id to a token of the stored group.
			AccessToken accessDBToken = accessGroup.getToken(accessTokenFromRequest.getId());

			accessDBToken.setIsActive(accessTokenFromRequest.getIsActive());
			accessDBToken.setMaxUsers(accessTokenFromRequest.getMaxUsers());
			// When maxUsers is null, the check against active users is skipped.
			if (accessDBToken.getMaxUsers() != null) {
				Integer currentUsers;
				// Active users come from managed-user records when the submitted group uses a
				// managed license, and from active leases otherwise.
				if (agFromRequest.isUsingManagedLicense()) {
					currentUsers = AccessToken.findActiveManagedUsersCount(accessDBToken.getId());
				} else {
					currentUsers = Lease.getActiveLeasesCountForToken(accessDBToken.getId());
				}
				// For example, a limit of 5 with 7 active users is rejected, while a limit of 7
				// with 7 passes. The first failing token ends the request before save, so nothing
				// from this request is stored.
				if (accessDBToken.getMaxUsers() < currentUsers) {
					f.reject("maxUsers", "Limit can't be less than currently active users");
					return badRequest(f.errorsAsJson());
				}
			}
		}

		accessGroup.save();
		FailoverDBExport.clearCache();

		// The updated group is sent back as JSON.
		return ok(Json.toJson(accessGroup));
	}


	/**
	 * workaround to show a more clear value mismatch error for Integer fields
	 */
	private static void fixErrorMessageForMaxUsers(Form<AccessGroup> f) {
		// This only acts when maxUsers failed to bind as an Integer. The raw text is then parsed
		// as a long, to tell numbers outside the int range apart from text that isn't a number.
		String fieldName = "maxUsers";
		ValidationError valErr = f.error(fieldName);
		if (valErr != null) {
			for (String msg : valErr.messages()) {
				if ("error.invalid.java.lang.Integer".equals(msg)) {
					String rawValue = null;
					try {
						rawValue = f.data().get(fieldName);
						// For example, "3000000000" parses and gets a min or max message, while
						// "123asd" throws and keeps its original error.
						long value = Long.parseLong(rawValue);
						fixErrorMessageForMaxUsersIfTooBigInteger(f, fieldName, value);
					} catch (Exception e1) {
						/*
						 * failed to parse the value to a Long.
						 */
				/*
				 * do nothing f.data contains wrong value as string if parsing fails.
				 * so for example '123asd' would have this error.
				 */
					}
					// The loop stops at the first Integer binding message, since one replacement
					// is enough.
					break;
				}
			}
		}
	}


	/**
	 * Replaces the field's error with a min or max error. Its limit and message key come from the
	 * Constraints.Min or Constraints.Max annotation on AccessToken's field. If the field or the
	 * annotation can't be read, it falls back to 1 with error.min, or 999999 with error.max.
	 */
	private static void fixErrorMessageForMaxUsersIfTooBigInteger(Form<AccessGroup> f, String fieldName, long value) {
		long minMaxLimit;
		String msgKey;
		/*
		 * Do min test first since for example "-1234567890123" is less than Java Integer allows
		 */
		if (value <= Integer.MIN_VALUE) {
			// Values at or below Integer.MIN_VALUE get the min message; every other value reaching
			// here gets the max message. For example, -3000000000 gets the min message and
			// 3000000000 gets the max message.
			try {
				Constraints.Min annotation = AccessToken.class.getDeclaredField(fieldName).getAnnotation(
						Constraints.Min.class);
				minMaxLimit = annotation.value();
				msgKey = annotation.message();
			} catch (Exception e) {
				minMaxLimit = 1;
				msgKey = "error.min";
			}

		} else {
			try {
				Constraints.Max annotation = AccessToken.class.getDeclaredField(fieldName).getAnnotation(
						Constraints.Max.class);
				minMaxLimit = annotation.value();
				msgKey = annotation.message();
			} catch (Exception e) {
				minMaxLimit = 999999;
				msgKey = "error.max";
			}
		}
		/*
		 * remove the error for the given key and add new one
		 */
		f.errors().remove(fieldName);
		// The limit goes in as the message argument so the message can show it.
		f.reject(fieldName, msgKey, Arrays.asList(minMaxLimit));
	}


	/**
	 * Load data for unique users popup
	 * 
	 * @param tokenId
	 *            Access Token id
	 * @return unique users popup
	 */
	public static Result ajaxUniqueUsersPopup(Long tokenId) {
		AccessToken accessToken = AccessToken.findById(tokenId);
		if (accessToken == null) {
			flash("error", "Access Token not found.");
			return redirect(routes.RebelUsers.groups());
		}
		// The popup lists the users tied to this one token.
		return ok(uniqueUsersPopup.render(accessToken.getRebels(), accessToken));
	}

	/**
	 * Load data for IP restrictions popup
	 * 
	 * @param groupId
	 *            Access Group id
	 * @return IP restrictions popup
	 */
	public static Result ajaxIpRestrictionsPopup(Long groupId) {
		AccessGroup group = AccessGroup.findById(groupId);
		if (group == null) {
			flash("error", "Access Token not found.");
			return redirect(routes.RebelUsers.groups());
		}
		// The group's token list is sorted in place, newest createdAt first; comparing o2 to o1
		// gives the descending order.
		Collections.sort(group.getTokens(), new Comparator<AccessToken>() {
			@Override
			public int compare(AccessToken o1, AccessToken o2) {
				return o2.getCreatedAt().compareTo(o1.getCreatedAt());
			}
		});

		return ok(subnetMaskPopup.render(group));
	}



	/**
	 * Regenerates auth_token field in Access Group
	 * 
	 * @param tokenId
	 *            Id of group to be regenerated
	 */
	public static Result regenerate(Long tokenId) {
		AccessGroup accessGroup = AccessGroup.findById(tokenId);
		if (accessGroup == null) {
			flash("error", "Access Token not found.");
			return redirect(routes.RebelUsers.groups());
		}
		// Only the optional "reason" field is read from this form.
		DynamicForm form = new DynamicForm().bindFromRequest();

		// Save old token
		Date now = new Date();
		// The current auth token is archived as an AccessTokenUrl before generateAuthToken
		// overwrites it. Its start is the group's creation time and its expiry is now.
		AccessTokenUrl oldToken = new AccessTokenUrl();
		oldToken.setGroup(accessGroup);
		oldToken.setCreatedAt(accessGroup.getCreatedAt());
		oldToken.setExpiredAt(now);
		oldToken.setAuthToken(accessGroup.getAuthToken());
		oldToken.setReason(form.get("reason"));
		oldToken.save();
		EventRepository.add(EventType.ACCESS_TOKEN_REGENERATION, getCurrentUser(), accessGroup);
		log.info("{} was regenerated.", accessGroup.toString());
		// generate new token
		accessGroup.generateAuthToken();
		// The same now becomes the new token's creation time, so the archived expiry and the new
		// start are equal.
		accessGroup.setCreatedAt(now);
		accessGroup.save();
		FailoverDBExport.clearCache();
		return redirect(routes.RebelUsers.groups());
	}


	/**
	 * Sends a token to the specified email address
	 */
	public static Result sendToken() {
		// This is checked before the form is read, so an unconfigured mail service gets a link to
		// the SMTP settings.
		if (!Setting.isMailServiceConfigured()) {
			return badRequest("Mail Service not configured. Please head over to the <a href='"
					+ routes.SettingsController.smtpIndex().url()
					+ "'>configuration page</a> for setup.");
		}
		DynamicForm data = Form.form().bindFromRequest();
		final String token = data.get("token");
		final String emails = data.get("email");

		String status;
		try {
			// The email from the loaded activation is passed to the mail service together with the
			// recipients and the token.
			status = MailServiceFactory.getService().sendAccessToken(emails, token, ActivationStore.loadAndValidate()
					.getEmail());
		} catch (MailServiceNotConfiguredException e) {
			return badRequest(e.getMessage());
		}

		// Only the exact status "SUCCESS" counts as sent; any other status gives the failure
		// message.
		if ("SUCCESS".equals(status)) {
			// The event data is built by an anonymous HashMap subclass; emails and token are final
			// so its initializer can read them.
			EventRepository.add(EventType.ACCESS_TOKEN_EMAIL_SENT, getCurrentUser(), new HashMap<String, String>() {{
				put("email", emails);
				put("token", token);
			}});
			return ok();
		}
		// The recipient text is HTML-escaped because this response body is HTML with a link.
		return badRequest("Failed to send email(s): " + escapeHtml(emails) + ".</br></br>Please head over to the <a href='"
				+ routes.SettingsController.smtpIndex().url()
				+ "'>configuration page</a> for setup.");
	}

	/**
	 * Escapes &, <, >, " and ', and returns null for null input. For example, a<b&"c" becomes
	 * a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#x27;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
