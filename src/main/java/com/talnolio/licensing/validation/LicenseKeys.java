/*
 * Holds string constants for license attribute keys, plus three VALUE_ constants whose names mark
 * them as attribute values rather than keys. The class is abstract and has only static members, so
 * it cannot be instantiated directly and its constants are read by class name.
 */
package com.talnolio.licensing.validation;

import play.core.enhancers.PropertiesEnhancer;

@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public abstract class LicenseKeys {
   static public final String KEY_TYPE = "Type";
   static public final String KEY_LIMITED = "limited";
   static public final String KEY_ENTERPRISE = "enterprise";
   static public final String KEY_COMMERCIAL = "commercial";
   static public final String VALUE_EVALUATION = "evaluation";
   static public final String VALUE_MANAGED = "managed";
   static public final String VALUE_DEDICATED = "dedicated";
   static public final String KEY_OVERRIDE = "override";
   static public final String KEY_PRODUCT = "Product";
   static public final String KEY_VALID_FROM = "validFrom";
   static public final String KEY_VALID_UNTIL = "validUntil";
   /**
    * Key strings mix capitalized (Name, Seats) and camelCase (validFrom, uid) spellings, so each
    * must be used exactly as written here.
    */
   static public final String KEY_NAME = "Name";
   static public final String KEY_EMAIL = "Email";
   static public final String KEY_UID = "uid";
   static public final String KEY_ORGANIZATION = "Organization";
   static public final String KEY_SEATS = "Seats";
   static public final String KEY_LIMITED_UNTIL = "limitedUntil";
   static public final String KEY_LIMITED_FROM = "limitedFrom";
   static public final String KEY_VALID_DAYS = "validDays";
   static public final String KEY_ORDER_ID = "OrderId";
}
