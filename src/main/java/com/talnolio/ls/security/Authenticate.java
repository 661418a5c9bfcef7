/*
 * Guards license-client requests by checking, in order, the posted token, installation guid,
 * product, email, failover role, subnet and client signature, and answering most failures with an
 * HTTP 200 JSON error body. A passing request resolves or creates a RebelUser and a RebelClient
 * keyed by the guid, and rewrites the client row when its reported fields change. It then puts the
 * token, client, email and product into ctx.args for the wrapped action. That action runs through
 * callWithOptimisticLockRecovery, which retries it after a random pause when an optimistic locking
 * failure surfaces. Later steps read the access token and license type found by earlier ones, so
 * the checks depend on their order.
 */
package com.talnolio.ls.security;

import com.avaje.ebean.Ebean;
import com.talnolio.licensing.JRebelToLicenseServer2PublicKey;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Configuration;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.service.FailoverManager;
import com.talnolio.ls.util.ByteUtil;
import com.talnolio.ls.util.IpUtil;
import com.talnolio.ls.util.MiscUtil;

import java.util.Date;

import javax.persistence.OptimisticLockException;

import models.AccessGroup;
import models.AccessToken;
import models.Product;
import models.RebelClient;
import models.RebelClientConfirmation;
import models.RebelUser;

import org.apache.commons.lang.math.RandomUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.Play;
import play.api.PlayException;
import play.api.mvc.Headers;
import play.data.DynamicForm;
import play.data.Form;
import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

import scala.collection.Iterator;
import scala.collection.immutable.List;

@SuppressWarnings("Convert2Diamond")
public class Authenticate extends Action.Simple {
    private static final Logger log = LoggerFactory.getLogger(Authenticate.class);

	/**
	 * The first failed check returns its own JSON response at once, and later steps never run.
	 */
	@Override
	public F.Promise<Result> call(Http.Context ctx) throws Throwable {
        // Runs only when trace logging and the request-logging setting are both on; each header is
        // logged with the value headers.get returns for its key.
        if(log.isTraceEnabled() && Configuration.isLogHttpRequests()) {
            Headers headers = ctx._requestHeader().headers();
            List<String> keyList = headers.keys().toList();

            Iterator<String> keyIterator = keyList.iterator();
            log.debug("request.host : " + ctx.request().host());
            log.debug("request.remoteAddress : " + ctx.request().remoteAddress());
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                String val = headers.get(key).get();
                log.debug("request-header " + key + " : " + val);
            }
        }
        // Form.form().bindFromRequest() reads the request from Http.Context.current, so the
        // context must be set before binding.
        Http.Context.current.set(ctx);
        DynamicForm data = Form.form().bindFromRequest();
        String tokenParam = data.get("token");
        // A missing token yields the invalid-credentials response, while a missing guid below
        // yields missing-credentials.
        if (tokenParam == null) {
            log.info("Unauthorized request from ip {} - access token is null!", ctx.request().remoteAddress());
            return F.Promise.pure(ok(SimpleJsonResponse.getInvalidCredentialsResponse().toJson()));
        }
        String installationGuid = data.get("guid");
        if (installationGuid == null) {
            log.info("Unauthorized request from ip {} - installationGuid is null!", ctx.request().remoteAddress());
            return F.Promise.pure(ok(SimpleJsonResponse.getMissingCredentialsResponse().toJson()));
        }

        // Only URIs containing "/agent/" name their product; all other paths keep the default
        // constant set on the next line.
        String uri = ctx.request().uri();
        Product product = Product.JRebel;
        if(uri.contains("/agent/")) {
            // Any exception from Product.valueOf, such as for an absent or unknown name, ends the
            // request with the missing-product response.
            try {
                product = Product.valueOf(data.get("product"));
            } catch(Exception e) {
                return F.Promise.pure(ok(SimpleJsonResponse.getMissingProductResponse().toJson()));
            }
        }

