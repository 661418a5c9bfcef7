/*
 * Deadbolt handler for the admin web pages, which treats the session's "email" key as the
 * logged-in user and lets a signed remember cookie restore that key. getSubject turns the session
 * email into a LicenseServerUser, and beforeAuthCheck sends visitors without one to login.
 * onAuthFailure routes each failure to the activation page, login or dashboard, depending on
 * activation state and whether a subject exists.
 */
package com.talnolio.ls.security;

import be.objectify.deadbolt.core.models.Subject;
import be.objectify.deadbolt.java.AbstractDeadboltHandler;
import be.objectify.deadbolt.java.DynamicResourceHandler;

import com.talnolio.ls.commons.ActivationStore;

import models.LicenseServerUser;

import org.apache.commons.lang3.StringUtils;

import play.api.libs.Crypto;
import play.libs.F;
import play.mvc.Http;
import play.mvc.Result;

@SuppressWarnings("Convert2Diamond")
public class SecurityHandler extends AbstractDeadboltHandler {
    /**
     * A null result lets Deadbolt continue with its check; any other result is sent in its place.
     */
    public F.Promise<Result> beforeAuthCheck(Http.Context context) {
        String username = context.session().get("email");
        if(username == null) {
            return F.Promise.pure(redirect(controllers.routes.Application.login()));
        } else {
            return F.Promise.pure(null);
        }
    }

    @Override
    public F.Promise<Subject> getSubject(final Http.Context context) {
        // A valid remember cookie overwrites the session email before it is read, so the cookie's
        // user takes effect.
        Http.Cookie remember = context.request().cookies().get("remember");
        if (remember != null) {
            Cookie cookie = new Cookie(remember.value());
            if (cookie.isValid()) {
                context.session().put("email", cookie.getUsername());
            }
        }

        final String username = context.session().get("email");
        if(username == null) {
            return F.Promise.pure(null);
        }

        context.request().setUsername(username);

        return F.Promise.pure(LicenseServerUser.findByEmail(username));
    }

    @Override
    public F.Promise<Result> onAuthFailure(Http.Context context, String content) {
        // Activation is checked first, so without a valid activation every failure goes to the
        // activation page. The subject lookup waits at most 10000 ms.
        if (!ActivationStore.isValid()) {
            return F.Promise.pure(redirect(controllers.routes.Activation.index()));
        } else if (getSubject(context).get(10000) == null) {
            return F.Promise.pure(redirect(controllers.routes.Application.login()));
        }

        return F.Promise.pure(redirect(controllers.routes.Dashboard.index()));
    }

    @Override
    public DynamicResourceHandler getDynamicResourceHandler(Http.Context context) {
        return null;
    }

    /**
     * A remember-cookie value of the form "username-signature", where the signature is Crypto.sign
     * of the username with the application secret.
     */
    public static class Cookie {
        private String content;

        public Cookie(final String content) {
            this.content = content;
        }

        public static Cookie makeCookie(final String username) {
            return new Cookie(username + "-" + Crypto.sign(username));
        }

        /**
         * StringUtils.split drops empty tokens, so a username containing "-" splits into more than
         * two parts and never validates: "ann-sig" gives two parts, "a-b-sig" gives three.
         */
        public boolean isValid() {
            String[] parts = StringUtils.split(content, "-");
            if (parts.length != 2) {
                return false;
            }

            return Crypto.sign(parts[0]).equals(parts[1]);
        }

        /**
         * Returns the text before the first "-" without checking the signature, so call isValid
         * first.
         */
        public String getUsername() {
            return StringUtils.split(content, "-")[0];
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
