package com.talnolio.ls.validation;

/**
 * The access token has no unused seat left.
 */
public class NoFreeSeatTokenException extends Exception {
}