        // Tokens are looked up per product. When none matches but the string is a known access
        // group's token, the client gets seats-exhausted; otherwise it gets invalid-credentials.
        AccessToken accessToken = AccessToken.findByToken(tokenParam, product);
        if(accessToken == null) {
            AccessGroup accessGroup = AccessGroup.findByToken(tokenParam);
            if(accessGroup == null){
                log.info("Unauthorized request from ip {} for {} - access group {} not found!",
                        ctx.request().remoteAddress(),
                        product,
                        tokenParam);
                return F.Promise.pure(ok(SimpleJsonResponse.getInvalidCredentialsResponse().toJson()));
            }else{
                log.info("Unauthorized request from ip {} for {} - access token {} not found!",
                        ctx.request().remoteAddress(),
                        product,
                        tokenParam);
                return F.Promise.pure(ok(SimpleJsonResponse.getSeatsExhaustedResponse().toJson()));
            }
        }

        // The email comes from the definedUserId field, lowercased, and may be null.
        String userEmail = getUserEmail(data);
        log.debug("userEmail {}", userEmail);

        // The license type comes from the token's group. A managed group demands an email, and any
        // email that is given, for any type, must pass EmailValidator.
        LicenseType licenseType = LicenseType.fromCode(accessToken.getGroup().getLicenseType());
        if(LicenseType.LS_MANAGED.equals(licenseType) && userEmail == null) {
            log.info("Unauthorized request from ip {} for {} - Email required for Managed token {} for",
                    ctx.request().remoteAddress(),
                    product,
                    accessToken);
            return F.Promise.pure(ok(SimpleJsonResponse.getEmailRequiredResponse().toJson()));
        }else if(userEmail != null && !EmailValidator.getInstance().isValid(userEmail)) {
            log.info("Unauthorized request from ip {} for {} - Email {} invalid",
                    ctx.request().remoteAddress(),
                    product,
                    userEmail);
            return F.Promise.pure(ok(SimpleJsonResponse.getInvalidEmailResponse().toJson()));
        }

        // A failover instance serves only while it sees the primary as down; a primary always
        // passes.
        if(!isFailoverAllowedToServeRequests()) {
            log.info("Unauthorized request from ip {} for {} - Failover not allwed to serve requests!",
                    ctx.request().remoteAddress(),
                    product);
            return F.Promise.pure(ok(SimpleJsonResponse.getFailoverNotAllowedResponse().toJson()));
        }

        // The subnet check applies only when the group has a non-blank CIDR mask; the client
        // address is derived by IpUtil.clientIpFromXff from the remote address.
        String remoteAddress = IpUtil.clientIpFromXff(Http.Context.current().request().remoteAddress());
        String subnetCidr = accessToken.getGroup().getSubnetMask();
        if (subnetCidr != null && !subnetCidr.trim().isEmpty() && !IpUtil.isIpInRange(remoteAddress, subnetCidr)) {
            log.info("Unauthorized request from ip {} for {} - Invalid subnet for token {}",
                    ctx.request().remoteAddress(),
                    product,
                    accessToken);
            return F.Promise.pure(ok(SimpleJsonResponse.getInvalidSubnetResponse().toJson()));
        }

        String nowString = data.get("clientTime");
        String signatureBase64 = data.get("signature");
        // Signature checking is skipped when the application runs in test mode; otherwise
        // clientTime and signature must verify against the guid.
        if(!Play.application().isTest()) {
            if (!validateClientSignature(installationGuid, nowString, signatureBase64)) {
                log.error("Unauthorized request from ip {} for {} - Client signature validation failed!",
                    ctx.request().remoteAddress(),
                    product);
                return F.Promise.pure(ok(SimpleJsonResponse.getSignatureErrorResponse().toJson()));
            }
        }

        String username = data.get("username");
        String version = data.get("rebelVersion");

        // Users are resolved in this order: the user found by email, else the client's own user,
        // else a new active user saved with the possibly null email.
        RebelUser rebelUser = null;
        if(userEmail != null) {
            rebelUser = RebelUser.findByEmail(userEmail, false);
        }
        RebelClient rebelClient = RebelClient.findByGUID(installationGuid);

