/*
 * Decides whether a client of a managed license may take or keep a seat, and runs cleanup passes
 * over active seat reservations. prepareAndReserveSeat checks the token and client state and looks
 * up the user's active reservation for the product. When a new seat may be needed it passes to
 * doReserveSeat, which checks the holder's offline lease, the minimum reservation age and e-mail
 * confirmation before revoking the old reservation and saving a new one.
 * removeDuplicateSeatReservations and deactivateSurplusReservations are separate passes that keep
 * at most one active reservation per user, client and product, and no more reservations than
 * seats.
 */
package com.talnolio.ls.util;

import com.google.common.base.Function;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.Constants;
import com.talnolio.ls.Global;
import com.talnolio.ls.commons.ActivationStore;
import com.talnolio.ls.dto.json.SimpleJsonResponse;
import com.talnolio.ls.dto.reporting.SeatAcquiredEvent;
import com.talnolio.ls.enums.RebelClientState;
import com.talnolio.ls.util.email.MailService;
import com.talnolio.ls.util.email.MailServiceFactory;
import com.talnolio.ls.util.email.MailServiceNotConfiguredException;

import controllers.routes;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.AccessToken;
import models.Lease;
import models.License;
import models.Product;
import models.RebelClient;
import models.RebelClientConfirmation;
import models.RebelUser;
import models.SeatReservation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.mvc.Http;

public class SeatReservationUtil {

	private static final Logger log = LoggerFactory.getLogger(SeatReservationUtil.class);

	/**
	 * Mutable static switches: when set, doReserveSeat skips the confirmation mail step or the
	 * minimum-age check for every caller in the JVM.
	 */
	private static boolean TEST_DISABLE_MAIL_CONFIRMATION = false;
	private static boolean TEST_DISABLE_TIME_VALIDATION = false;

	/**
	 * Only the first reserve request may take a seat away from another client or hand out a fresh
	 * one. A later request that does not match the holding client gets the seat-reserved response,
	 * and so does one that finds no reservation at all.
	 */
	public static SimpleJsonResponse prepareAndReserveSeat(boolean isFirstReserveReq, AccessToken accessToken, RebelClient rebelClient) {

		LicenseType licenseType = accessToken.getLicenseType();
		if(!LicenseType.LS_MANAGED.equals(licenseType)) {
			throw new
						RuntimeException("can't reserve a seat for non managed license");
		}
		
		if (RebelClientState.PENDING.equals(rebelClient.getState())) {
			return SimpleJsonResponse.getRebelClientPendingResponse();
		}

		RebelUser rebelUser = rebelClient.getRebelUser();
		SeatReservation activeSeatReservation =
				SeatReservation.findActive(rebelUser, accessToken.getProduct());
		Calendar now = Calendar.getInstance();
		if (activeSeatReservation != null) {
			// The reservation is refreshed before its client and timestamps are read.
			activeSeatReservation.refresh();
            // active reservation to same client => update updatedAt
			if (rebelClient.getId().equals(activeSeatReservation.getRebelClient().getId())) {
				// Only updatedAt moves, so reservedAt keeps its age for the minimum-time check,
				// while deactivateSurplusReservations treats this reservation as recently used.
				activeSeatReservation.setUpdatedAt(new Date());
				activeSeatReservation.save();
				return SimpleJsonResponse.getSuccessResponse();
			}

            // active reservation to another client
            else if (isFirstReserveReq) {
                // The lease looked up belongs to the client that holds the seat, not the one
                // asking, so an offline lease on the holder can block the move.
                Lease activeLease = Lease.findUniqueActiveByRebel(activeSeatReservation.getRebelClient().getId());
				return doReserveSeat(accessToken, rebelClient, rebelUser, activeSeatReservation, activeLease, now);
			}
		} else if (isFirstReserveReq) { // no reservation => give out a seat
			return doReserveSeat(accessToken, rebelClient, rebelUser, null, null, now);
		}
		return SimpleJsonResponse.getSeatReservedResponse();
	}

