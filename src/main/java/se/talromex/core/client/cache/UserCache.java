/*
 * Caches users fetched from the REST user resource in two separate synchronized lists. The users
 * list holds full records: fetch() fills it using the configured group and activity filters, and
 * merge() updates it one entry at a time. The userList list is filled by fetchList() from the list
 * sub-resource, and every name, uuid and avatar lookup reads only from it. refresh() reloads
 * userList first and then users; until fetchList() or setUserList() has filled userList, its
 * lookups return null or "?". The static variants take a RestClient directly and change no cache
 * state, while creating and geocoding users feed their results back through fetchUser() or
 * merge().
 */
package se.talromex.core.client.cache;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Availability;
import se.talromex.core.client.entities.GroupMembership;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.User;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public class UserCache extends GenericCache<User> {
	public static final String LIST_TYPE_ADMIN = "admin";
	public static final String LIST_TYPE_ADDABLE_TO_BILLING = "addabletobilling";
	public static final String LIST_TYPE_FRIENDS = "friends";
	public static final String LIST_TYPE_ONLINE = "online";

	/**
	 * Full records from fetch() and merge(); getIndexById, getUserById and merge lock on this list
	 * so a read followed by a write sees a stable index.
	 */
	private final List<User> users = Collections.synchronizedList(new ArrayList<User>());
	/**
	 * Entries from the list sub-resource, kept apart from users; the by-id, by-uuid and by-name
	 * lookups and the name collections read only this list.
	 */
	private final List<User> userList = Collections.synchronizedList(new ArrayList<User>());
	private RestClient restClient;
	/**
	 * Shared by all instances and used by save(); the body leaves out id, creator, creation time,
	 * deleted, template and class fields, so a save sends the rest of the user addressed by uuid.
	 */
	private static JSONSerializer jsonSerializer = new JSONSerializer().exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted", "template");
	/**
	 * When non-null, fetch() sends these as the comma-joined groups filter; null sends no groups
	 * parameter.
	 */
	private List<Long> includedGroupIds;
	/**
	 * Milliseconds subtracted from the current time to form fetch()'s from parameter, e.g. 3600000
	 * at time T sends from = T - 3600000; null sends no from.
	 */
	private Long includedMaxActivityAge;
	/**
	 * Set by fetchList(); while null, getListAge() reports Long.MAX_VALUE.
	 */
	private Date lastFetchList = null;
	
	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		return serializer.exclude("userNames", "fullNames", "shortNames", "longNames", "avatarUrls", "emailAddresses");
	}

	public UserCache(RestClient restClient) {
		this.restClient = restClient;
	}

	/**
	 * Refetches only when the inherited age exceeds maxAge; otherwise returns the live users list.
	 * userList is not touched either way.
	 */
	public List<User> getOrFetchUsers(long maxAge) throws RestClientException {
			if (getAge() > maxAge) {
				return fetch();
			} else return getUsers();
	}

	@Override
	public List refresh() throws RestClientException {
		fetchList();
		return fetch();
	}

	/**
	 * Posts the single user through createAccounts and refetches the first returned account by id
	 * so the stored record is merged into users; an empty response gives null.
	 */
	public User createUser(User newUser, Long parentGroupId, String templateId, List<GroupMembership> groupMemberships) throws RestClientException {
		User createdUser = null;
		List<User> users = createAccounts(Arrays.asList(newUser), parentGroupId, templateId, groupMemberships);
		if (!users.isEmpty()) {
			createdUser = fetchUser(users.get(0).getId());
		}
		return createdUser;
	}

	/**
	 * Optional keys are put into the body only when non-null, so the server sees them absent
	 * rather than null; the created users are returned but not merged.
	 */
	public List<User> createAccounts(List<User> users, Long primaryGroupId, String templateId, List<GroupMembership> groupMemberships) throws RestClientException {
		Map<String,Object> dto = new HashMap<String,Object>();
		dto.put("users", users);
		if (primaryGroupId != null) {
			dto.put("primaryGroupId", primaryGroupId);
		}
		if (templateId != null) {
			dto.put("templateId", templateId);
		}
		if (groupMemberships != null) {
			dto.put("groupMemberships", groupMemberships);
		}
		return restClient.resource("/core/user").path("accounts").json().post(ArrayList.class, User.class, dto);
	}

	/**
	 * Reads the raw JSON response untyped: the first element's id becomes the new user's id, which
	 * fetchUser then loads and merges. The response must hold at least one element with an id.
	 */
	public User createCustomerUser(Long customerId, User newUser) throws RestClientException {
		List<User> users = new ArrayList<User>();
		users.add(newUser);
		User createdUser = null;
		Map<String,Object> dto = new HashMap<String,Object>();
		dto.put("users", users);
		String jsonData = restClient.resource("/core/customer").path(customerId.toString()).path("user/accounts").json().post(String.class, dto);
		JSONDeserializer deserializer = new JSONDeserializer();
		List userIds = (List) deserializer.deserialize(jsonData);
		// The id goes through its string form so any numeric type the deserializer produced ends
		// up as a long.
		Long id = Long.parseLong(((HashMap) userIds.get(0)).get("id").toString());
		createdUser = fetchUser(id);
		return createdUser;
	}

	public User updateCustomerUser(Long customerId, User user) throws RestClientException {
		// Merging happens before the PUT, so the cached entry is replaced even when the request
		// throws; the server's reply is returned but not merged.
		merge(user);
		return restClient.resource("/core/user").path(user.getId().toString()).json().put(User.class, user);
	}

	public void deleteUser(User user) throws RestClientException {
		// Deletes only on the server; the user stays in users and userList until they are
		// refetched or cleared.
		restClient.resource("/core/user").path(user.getId().toString()).delete();
	}

	public List<User> fetch() throws RestClientException {
		// The fetch time is stamped before the request, so it moves even when the request throws.
		lastFetchTime = System.currentTimeMillis();
		List<User> newUsers = fetchUsers(restClient, null, includedGroupIds, (includedMaxActivityAge != null ? System.currentTimeMillis() - includedMaxActivityAge : null), null, null);
		// A null response keeps the old contents; otherwise the list is refilled in place so
		// references from getUsers() stay current.
		if (newUsers != null) {
			users.clear();
			users.addAll(newUsers);
		}
		return users;
	}

	/**
	 * Each non-null argument adds one query parameter, with group ids comma-joined, e.g. [3, 7]
	 * gives groups=3,7; with all of them null the plain user collection is requested.
	 */
	public static List<User> fetchUsers(RestClient restClient, String listType, List<Long> groupIds, Long from, Long to, String query) throws RestClientException {
		RestResource resource = restClient.resource("/core/user").json();
		if (groupIds != null) {
			resource.queryParam("groups", Formatting.join(groupIds, ","));
		}
		if (listType != null) {
			resource.queryParam("list", listType);
		}
		if (from != null) {
			resource.queryParam("from", from);
		}
		if (to != null) {
			resource.queryParam("to", to);
		}
		if (query != null) {
			resource.queryParam("q", query);
		}
		return resource.get(ArrayList.class, User.class);
	}

	public void fetchList() throws RestClientException {
		// Taken before the request, so getListAge() resets even if the request fails.
		lastFetchList = new Date();
		// No filters apply here; includedGroupIds and includedMaxActivityAge affect only fetch().
		List<User> newUsers = fetchList(restClient, null, null, null, null, null);
		if (newUsers != null) {
			userList.clear();
			userList.addAll(newUsers);
		}
	}

	/**
	 * Same parameters as fetchUsers, sent to the list sub-resource instead.
	 */
	public static List<User> fetchList(RestClient restClient, String listType, List<Long> groupIds, Long from, Long to, String query) throws RestClientException {
		RestResource resource = restClient.resource("/core/user").path("list").json();
		if (groupIds != null) {
			resource.queryParam("groups", Formatting.join(groupIds, ","));
		}
		if (listType != null) {
			resource.queryParam("list", listType);
		}
		if (from != null) {
			resource.queryParam("from", from);
		}
		if (to != null) {
			resource.queryParam("to", to);
		}
		if (query != null) {
			resource.queryParam("q", query);
		}
		return resource.get(ArrayList.class, User.class);
	}

	/**
	 * The loaded user is merged into users only, not into userList.
	 */
	public User fetchUser(long id) throws RestClientException {
		User u = fetchUser(restClient, id);
		if (u != null) {
			merge(u);
		}
		return u;
	}

	public static User fetchUser(RestClient restClient, long id) throws RestClientException {
		return restClient.resource("/core/user").path(Long.toString(id)).json().get(User.class);
	}

	public User fetchCustomerUser(long id, long customerId) throws RestClientException {
		// The instance method takes (id, customerId) while the static one takes (customerId, id),
		// so the arguments are swapped here.
		User u = fetchCustomerUser(restClient, customerId, id);
		if (u != null) {
			merge(u);
		}
		return u;
	}

	public static User fetchCustomerUser(RestClient restClient, long customerId, long id) throws RestClientException {
		return restClient.resource("/core/customer").path(Long.toString(customerId)).path("user").path(Long.toString(id)).json().get(User.class);
	}

	public List<TrackLocation> fetchTrackForUser(long userId, Date from, Date to) throws RestClientException {
		// Requests plain text rather than JSON and parses it with TrackLocation.trackFromText;
		// Date bounds are sent as epoch milliseconds.
		RestResource resource = restClient.resource("/core/track").path("user").path(Long.toString(userId)).accept("text/plain");
		if (from != null) {
			resource.queryParam("from", from.getTime());
		}
		if (to != null) {
			resource.queryParam("to", to.getTime());
		}
		String data = (String) resource.get(String.class);
		return TrackLocation.trackFromText(data);
	}

	public List<Availability> fetchAvailability(Long groupId, Date from, Date to) throws RestClientException {
		// Optional group and time bounds become query parameters, with times as epoch
		// milliseconds; the result is not cached.
		RestResource resource = restClient.resource("/core/user").path("availability");
		if (groupId != null) {
			resource.queryParam("group", groupId);
		}
		if (from != null) {
			resource.queryParam("from", from.getTime());
		}
		if (to != null) {
			resource.queryParam("to", to.getTime());
		}
		return (List<Availability>) resource.get(ArrayList.class, Availability.class);
	}

	public static User save(RestClient restClient, User user) throws RestClientException {
		// Addressed by uuid rather than id and serialized with the shared exclusion serializer;
		// being static, it merges nothing.
		RestResource resource = restClient.resource("/core/user");
		resource.setJsonSerializer(jsonSerializer);
		return resource.path(user.getUuid()).put(User.class, user);
	}

	public static RestResponse undelete(RestClient restClient, String uuid) throws RestClientException {
		// Restores a user by uuid through a PUT with no body.
		return restClient.resource("/core/user").path(uuid).path("undelete").put();
	}

	public Location geocode(User user) throws RestClientException {
		// The geocoded location is stored on the user and merged only when the user shares its
		// location, but it is returned either way.
		Location location = restClient.resource("/core/user").path(user.getUuid()).path("location/geocode").post(Location.class);
		if (location != null && user.isLocationShared()) {
			user.setLocation(location);
			merge(user);
		}
		return location;
	}

	/**
	 * Replaces the entry with the same id at its current position, keeping list order, or appends
	 * it; a user without an id is always appended, so repeated merges of id-less users add more
	 * entries.
	 */
	public void merge(User user) {
		if (user.getId() == null) {
			users.add(user);
		} else {
			// The index lookup and the remove/add run under one lock so no other thread can shift
			// the index in between.
			synchronized(users) {
				int index = getIndexById(user.getId());
				if (index >= 0) {
					users.remove(index);
					users.add(index, user);
				} else {
					users.add(user);
				}
			}
		}
	}

	public int getIndexById(long id) {
		synchronized(users) {
			for (int i = 0; i < users.size(); i++) {
				// getId() is a Long unboxed for the == comparison with the long argument, so the
				// null check has to come first.
				if (users.get(i).getId() != null && users.get(i).getId() == id) {
					return i;
				}
			}
			return -1;
		}
	}

	public User getUserById(long id) {
		synchronized(users) {
			for (User user : users) {
				if (user.getId() != null && user.getId() == id) {
					return user;
				}
			}
			return null;
		}
	}

	public User getUserListEntryById(long id) {
		synchronized(userList) {
			for (User user : userList) {
				if (user.getId() != null && user.getId() == id) {
					return user;
				}
			}
			return null;
		}
	}

	public User getUserListEntryByUuid(String uuid) {
		synchronized(userList) {
			for (User user : userList) {
				if (user.getUuid() != null && user.getUuid().equals(uuid)) {
					return user;
				}
			}
			return null;
		}
	}

	/**
	 * For each entry, email, user name and full name are tested in that order, so the first entry
	 * matching any of them wins; name must be non-null.
	 */
	public Long getUserIdByName(String name) {
		synchronized(userList) {
			for (User user : userList) {
				if (name.equals(user.getEmailAddress())) {
					return user.getId();
				}
				if (name.equals(user.getUserName())) {
					return user.getId();
				}
				if (name.equals(user.getFullName())) {
					return user.getId();
				}
			}
			return null;
		}
	}

	/**
	 * Like the other id-based getters below, answers from userList and gives null for a null id or
	 * an id not in userList.
	 */
	public String getUserName(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.getUserName();
		}
		return null;
	}

	public String getFullName(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.getFullName();
		}
		return null;
	}

	public String getEmailAddress(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.getEmailAddress();
		}
		return null;
	}

	public String getAvatarUrl(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.getAvatarUrl();
		}
		return null;
	}

	public String getAvatarUrlWithSize(Long userId, int size) {
		return buildAvatarUrlForSize(restClient, getAvatarUrl(userId), size);
	}

	/**
	 * Turns a stored avatar reference into an absolute URL with a size hint, e.g. with base URI B
	 * and API token T, /vault/a becomes /vault/a?api_token=T and then B/vault/a?api_token=T.
	 */
	public static String buildAvatarUrlForSize(RestClient restClient, String avatarUrl, int size) {
		if (avatarUrl == null) {
			return avatarUrl;
		}

		String url = avatarUrl;

		// Authenticate access to core vault
		if (avatarUrl.startsWith("/vault") && restClient.getHeader("API-Token")!=null) {
			url = url + "?api_token=" + restClient.getHeader("API-Token");
		}

		// Prepend scheme and/or host if missing to support relative uris in clients
		String serverScheme = "http";
		// Any URL starting with http, https included, is left as it is.
		if (!url.startsWith("http")) {
			// If the base URI does not parse, the scheme stays http; a base URI without a scheme
			// yields null.
			try {
				URI uri = new URI(restClient.getBaseUri());
				serverScheme  = uri.getScheme();
			} catch (URISyntaxException ex) {
			}

			if (url.startsWith("//")) {
				url = serverScheme +":" + url;
			} else if (url.startsWith("/")) {
				url = restClient.getBaseUri() + url;
			} else {
				url = serverScheme +"://" + url;
			}
		}

		// Gravatar
		if (url.contains("gravatar.com")) {
			// The size hint is appended as a new query string.
			return url + "?d=mm&s=" + size;
		} else if (url.contains("plus.google.com")) {
			return url + "?sz=" + size;
		} else if (url.contains("graph.facebook.com")) {
			// Graph URLs: a size of 101 or more asks for large, 71 to 100 for normal, and 70 or
			// less adds nothing.
			if (size > 100) {
				// Facebook
				return url + "?type=large";
			} else if (size > 70) {
				return url + "?type=normal";
			}
		}

		return url;

	}

	/**
	 * Gives null for a null id but "?" for an id not present in userList; longName and
	 * longNameByUuid follow the same rule.
	 */
	public String shortName(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.shortName();
		}
		return "?";
	}

	public String longName(Long userId) {
		if (userId == null) {
			return null;
		}
		User user = getUserListEntryById(userId);
		if (user != null) {
			return user.longName();
		}
		return "?";
	}

	public String longNameByUuid(String userUuid) {
		if (userUuid == null) {
			return null;
		}
		User user = getUserListEntryByUuid(userUuid);
		if (user != null) {
			return user.longName();
		}
		return "?";
	}

	/**
	 * Builds a fresh copy under the list lock, so callers can iterate it without locking; null
	 * names are kept.
	 */
	public Collection<String> getUserNames() {
		ArrayList<String> names = new ArrayList<String>();
		synchronized(userList) {
			for (User user : userList) {
				names.add(user.getUserName());
			}
			return names;
		}
	}

	public Collection<String> getFullNames() {
		ArrayList<String> names = new ArrayList<String>();
		synchronized(userList) {
			for (User user : userList) {
				names.add(user.getFullName());
			}
			return names;
		}
	}

	public Collection<String> getEmailAddresses() {
		ArrayList<String> names = new ArrayList<String>();
		synchronized(userList) {
			for (User user : userList) {
				names.add(user.getEmailAddress());
			}
			return names;
		}
	}

	/**
	 * Sorted in natural String order after the lock is released, which needs every shortName() to
	 * be non-null.
	 */
	public List<String> getShortNames() {
		ArrayList<String> names = new ArrayList<String>();
		synchronized(userList) {
			for (User user : userList) {
				names.add(user.shortName());
			}
		}
		Collections.sort(names);
		return names;
	}

	public List<String> getLongNames() {
		ArrayList<String> names = new ArrayList<String>();
		synchronized(userList) {
			for (User user : userList) {
				names.add(user.longName());
			}
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Returns the live synchronized list, not a copy; a caller iterating it has to lock on it.
	 */
	public List<User> getUsers() {
		return users;
	}

	/**
	 * Copies into the existing list so references already handed out see the new contents.
	 */
	public void setUsers(List<User> users) {
		this.users.clear();
		this.users.addAll(users);
	}

	public List<User> getUserList() {
		return userList;
	}

	public void setUserList(List<User> userList) {
		this.userList.clear();
		this.userList.addAll(userList);
	}

	public List<Long> getIncludedGroupIds() {
		return includedGroupIds;
	}

	public void setIncludedGroupIds(List<Long> includedGroupIds) {
		this.includedGroupIds = includedGroupIds;
	}

	public Long getIncludedMaxActivityAge() {
		return includedMaxActivityAge;
	}

	public void setIncludedMaxActivityAge(Long includedMaxActivityAge) {
		this.includedMaxActivityAge = includedMaxActivityAge;
	}

	/**
	 * Milliseconds since the last fetchList(); Long.MAX_VALUE before the first call, so any maxAge
	 * comparison treats the list as stale.
	 */
	public long getListAge() {
		return lastFetchList == null ? Long.MAX_VALUE : (new Date().getTime() - lastFetchList.getTime());
	}

	@Override
	public boolean isEmpty() {
		return users.isEmpty();
	}

	@Override
	public int size() {
		return users.size();
	}

	@Override
	public void clear() {
		users.clear();
		lastFetchTime = 0L;
	}

	public static JSONSerializer getJsonSerializer() {
		return jsonSerializer;
	}

	/**
	 * Replaces the serializer for every instance and for the static save().
	 */
	public static void setJsonSerializer(JSONSerializer jsonSerializer) {
		UserCache.jsonSerializer = jsonSerializer;
	}

}
