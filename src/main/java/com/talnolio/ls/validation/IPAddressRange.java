/*
 * Declares a field-level Bean Validation constraint, kept at runtime and checked by
 * IPAddressRangeValidator, which Play forms label with the constraint.ipaddressrange key.
 */
package com.talnolio.ls.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

import play.core.enhancers.PropertiesEnhancer;
import play.data.Form;

/**
 * Validator interface to check for IP range mask
 */
@Target({ ElementType.FIELD } )
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = IPAddressRangeValidator.class)
@PropertiesEnhancer.GeneratedAccessor @PropertiesEnhancer.RewrittenAccessor
@Form.Display(name = "constraint.ipaddressrange")
public @interface IPAddressRange {
	// The default message states the expected form: four dotted numbers from 0 to 255, a slash,
	// then a prefix length from 1 to 32.
	String message() default "Incorrect IP range format; required: \"0-255.0-255.0-255.0-255/1-32\" ";
	// Bean Validation requires groups and payload members on every constraint annotation.
	Class<?>[] groups() default {};
	Class<? extends Payload>[] payload() default {};
}
