package com.talnolio.ls.validation;

/**
 * The license has no free seat left.
 */
public class NoFreeSeatLicenseException extends Exception {
}
