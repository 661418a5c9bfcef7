package com.talnolio.ls.dto;

import com.unboundid.ldap.sdk.Filter;

public class LdapLoginDto {

	public String screenName;

	public String screenNameLdapCompatible;

	public String password;

	public String userFullDn;

	/**
	 * Builds a login from a full DN alone, so screen name and its escaped form stay null.
	 */
	public static LdapLoginDto createByFullUserDn(String _fullDn, String _password) {
		final LdapLoginDto dto = new LdapLoginDto();
		dto.setUserFullDn(_fullDn);
		dto.setPassword(_password);
		return dto;
	}

	/**
	 * The escaped screen name is derived once here; setting the screen name later does not refresh
	 * it.
	 */
	public LdapLoginDto(String _screenName, String _password) {
		setScreenName(_screenName);
		setPassword(_password);
		initializeScreenNameLdapCompatible();
	}

	private LdapLoginDto() {
		// not to be externally constructed
	}

	/**
	 * Must run after the screen name is set, since it reads that field.
	 */
	private void initializeScreenNameLdapCompatible() {
		setScreenNameLdapCompatible(convertToLdapCompatibleName(getScreenName()));
	}

	/**
	 * Escapes a single character of a name.
	 * 
	 * The characters < > " + , ; and \ are escaped with a leading backslash;
	 * every other character is encoded as an LDAP filter value.
	 */
	private static String escapeChar(final char c) {
		// Each of these characters gets a backslash; any other character goes through
		// Filter.encodeValue, so one input char can become several output chars.
		switch (c) {
		case '<':
			return "\\<";
		case '>':
			return "\\>";
		case '"':
			return "\\\"";
		case '+':
			return "\\+";
		case ',':
			return "\\,";
		case ';':
			return "\\;";
		case '\\':
			return "\\\\";
		default:
			return Filter.encodeValue(String.valueOf(c));
		}
	}

	/**
	 * Escapes every character of the given name with {@link #escapeChar(char)}.
	 * 
	 * @param originalName
	 * @return the escaped name
	 */
	public static String convertToLdapCompatibleName(final String originalName) {

		// A null name throws here; an empty name gives an empty string. For example "a,b" becomes
		// "a\,b".
		final StringBuffer convertedString = new StringBuffer();
		for (int i = 0; i < originalName.length(); i++) {
			final String convertedChar = escapeChar(originalName.charAt(i));
			convertedString.append(convertedChar);
		}

		return convertedString.toString();
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getScreenNameLdapCompatible() {
		return screenNameLdapCompatible;
	}

	public void setScreenNameLdapCompatible(String screenNameLdapCompatible) {
		this.screenNameLdapCompatible = screenNameLdapCompatible;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getUserFullDn() {
		return userFullDn;
	}

	public void setUserFullDn(String userFullDn) {
		this.userFullDn = userFullDn;
	}
}