        // A PENDING client is answered before any user is created or any row is changed.
        if (rebelClient != null && RebelClientState.PENDING.equals(rebelClient.getState())) {
            log.debug("Client state PENDING for Rebel {} for {}", rebelClient, product);
            SimpleJsonResponse response = SimpleJsonResponse.getRebelClientPendingResponse();
            return F.Promise.pure(ok(response.toJson()));
        }

        // A stored client must link to a user; one without is treated as an unfinished data
        // migration and answered with HTTP 500, the only non-200 error in this method.
        if(rebelClient != null && rebelClient.getRebelUser() == null) {
            log.error(
                    "Unauthorized request from ip {} for {} - The database migration is not finished!",
                    ctx.request().remoteAddress(),
                    product);
            return F.Promise.pure(internalServerError("The database migration is not finished"));
        }

        // A mismatch is only logged. The email-found user is used from here on, while an existing
        // client keeps its stored user link, since the update below touches only username, version
        // and ip.
        if(rebelClient != null && rebelUser != null && !rebelClient.getRebelUser().equals(rebelUser)) {
            log.warn("rebel user [id='{}'] found by email is not equal to one [id='{}'] in the rebel client for {}",
                    rebelUser.getId(),
                    rebelClient.getRebelUser().getId(),
                    product);
        }

        if(rebelClient != null && rebelUser == null) {
            rebelUser = rebelClient.getRebelUser();
        }

        // The new user is saved at once, before the client row created below links to it.
        if(rebelUser == null) {
            rebelUser = new RebelUser();
            rebelUser.setCreatedAt(new Date());
            rebelUser.setIsActive(true);
            rebelUser.setEmail(userEmail);
            rebelUser.save();
        } else if(!rebelUser.getIsActive() && licenseType.equals(LicenseType.LS_MANAGED)) {
            SimpleJsonResponse response;
            if(rebelUser.isRenamed()) {
                response = SimpleJsonResponse.getRebelUserRenamedResponse(rebelUser.getRenamedTo());
            } else {
                response = SimpleJsonResponse.getRebelUserBlockedResponse(rebelUser.getEmail());
            }

            log.info("Unauthorized request from ip {} for {} - {}",
                ctx.request().remoteAddress(),
                product,
                response.toString());

            return F.Promise.pure(ok(response.toJson()));
        } else {
            // An expired activation for this client stores TIMED_OUT via updateState and ends the
            // request.
            if(RebelClientConfirmation.isActivationExpired(rebelClient)){
                rebelClient.updateState(RebelClientState.TIMED_OUT);
                SimpleJsonResponse response = SimpleJsonResponse.getRebelClientTimedout();

                log.info("Unauthorized request from ip {} for {} = {}",
                    ctx.request().remoteAddress(),
                    product,
                    response.toString());

                return F.Promise.pure(ok(response.toJson()));
            }

            // This check uses the access token's license type, whereas the checks above used the
            // group's.
            if (isRebelClientLimitExceeded(product, rebelUser, rebelClient, accessToken.getLicenseType())) {
                SimpleJsonResponse response = SimpleJsonResponse.getRebelClientsLimitExceeded();

                log.info("Unauthorized request from ip {} for {} : {}",
                    ctx.request().remoteAddress(),
                    product,
                    response.toString());

                return F.Promise.pure(ok(response.toJson()));
            }

            // A user first seen without an email gets it filled in once a request carries one; an
            // existing email is not overwritten here.
            if(rebelUser.getEmail() == null) {
                rebelUser.setEmail(userEmail);
                rebelUser.save();
            }
        }