	private static SimpleJsonResponse doReserveSeat(AccessToken accessToken, RebelClient rebelClient, RebelUser rebelUser,
															SeatReservation activeSeatReservation, Lease activeLease, Calendar now) {

		// With no active reservation, activeLease is null here, so this check passes and only the
		// save path below runs.
		if (isValidLeaseForSeatReservation(activeLease, now)) {
			if (activeSeatReservation != null && !TEST_DISABLE_TIME_VALIDATION) {
				// Age is now minus reservedAt in milliseconds; a reservation exactly at the limit
				// still counts as too recent, because the test is less than or equal.
				if (now.getTimeInMillis() - activeSeatReservation.getReservedAt().getTime() <= Constants.MINIMAL_SEAT_RESERVATION_TIME) {
					log.warn("can't reserve seat: the seat was reserved less than a hour ago for user {}", rebelUser.getEmail());
					return SimpleJsonResponse.getSeatReservedLessThanHourAgoResponse();
				}
			}

			RebelClientState state = rebelClient.getState();
			if (activeSeatReservation != null) {
				if (TEST_DISABLE_MAIL_CONFIRMATION) {
					log.warn("Mail confirmation disabled!!!");
				}

				// Every client of the user is checked, including the requesting one, so any
				// pending client stops the move.
				if (hasPendingConfirmation(rebelUser)) { // TODO: also return RebelClientPending even if this is rebelClient #2
					log.debug("User {} has pending email confirmation", rebelUser);
					return SimpleJsonResponse.getRebelClientPendingResponse();
				}

				// Send activation mail for the new client (see TODOs for explanation)
				if ((RebelClientState.NEW.equals(state) || RebelClientState.TIMED_OUT.equals(state)) && !TEST_DISABLE_MAIL_CONFIRMATION) {
					// TODO: mark rebelClient #2 where #1 is the one that had the existing seat reservation
					rebelClient.updateState(RebelClientState.PENDING);
					// The client is already PENDING when the mail is sent, so a failed send leaves
					// it in that state and the error response is returned.
					boolean isSent = createAndSendConfirmationEmail(rebelClient);
					if (!isSent) {
						return getMailConfirmationErrorResponse();
					}
					return SimpleJsonResponse.getRebelClientPendingResponse();
				}
				// TODO: If rebelClient #2's state == PENDING then => getRebelClientPendingResponse instead of reserving seat

				// revoke existing seat reservation from other client
				activeSeatReservation.revoke();
				// TODO: reserve the seat to rebelClient #2 if #2 has _not_ accidentally unlocked the seat and created this same scenario if it's original admin
			}

			SeatReservation reservation = new SeatReservation();
			reservation.setRebelClient(rebelClient);
			reservation.setRebelUser(rebelUser);
			reservation.setAccessToken(accessToken);
			reservation.setIsActive(true);
			reservation.setReservedAt(new Date());
			// Both timestamps get the same value, so the new reservation starts with equal
			// reservedAt and updatedAt.
			reservation.setUpdatedAt(reservation.getReservedAt());
			reservation.save();
			log.info("Giving out a new SeatReservation: {}", reservation.toString());
			Global.sendTrackingMessage(new SeatAcquiredEvent(reservation));

			return SimpleJsonResponse.getSuccessResponse();
		} else {
			log.warn("can't reserve seat: client has offline seat active", rebelUser.getEmail());
			return SimpleJsonResponse.getSeatReservedOfflineLeaseExistsResponse();
		}
	}

	/**
	 * Scans every client without stopping early; the result is true if at least one client is
	 * PENDING.
	 */
	private static boolean hasPendingConfirmation(RebelUser rebelUser) {
		boolean isPending = false;
		for (RebelClient client : rebelUser.getRebelClients()) {
			if (client.getState().equals(RebelClientState.PENDING)) {
				isPending = true;
			}
		}
		return isPending;
	}

	// an active offline lease blocks the reservation unless it has expired
	private static boolean isValidLeaseForSeatReservation(Lease activeLease, Calendar now) {
		// Worked cases: no lease gives true; an online lease gives true; an offline lease whose
		// validUntil is before now gives true; an offline lease still valid gives false.
		if (activeLease == null) {
			return true;
		}
		if (activeLease.getOffline() && now.after(activeLease.getValidUntil())) {
			return true;
		}

		return !activeLease.getOffline();
	}

	private static boolean createAndSendConfirmationEmail(RebelClient rebelClient) {
		// The confirmation is saved before the URL is built, so its token exists when the link is
		// made and when the user follows it.
		RebelClientConfirmation confirmation = new RebelClientConfirmation(rebelClient);
		confirmation.save();
		String userEmail = rebelClient.getRebelUser().getEmail();
		String product = rebelClient.getProduct().name();
		String userGuid = rebelClient.getInstallationGuid();
		String userIP = rebelClient.getIp();
		// The route is built with an empty token and made absolute from the current Play request,
		// so this needs an HTTP context; createTokenUrl then adds the real token.
		String URL = routes.RebelUsers.activateRebelClient("").absoluteURL(Http.Context.current().request());
		String confirmationUrl = MiscUtil.createTokenUrl(URL, confirmation.getConfirmationToken());
		log.info("sending email confirmation to {}", userEmail);

		try {
			String result = MailServiceFactory.getService().sendConfirmationMessage(userEmail, product, "", userGuid, userIP, confirmationUrl,
					ActivationStore.loadAndValidate().getEmail());
			// Any result other than MailService.SUCCESS counts as failure, the same as an
			// unconfigured mail service.
			if(!MailService.SUCCESS.equals(result)) {
				return false;
			}
			return true;
		} catch (MailServiceNotConfiguredException e) {
			log.error("Mail service is not configured", e);
			return false;
		}

	}

