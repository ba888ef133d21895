/*
 * Client-side cache of reservations served by "/core/reservation", with template storage left to
 * subclasses. makeQuery turns the fromDays/toDays window into dates, and fetchReservationList
 * turns a ListQuery into list/<type>[/id] query parameters. fetch(true) requests only changes
 * newer than the highest lastModified seen and merges them. Event, save, follow and share calls
 * build requests through createResource, so every request shares one JSON serializer. Edits to
 * events update the local reservation and bump its version before the request is queued.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import se.talromex.common.Formatting;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.Reservation;
import se.talromex.core.client.entities.ReservationEvent;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public abstract class ReservationCache extends GenericPersistentCache<Reservation> {
	
	/**
	 * 15 minutes expressed in milliseconds: 15 × 60 × 1000 = 900000.
	 */
	public static final long LINGER_TIME = 15 * 60 * 1000;
	
	public enum ListType {MINE, ALL, USER, GROUP, CUSTOMER, PROJECT, ASSET};
	
	protected Date lastModified;
	protected Long templatesFetchTime;
	private boolean includeUntimed = true;
	private boolean hasPriorities = false;
	/**
	 * A null fromDays makes the window start at the current instant; a null toDays leaves it
	 * open-ended.
	 */
	Integer fromDays = null;
	Integer toDays = null;

	private CoreClient coreClient;
	private RestClient restClient;
	private JSONSerializer jsonSerializer;
	
	/**
	 * The serializer drops the class property plus the listed id, creator, event and link fields
	 * from bodies sent by every resource this cache creates.
	 */
	public ReservationCache(CoreClient coreClient) {
		this.coreClient = coreClient;
		this.restClient = coreClient.getRestClient();
		jsonSerializer = new JSONSerializer().exclude("*.class");
		jsonSerializer.exclude("id", "creatorId", "creationTimeStamp", "events", "assetId", "customerId", "customerProjectId", "assets.assetTypeId", "assets.assetId");
	}
	
	/**
	 * Holds the filters for a list request. Each null field is omitted from the request; states is
	 * not sent by fetchReservationList.
	 */
	public static class ListQuery {
		public ArrayList<String> states = new ArrayList<String>();
		public Date from;
		public Date to;
		public Date lastModified;
		public boolean includeUntimed = true;
		public Integer limit;
		public Integer offset;
	}

	/**
	 * Example: with fromDays 2 and toDays 0, "from" is midnight two days ago and "to" is the
	 * coming midnight, so the window covers all of today.
	 */
	private ListQuery makeQuery() {
		ListQuery query = new ListQuery();
		if (fromDays != null) {
			Calendar fromDate = Calendar.getInstance();
			fromDate.set(Calendar.HOUR_OF_DAY, 0);
			fromDate.set(Calendar.MINUTE, 0);
			fromDate.set(Calendar.SECOND, 0);
			fromDate.set(Calendar.MILLISECOND, 0);
			fromDate.add(Calendar.DAY_OF_YEAR, -fromDays);
			query.from = fromDate.getTime();
		} else {
			query.from = new Date();
		}
		if (toDays != null) {
			Calendar toDate = Calendar.getInstance();
			toDate.set(Calendar.HOUR_OF_DAY, 0);
			toDate.set(Calendar.MINUTE, 0);
			toDate.set(Calendar.SECOND, 0);
			toDate.set(Calendar.MILLISECOND, 0);
			// Adding toDays + 1 to today's midnight gives an exclusive end at the start of the day
			// after the last included one.
			toDate.add(Calendar.DAY_OF_YEAR, toDays + 1);
			query.to = toDate.getTime();
		}
		query.includeUntimed = includeUntimed;
		return query;
	}
	
	public Reservation fetch(String uuid) throws RestClientException {
		Reservation reservation = (Reservation)this.createResource()
				.path(uuid)
				.get(Reservation.class);
		merge(reservation);
		return reservation;
	}

	public List<Reservation> fetch() throws RestClientException {
		return fetch(false);
	}

	/**
	 * A partial refresh needs a previous lastModified, so the first call always fetches
	 * everything. Only a partial refresh merges results here; a full fetch returns the list and
	 * updates lastModified.
	 */
	public List<Reservation> fetch(boolean onlyRefresh) throws RestClientException {
		this.lastFetchTime = System.currentTimeMillis();
		ListQuery query = makeQuery();
		
		if (onlyRefresh && lastModified == null)
			onlyRefresh = false;
		if (onlyRefresh)
			query.lastModified = lastModified;

		List<Reservation> list = fetchList(ListType.ALL, null, query);
		if (list != null) {
			if (onlyRefresh) {
				for (Reservation reservation : list) {
					merge(reservation);
				}
			}
			 // Find latest lastModified.
			for (Reservation reservation : list) {
				// lastModified only moves forward, to the newest timestamp among all fetched
				// reservations, so the next partial refresh asks for anything changed after it.
				if (reservation.getLastModified() != null && 
						(this.lastModified == null || reservation.getLastModified().getTime() > this.lastModified.getTime()))
					this.lastModified = reservation.getLastModified();
			}
		}
		return list;
	}
	
	public List<Reservation> fetchByCustomer(String customerId) throws RestClientException {
		ListQuery query = makeQuery();
		return fetchList(ListType.CUSTOMER, customerId, query);
	}

	public List<Reservation> fetchByCustomerProject(Long projectId) throws RestClientException {
		ListQuery query = makeQuery();
		return fetchList(ListType.PROJECT, projectId.toString(), query);
	}

	public List<Reservation> fetchByAsset(String assetId) throws RestClientException {
		ListQuery query = makeQuery();
		return fetchList(ListType.ASSET, assetId, query);
	}
	
	public List<Reservation> fetchList(ListType listType, String id, ListQuery query) throws RestClientException {
		return fetchReservationList(restClient, listType, id, query);
	}
	
	/**
	 * Builds the path from the lower-cased type plus an optional id. For example, CUSTOMER with id
	 * "42" gives list/customer/42, and ALL with no id gives list/all.
	 */
	public List<Reservation> fetchReservationList(RestClient restClient, ListType listType, String id, ListQuery query) throws RestClientException {
		long startTime = System.currentTimeMillis();
		// Create query.
		RestResource resource = createResource();
		resource.path("list/" + listType.toString().toLowerCase() +
				(id != null ? "/" + id : ""));
		if (query.from != null)
			resource.queryParam("from", query.from.getTime());
		if (query.to != null)
			resource.queryParam("to", query.to.getTime());
		// Untimed reservations are requested by the bare presence of "untimed" with an empty
		// value.
		if (query.includeUntimed)
			resource.queryParam("untimed", "");
		if (query.limit != null)
			resource.queryParam("limit", query.limit);
		if (query.offset != null)
			resource.queryParam("offset", query.offset);
		if (query.lastModified != null)
			resource.queryParam("modified", query.lastModified.getTime());
		return (List<Reservation>)resource.get(ArrayList.class, Reservation.class);		
	}

	public abstract void clearTemplates();

	/**
	 * Stored templates are replaced only on a non-null reply. The clear and the add run under the
	 * lock of the subclass's template list, so code locking the same list never sees it
	 * half-filled. templatesFetchTime is stamped before the request and again after a successful
	 * load.
	 */
	public List<Reservation> fetchTemplates() throws RestClientException {
		this.templatesFetchTime = System.currentTimeMillis();
		List<Reservation> list = (List<Reservation>)this.createResource()
		    	.path("templates")
		    	.get(ArrayList.class, Reservation.class);
    	if (list != null) {
    		synchronized (getTemplates()) {
    			clearTemplates();
    			this.addTemplates(list);
    		}
    		this.templatesFetchTime = System.currentTimeMillis();
    	}
		return list;
	}
	
	public abstract void addTemplates(List<Reservation> list);

	/**
	 * Both flags are always sent as "true" or "false" strings. The result is the path carried by
	 * the server's response.
	 */
	public String fetchShareLink(Reservation reservation, String to, boolean internal, boolean updates) throws RestClientException {
		RestResource resource = this.createResource();
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (to != null)
			params.put("to", to);
		params.put("internal", Boolean.toString(internal));
		params.put("updates", Boolean.toString(updates));
		return resource.path(reservation.getUuid() + "/share/link")
    		.post(params).getPath();
	}
	
	public String shareByEmail(Reservation reservation, String to, String message, boolean internal, boolean pdf, List<String> include) throws RestClientException {
		RestResource resource = this.createResource();
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (to != null)
			params.put("to", to);
		if (message != null)
			params.put("message", message);
		// Unlike fetchShareLink, these flags are sent only when true, and include is joined with
		// commas.
		if (internal)
			params.put("internal", "true");
		if (pdf)
			params.put("pdf", "true");
		if (include != null)
			params.put("include", Formatting.join(include, ","));
		return resource.path(reservation.getUuid() + "/share/email")
    		.post(params).getPath();
	}
	
	public abstract Reservation getTemplateById(Long id);
	
	public abstract List<Reservation> getTemplates();
	
	public ReservationEvent getEvent(Reservation reservation, long eventId) throws RestClientException {
    	return (ReservationEvent) this.createResource()
    		.path(reservation.getUuid() + "/event/" + eventId)
    		.get(ReservationEvent.class); 		
	}
	
	/**
	 * The server's returned event is appended to the reservation's event list, which is created if
	 * absent. The reservation is then merged into the cache.
	 */
	public ReservationEvent postEvent(Reservation reservation, ReservationEvent event) throws RestClientException {
    	ReservationEvent newEvent = (ReservationEvent) this.createResource()
    		.path(reservation.getUuid() + "/event")
    		.queueIfFailed().post(ReservationEvent.class, event);
    	if (reservation.getEvents() == null) 
    		reservation.setEvents(new ArrayList<ReservationEvent>());
    	reservation.getEvents().add(newEvent);
    	merge(reservation);
    	return newEvent;
	}
	
	/**
	 * The event is added when the list lacks it or when it has no id yet. The version is bumped
	 * and the reservation merged before the PUT is queued, so the cache reflects the edit right
	 * away.
	 */
	public void queuePutEvent(Reservation reservation, ReservationEvent event) throws RestClientException {
    	if (reservation.getEvents() == null) 
    		reservation.setEvents(new ArrayList<ReservationEvent>());
    	if (!reservation.getEvents().contains(event) || 
    			event.getId() == null)
    		reservation.getEvents().add(event);
    	reservation.setVersion(reservation.getVersion() + 1);
    	merge(reservation);
    	// The event is addressed by its uuid when present, otherwise by its numeric id, which then
    	// must not be null.
    	this.createResource()
    		.path(reservation.getUuid() + "/event/" + (event.getUuid() != null ? event.getUuid() : event.getId().toString()))
    		.queuePut(event);
	}
	
	public void queueDeleteEvent(Reservation reservation, ReservationEvent event) throws RestClientException {
    	if (reservation.getEvents() != null)
    		reservation.getEvents().remove(event);
    	reservation.setVersion(reservation.getVersion() + 1);
    	merge(reservation);
    	this.createResource()
    		.path(reservation.getUuid() + "/event/" + (event.getUuid() != null ? event.getUuid() : event.getId().toString()))
    		.queueDelete();
	}
	
	/**
	 * With a body, the map is sent with the PUT; without one, an empty PUT is sent.
	 */
	public Reservation follow(String uuid, HashMap<String, Object> obj) throws RestClientException {
		RestResource resource = this.createResource();
		if (obj != null)
			return (Reservation)resource
				.path(uuid + "/follower/me")
				.put(Reservation.class, obj);
		else 
			return (Reservation)resource
				.path(uuid + "/follower/me")
				.put(Reservation.class);
	}

	public Reservation unfollow(String uuid) throws RestClientException {
		return (Reservation)this.createResource()
			.path(uuid + "/follower/me")
			.delete(Reservation.class);
	}

	/**
	 * templateId is added when copying, and changeComment only when non-empty. The reservation
	 * returned by the server is passed through merge and returned.
	 */
	public Reservation save(Reservation newReservation, Long copyFromReservationId, String commitChangeComment) throws RestClientException {
		RestResource resource = this.createResource();
		if (copyFromReservationId != null)
			resource.queryParam("templateId", copyFromReservationId);
		if (commitChangeComment != null && commitChangeComment.length() > 0)
			resource.queryParam("changeComment", commitChangeComment);
		return merge(resource
			.path(newReservation.getUuid())
			.queueIfFailed().put(Reservation.class, newReservation));
	}

	/**
	 * The local copy is removed before the server call, so it disappears from the cache even if
	 * the request then fails.
	 */
	public RestResponse delete(String uuid) throws RestClientException {
		Reservation reservation = this.getByUuid(uuid);
		if (reservation != null)
			this.remove(reservation);
		return this.createResource()
			.path(uuid)
			.delete();
	}

	/**
	 * Every reservation request goes through here, so all request bodies use the shared,
	 * field-excluding serializer.
	 */
	private RestResource createResource() {
		RestResource res = restClient.resource("/core/reservation");
		res.setJsonSerializer(jsonSerializer);
		return res;
	}

	/**
	 * All four detail fields are copied together, and only when the new copy has no events while
	 * the old one does; the missing event list marks the new copy as a partial one.
	 */
	protected void retainDetailsOnUpdate(Reservation oldEntity, Reservation newEntity) {
		// Updates may not contain full details, so retain details from previous copies.  
		if (newEntity.getEvents() == null && oldEntity.getEvents() != null) {
			newEntity.setEvents(oldEntity.getEvents());
			newEntity.setDocuments(oldEntity.getDocuments());
			newEntity.setCustomFields(oldEntity.getCustomFields());
			newEntity.setContact(oldEntity.getContact());
		}
	}
}
