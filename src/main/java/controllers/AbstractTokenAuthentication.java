/*
 * Wraps a Play action so the request reaches the wrapped action only when its token query
 * parameter belongs to a stored user who holds the permission given to the constructor. Three
 * checks run in order: the token is present, a user matches it, and that user holds the
 * permission. The first check that fails ends the request with a forbidden or unauthorized result.
 */
package controllers;

import java.util.Map;

import models.LicenseServerUser;
import models.Permission;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;

@PropertiesEnhancer.GeneratedAccessor @PropertiesEnhancer.RewrittenAccessor
public abstract class AbstractTokenAuthentication extends Action.Simple {

	protected static final Logger log = LoggerFactory.getLogger(AbstractTokenAuthentication.class);

	/**
	 * The permission a matched user must hold, set once through the constructor.
	 */
	private Permission permission;

	public AbstractTokenAuthentication(Permission _permission) {
		permission = _permission;
	}
	
	@Override
	public F.Promise<Result> call(Http.Context ctx) throws Throwable {
		
		Map<String, String[]> params = ctx.request().queryString();
		if (!params.containsKey("token")) {
			log.debug("No REST API token specified => request not authorized!");
			return F.Promise.pure(Results.forbidden("Please specify token."));
		}
		
		// If the token parameter appears more than once, only its first value is looked up.
		LicenseServerUser user = LicenseServerUser.find
			.where()
				.eq("token", params.get("token")[0])
			.findUnique();
		
		if (user == null) {
			log.debug("REST API token not matching any users => request not authorized!");
			return F.Promise.pure(Results.forbidden("Incorrect REST API token."));
		}
		
		if (!user.getPermissions().contains(this.permission)) {
			log.debug("This user is not authorized for privilege: " + this.permission);
			return F.Promise.pure(Results.unauthorized("Unauthorized."));
		}
		
		// delegate is the wrapped action, reached only after all three checks pass.
		return delegate.call(ctx);

	}

}
