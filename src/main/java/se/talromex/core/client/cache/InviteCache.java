package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talromex.core.client.entities.Invite;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

/**
 * This class only holds static request helpers and keeps no cached state.
 */
public class InviteCache {

	/**
	 * Send an invite. groupId and message may be null.
	 *
	 * @param to
	 *            email address
	 * @param groupId
	 * @param message
	 * @return
	 * @throws RestClientException
	 */
	public static RestResponse postInvite(RestClient restClient, String to, Long groupId, String message)
			throws RestClientException {
		// Optional fields are left out of the body entirely rather than sent as null.
		Map<String, Object> invite = new HashMap<String, Object>();
		invite.put("to", to);
		if (groupId != null) {
			invite.put("groupId", groupId);
		}
		if (message != null) {
			invite.put("message", message);
		}
		return restClient.resource("/core/invite").post(invite);
	}

	/**
	 * Fetches the incoming invites
	 *
	 * @param restClient
	 */
	public static List<Invite> fetchIncomingInvites(RestClient restClient) throws RestClientException {
		return restClient.resource("/core/invite").path("in").get(ArrayList.class, Invite.class);
	}

	/**
	 * Deletes an incoming invite.
	 *
	 * @param inviteId
	 * @throws RestClientException
	 */
	public static void ignoreInvite(RestClient restClient, Long inviteId) throws RestClientException {
		// inviteId must not be null, since it is turned into a path segment.
		restClient.resource("/core/invite").path(inviteId.toString()).delete();
	}

	/**
	 * Accept an invite
	 *
	 * @param inviteId
	 * @throws RestClientException
	 */
	public static void acceptInvite(RestClient restClient, Long inviteId) throws RestClientException {
		// inviteId must not be null, since it is turned into a path segment.
		restClient.resource("/core/invite").path(inviteId.toString()).path("accept").put();
	}

	/**
	 * Get an invite by it's token
	 *
	 * @param token
	 * @return
	 * @throws RestClientException
	 */
	public static Invite getInviteByToken(RestClient restClient, String token) throws RestClientException {
		return restClient.resource("/core/invite").path("token").path(token).get(Invite.class);
	}
}