        // A first request from a guid creates the client in state NEW. A failed save is only
        // logged, so the unsaved object still goes into ctx.args and the delegate still runs.
        if (rebelClient == null) {
            try {
                rebelClient = new RebelClient();
                rebelClient.setInstallationGuid(installationGuid);
                rebelClient.setIp(remoteAddress);
                rebelClient.setUsername(username);
                rebelClient.setVersion(version);
                rebelClient.setRebelUser(rebelUser);
                rebelClient.setState(RebelClientState.NEW.getCode());
                rebelClient.setProduct(product);
                log.info("Trying to create and save new RebelClient client [installationGuid = {}] for {}", installationGuid, product);
                rebelClient.save();
            }
            catch (Exception e){
                log.info("Caught exception while trying to create a new rebel_client during " +
                        "authentication for {}. Trying to proceed.Exception-class = {}; installationGuid = {}; exception: {}",
                        product, e.getClass().getName(), installationGuid, e.toString());
            }
        } else {
            // The row is rewritten only when a non-null username, version or address differs from
            // the stored one. Example: stored version "6.0" with the request's version null and
            // the same ip means no update, while a request version "6.1" triggers one.
            boolean hasChangesToRebelFields = false;

            if(username != null && !username.equals(rebelClient.getUsername())) {
                hasChangesToRebelFields = true;
            }

            if(version != null && !version.equals(rebelClient.getVersion())) {
                hasChangesToRebelFields = true;
            }

            if(remoteAddress != null && !remoteAddress.equals(rebelClient.getIp())) {
                hasChangesToRebelFields = true;
            }

            if(hasChangesToRebelFields) {
                log.debug("Updating rebel_client row due to changes in data for {} " +
                    "(installationGuid = {}, rebel.id = {}, username = {}, version = {}, ip = {}", product,
                    rebelClient.getInstallationGuid(),
                    rebelClient.getId(),
                    username,
                    version,
                    remoteAddress);
                try {
                    // This plain SQL update leaves the loaded entity's fields and version
                    // untouched. A null username or version keeps the stored one.
                    Ebean.createSqlUpdate("UPDATE rebel_client SET username = :username, version = :version, ip = :ip WHERE id = :rebelId")
                        .setParameter("username", username != null ? username : rebelClient.getUsername())
                        .setParameter("version", version != null ? version : rebelClient.getVersion())
                        .setParameter("ip", remoteAddress)
                        .setParameter("rebelId", rebelClient.getId()).execute();
                } catch (Exception e) {
                    log.info("Caught exception while trying to do low-level update rebel's fields during " +
                            "authentication for {}. Trying to proceed. Exception-class = {}; installationGuid = {}; rebel.id = {}, exception: {}",
                            product, e.getClass().getName(), installationGuid, rebelClient.getId(), e.toString());
                }
            }
        }
        // These args feed the delegate: "token" is the AccessToken, "rebel" the RebelClient,
        // "definedUserId" the lowercased email or null, and "product" the resolved Product.
        ctx.args.put("token", accessToken);
        ctx.args.put("rebel", rebelClient);
        ctx.args.put("definedUserId", userEmail);
        ctx.args.put("product", product);
        return callWithOptimisticLockRecovery(ctx);
	}

    /**
     * Lowercasing makes the same address in any letter case map to one lookup key; a null field
     * stays null.
     */
    private String getUserEmail(final DynamicForm data) {
        String email = data.get("definedUserId");
        if(email != null) {
            email = email.toLowerCase();
        }

        return email;
    }

    /**
     * Floating licenses return false at once, and the other paths below also return false.
     */
    private boolean isRebelClientLimitExceeded(Product product, RebelUser rebelUser, RebelClient rebel, LicenseType licenseType) {
        if(LicenseType.LS_FLOATING.equals(licenseType)){
            return false;
        }
        // the active client count is only logged, no limit is enforced
        if(rebel == null) {
            int count = RebelClient.findActiveCount(product, rebelUser.getId());
            log.debug("isRebelClientLimitExceeded - RebelUser {} - RebelClient {} - Active clients last 30 days {}",
                    rebelUser,
                    rebel, count);
            return false;
        }

        return false;
    }

    /**
     * Calls the delegate action, retrying it when an optimistic locking error occurs (up to five attempts).
     */
    private F.Promise<Result> callWithOptimisticLockRecovery(Http.Context ctx) throws Throwable {
        // counter tracks consecutive optimistic-lock failures. gotException is reset on each pass,
        // so the finally block acts only when that pass caught a retryable failure.
        int counter = 0;
        boolean gotException = false;
        while(true) {
            try {
                gotException = false;
                // Success returns directly. An exception of any other type passes straight out,
                // because gotException is then false and the finally block does nothing.
                return delegate.call(ctx);
            } catch (OptimisticLockException e) {
                counter++;
                gotException = true;
                // lease_id is read from ctx.args only for logging and may be null.
                Long leaseId = (Long) ctx.args.get("lease_id");
                String path = ctx._requestHeader().path();

                log.info("callWithOptimisticLockRecovery ended with unwrapped OptimisticLockException; will try again (lease.id = {}; path = {}; consecutive exception # {})",
                    leaseId,
                    path,
                    counter);
                log.debug("callWithOptimisticLockRecovery exception (lease.id = " + leaseId + ") stack trace: ", e);
            } catch (PlayException.ExceptionSource ex) {
                // Only a cause whose class is exactly OptimisticLockException counts, so a
                // subclass cause is rethrown like any other wrapped exception.
                if (ex.cause != null && ex.cause.getClass().equals(OptimisticLockException.class)) {
                    counter++;
                    gotException = true;
                    Long leaseId = (Long) ctx.args.get("lease_id");
                    String path = ctx._requestHeader().path();

                    log.info("callWithOptimisticLockRecovery ended with OptimisticLockException wrapped by Play; will try again (lease.id = {}; path = {}; consecutive exception # {})",
                        leaseId,
                        path,
                        counter);
                    log.debug("callWithOptimisticLockRecovery exception was: {} ; wrapped exception is: {}",
                        ex.toString(),
                        ex.cause.toString());
                    log.debug("callWithOptimisticLockRecovery exception (lease.id = " + leaseId + ") stack trace: ", ex.cause);
                } else {
                    log.info("callWithOptimisticLockRecovery ended with wrapped Play exception: ", ex.cause);
                    log.debug("Exception within callWithOptimisticLockRecovery:", ex);
                    // gotException is still false here, so the finally block lets this exception
                    // propagate unchanged.
                    throw ex;
                }
            } finally {
                // The return inside finally ends the loop on the fifth consecutive failure with
                // the optimistic-locking JSON response. Example: failures on passes one to four
                // each sleep and retry, and the fifth gives up.
                if(gotException) {
                    if (counter >= 5) {
                        log.info("Permanent server-side optimistic locking error.. giving up");
                        log.debug("Permanent server-side optimistic locking error - stack trace: ", new Exception("/synthetic exception for showing stack trace/"));
                        return F.Promise.pure(ok(SimpleJsonResponse.getOptimisticLockingExceptionResponse().toJson()));
                    } else {
                        // RandomUtils.nextInt(500) yields 0 to 499, so each pause lasts 100 to 599
                        // ms, which spreads competing retries apart.
                        int sleepMilliseconds = 100 + RandomUtils.nextInt(500);
                        log.debug("Optimistic locking exception for request from " + Http.Context.current().request().remoteAddress() + " .. trying again in " + sleepMilliseconds);
                        MiscUtil.sleep(sleepMilliseconds);
                    }
                }
            }
        }
    }

    /**
     * A non-failover instance always serves; a failover instance serves only when FailoverManager,
     * after rechecking, reports the primary down.
     */
    private boolean isFailoverAllowedToServeRequests() {
		if(FailoverManager.amIFailover()) {
            return FailoverManager.getInstance().isPrimaryDownWithRechecking();
        } else {
            return true;
        }
    }

    /**
     * The checked string is the guid and clientTime joined by ";": guid "g1" with clientTime
     * "1700" gives "g1;1700". A null part concatenates as the text "null", and ByteUtil decodes
     * the Base64 signature.
     */
    protected static boolean validateClientSignature(String installationGuid, String nowString, String signatureBase64){
        String clientSignedString = installationGuid + ";" + nowString;
        byte[] signature = ByteUtil.base64ToBytes(signatureBase64);

        log.debug("String probably signed by the client : " + clientSignedString);

        return JRebelToLicenseServer2PublicKey.validateSignature(clientSignedString, signature);
    }
}