	private static SimpleJsonResponse getMailConfirmationErrorResponse() {
		return SimpleJsonResponse.getConfirmationMailFailed(ActivationStore.loadAndValidate().getEmail());
	}

	public static int removeDuplicateSeatReservations() {
		int nrRemovedTotal = 0;
		List<SeatReservation> activeReservations = SeatReservation.findAllActive();
		// Guava's Multimaps.index rejects null keys, so a reservation without a user throws here,
		// outside the try.
		Multimap<RebelUser, SeatReservation> reservationsPerUser = Multimaps.index(activeReservations, GroupBy.REBELUSER);
		for (Collection<SeatReservation> reservationsOneUser : reservationsPerUser.asMap().values()) {
			// A NullPointerException, such as from a reservation with no client, is logged and
			// skips the rest of that user's group; deduplication already done for that user stays
			// in effect.
			try {
				Multimap<RebelClient, SeatReservation> reservationsPerClientOneUser = Multimaps.index(reservationsOneUser, GroupBy.REBELCLIENT);
				for (Collection<SeatReservation> reservationsOneClientOneUser : reservationsPerClientOneUser.asMap().values()) {
					nrRemovedTotal += deduplicateUserEntries(reservationsOneClientOneUser);
				}
			} catch (NullPointerException e) {
				log.error(e.getMessage());
			}
		}
		if(nrRemovedTotal > 0) {
			log.info("Removing duplicate entries finished, nr removed: " + nrRemovedTotal);
		}
		return nrRemovedTotal;
	}

	/**
	 * Keeps the reservation with the latest reservedAt per product and revokes the rest, counting
	 * each revoke. Example: times 100, 200, 150 keep 200 and revoke 100 and 150, returning 2. On a
	 * tie, the one met later replaces the stored one.
	 */
	private static int deduplicateUserEntries(Collection<SeatReservation> reservations) {
		int nrRemoved = 0;
		Map<Product, SeatReservation> deduplicated = new HashMap<>();
		for (SeatReservation sr : reservations) {
			Product product = sr.getAccessToken().getProduct();
			if (deduplicated.containsKey(product)) {
				// duplicate entry
				long srInMap = deduplicated.get(product).getReservedAt().getTime();
				long srOutMap = sr.getReservedAt().getTime();
				if (srInMap > srOutMap) { // existing in Map is newer, revoke the current one
					sr.revoke();
				} else { // existing in Map is older
					// revoke it and then put newer to map
					deduplicated.get(product).revoke();
					deduplicated.put(product, sr);
				}
				++nrRemoved;
			} else {
				deduplicated.put(product, sr);
			}
		}
		return nrRemoved;
	}

	/**
	 * Example: 12 active reservations against 10 managed seats for a product gives 2 to
	 * deactivate; a product with fewer reservations than seats is skipped.
	 */
	public static void deactivateSurplusReservations() {
		int nrDeactivated = 0;
		for(Product product : Product.values()) {
			int nrReservations = SeatReservation.getReservedSeatCount(product);
			int nrSeats = License.getTotalSeatsCount(LicenseType.LS_MANAGED, product);
			int nrToDeactivate = nrReservations - nrSeats;
			if(nrToDeactivate > 0) {
				nrDeactivated += nrToDeactivate;
				deactivateSurplusReservations(product, nrToDeactivate);
			}
		}
		if(nrDeactivated > 0) {
			log.warn(String.format("Deactivated %d surplus SeatReservations (there were more SeatReservations than licenses).", nrDeactivated));
		}
	}

	private static void deactivateSurplusReservations(Product product, int nrToDeactivate) {
		// The nrToDeactivate active reservations for the product with the oldest updated_at are
		// picked, so the least recently refreshed seats are freed first.
		List<SeatReservation> reservations = SeatReservation.find
				.setMaxRows(nrToDeactivate).where().eq("t0.is_active", true).eq("accessToken.product", product)
				.orderBy("t0.updated_at").findList();
		for(SeatReservation sr : reservations) {
			// These are only marked inactive and saved, not revoked as in the other paths.
			sr.setIsActive(false);
			sr.save();
		}
	}

	/**
	 * Key functions passed to Multimaps.index to group reservations by user and then by client.
	 */
	private static class GroupBy {

		private static final Function<SeatReservation, RebelUser> REBELUSER =
				new Function<SeatReservation, RebelUser>() {
					@Override
					public RebelUser apply(SeatReservation seatReservation) {
						return seatReservation.getRebelUser();
					}
				};

		private static final Function<SeatReservation, RebelClient> REBELCLIENT =
				new Function<SeatReservation, RebelClient>() {
					@Override
					public RebelClient apply(SeatReservation seatReservation) {
						return seatReservation.getRebelClient();
					}
				};

	}

}
