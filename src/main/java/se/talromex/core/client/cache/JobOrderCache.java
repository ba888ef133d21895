/*
 * Caches job orders and order templates fetched from the "/core/order" REST endpoint. List fetches
 * build a ListQuery from the cache's day window and include flags, send it as path and flag query
 * parameters, and stamp every returned order with the request time. The result is either merged
 * order by order or added in bulk, after which older entries are pruned. Single-order fetches,
 * saves and queued saves merge their result into the cache, while the static variants make the
 * same requests without touching any cache state. Templates live in their own synchronized list,
 * which fetchTemplates replaces as a whole; subclasses supply the storage behind clear and
 * deleteOlderThan.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.JobOrder;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public abstract class JobOrderCache extends GenericPersistentCache<JobOrder> {

	/**
	 * 1000 * 60 * 15 = 900,000 ms. After a full fetch, entries older than the fetch start minus
	 * this window are deleted.
	 */
	public static final long LINGER_TIME = 1000 * 60 * 15; // 15 minutes

	/**
	 * While this is null, fetch(true) falls back to a full fetch. In this class it is set only
	 * through setLastModified.
	 */
	protected Date lastModified;

	/**
	 * Readers that iterate hold this list's own lock, as a synchronizedList requires for
	 * iteration. fetchTemplates holds the same lock while it swaps the contents.
	 */
	private final List<JobOrder> templates = Collections.synchronizedList(new ArrayList<JobOrder>());

    /**
     * Day offsets counted from today's local midnight. In makeQuery a null fromDays means "from
     * now", and a null toDays sends no upper bound.
     */
    Integer fromDays = null;
    Integer toDays = null;

	/**
	 * makeQuery copies these into every query it builds. Note that drafts and inactive orders are
	 * off by default here, unlike in ListQuery.
	 */
	private boolean includeDelivered = true;
	private boolean includeCanceled = true;
	private boolean includeUntimed = true;
	private boolean includeCurrent = true;
	private boolean includeDrafts = false;
	private boolean includeInactive = false;
	private boolean includeConfirmed = true;
	private boolean includePublished = true;
	private boolean includeScheduled = true;
	private boolean includePending = true;
	private boolean includeActive = true;

	/**
	 * Zero means no template fetch has happened yet, which makes getTemplatesAge report
	 * Long.MAX_VALUE.
	 */
	protected long templatesFetchTime = 0;

	private RestClient restClient;

	/**
	 * fetchOrderList lowercases the constant's name to form the path segment, so ASSIGNED_TO_ME
	 * requests "list/assigned_to_me".
	 */
	public enum ListType {MINE, ALL, PENDING, USER, GROUP, CUSTOMER, ORDER, ASSET, PROJECT, LABEL, ORDERED_BY_ME, ASSIGNED_TO_ME};

    /**
     * Filter consumed by fetchOrderList; each true flag becomes a valueless query parameter. Its
     * defaults differ from the cache's own: canceled is off and drafts are on.
     */
    public static class ListQuery {
        public Date from;
        public Date lastModified;
        public Date to;
        public Integer limit;
        public Integer offset;
		public ArrayList<String> states = new ArrayList<>();
		public boolean includeUntimed = true;
		public boolean includeCurrent = true;
		public boolean includeDelivered = true;
		public boolean includeCanceled = false;
		public boolean includeInactive = false;
		public boolean includeDrafts = true;
		public boolean includeActive = true;
		public boolean includeScheduled = true;
		public boolean includePublished = true;
		public boolean includePending = true;
		public boolean includeConfirmed = true;

		/**
		 * Fills states with every WorkState name, then adds each WorkResourceState name that is
		 * not already present, so a name shared by both enums appears once.
		 */
		public ListQuery() {
			for (WorkState state : WorkState.values()) {
				states.add(state.toString());
			}
			for (WorkResourceState state : WorkResourceState.values()) {
				if (!states.contains(state.toString())) {
					states.add(state.toString());
				}
			}
		}
    }
	
	public JobOrderCache(CoreClient coreClient) {
		this.restClient = coreClient.getRestClient();
	}
	
	public JobOrderCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	public abstract void clear();
	
	public abstract void deleteOlderThan(long lastFetchTime);

	/**
	 * Each true flag adds a valueless parameter, and the text goes in "q" on "/core/order/search".
	 * The result is returned without being stored in the cache.
	 */
	public List<JobOrder> search(String query, boolean includeDelivered, boolean includeCanceled, boolean includeDrafts, boolean includeInactive) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		if (includeDelivered) {
			resource.queryParam("delivered", "");
		}
		if (includeCanceled) {
			resource.queryParam("canceled", "");
		}
		if (includeDrafts) {
			resource.queryParam("drafts", "");
		}
		if (includeInactive) {
			resource.queryParam("inactive", "");
		}
		return resource
				.path("search")
				.queryParam("q", query)
				.get(ArrayList.class, JobOrder.class);
	}
	
	@Override
	public List refresh() throws RestClientException {
		return fetch(true);
	}
	
	/**
	 * A null response leaves the cache unchanged and is returned as null. With updateOnly, each
	 * order is merged individually; otherwise all are added and stale entries are pruned.
	 */
	public List<JobOrder> fetch(boolean updateOnly) throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
        if (updateOnly && lastModified == null) {
            updateOnly = false;
        }
        Date now = new Date();
		Calendar calendar;
        Date from = null, to = null;
        if (fromDays != null) {
            calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DATE, -fromDays);
            from = calendar.getTime();
        }
		if (toDays != null) {
			calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			calendar.add(Calendar.DATE, toDays+1);
			to = calendar.getTime();
		}

        // Always requests the ALL list with no offset; the range and flags come from makeQuery.
        List<JobOrder> fetchedOrders = fetchOrderList(restClient, ListType.ALL, null, makeQuery());
		if (fetchedOrders != null) {
			if (updateOnly) {
				for (JobOrder order : fetchedOrders) {
					merge(order);
				}
			} else {
				addAll(fetchedOrders);
				// lastFetchTime was taken before the request. A fetch starting at time T therefore
				// deletes entries older than T - 900,000 ms.
				deleteOlderThan(lastFetchTime - LINGER_TIME);
			}
		}
		return fetchedOrders;
	}

    /**
     * Example: with fromDays = 2 and toDays = 0, from is midnight two days ago and to is the
     * coming midnight, which covers all of today.
     */
    private ListQuery makeQuery() {
        ListQuery query = new ListQuery();
        if (fromDays != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DATE, -fromDays);
            query.from = calendar.getTime();
        } else {
            // Without fromDays the lower bound is the current instant, not an open start.
            query.from = new Date();
        }
        if (toDays != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // The +1 makes "to" the midnight after the last included day. For example, toDays = 3
            // ends at the start of the fourth day from today.
            calendar.add(Calendar.DATE, toDays + 1);
            query.to = calendar.getTime();
        }
        query.includeUntimed = includeUntimed;
        query.includeCurrent = includeCurrent;
        query.includeDelivered = includeDelivered;
        query.includeCanceled = includeCanceled;
        query.includeDrafts = includeDrafts;
        query.includeInactive = includeInactive;
        query.includeConfirmed = includeConfirmed;
        query.includePublished = includePublished;
        query.includeScheduled = includeScheduled;
        query.includePending = includePending;
        query.includeActive = includeActive;
        return query;
    }

	public List<JobOrder> fetchList(ListType type, String offset, ListQuery query) throws RestClientException {
		return fetchOrderList(restClient, type, offset, query);
	}

    /**
     * Builds "/core/order/list/<type>" plus an optional offset segment, sends from and to as epoch
     * milliseconds, and adds one valueless parameter per true flag.
     */
    public static List<JobOrder> fetchOrderList(RestClient restClient, ListType type, String offset, ListQuery query) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");

        // Taken before the request is sent, so every order in one response gets the same
        // timestamp, and that time is no later than when the response arrived.
        long fetchTimeStamp = System.currentTimeMillis();

		resource.path("list/" + type.toString().toLowerCase());
		if (offset != null) {
			resource.path(offset);
		}

        if (query.from != null) {
            resource.queryParam("from", query.from.getTime());
        }
        if (query.to != null) {
            resource.queryParam("to", query.to.getTime());
        }
        if (query.includeUntimed) {
            resource.queryParam("untimed", "");
        }
        if (query.includeCurrent) {
            resource.queryParam("current", "");
        }
		if (query.includeDelivered) {
			resource.queryParam("delivered", "");
		}
		if (query.includeCanceled) {
			resource.queryParam("canceled", "");
		}
		if (query.includeConfirmed) {
			resource.queryParam("confirmed", "");
		}
		if (query.includePending) {
			resource.queryParam("pending", "");
		}
		if (query.includeActive) {
			resource.queryParam("active", "");
		}
		if (query.includeInactive) {
			resource.queryParam("inactive", "");
		}
		if (query.includeScheduled) {
			resource.queryParam("scheduled", "");
		}
		if (query.includePublished) {
			resource.queryParam("published", "");
		}
		if (query.includeDrafts) {
			resource.queryParam("drafts", "");
		}

        List<JobOrder> jobOrders = resource.get(ArrayList.class, JobOrder.class);

		// A null response is returned as null, with no timestamps set.
		if (jobOrders != null) {
			for (JobOrder order : jobOrders) {
				order.setFetchTimestamp(fetchTimeStamp);
			}
		}

        return jobOrders;
    }

	public JobOrder fetch(JobOrder jobOrder) throws RestClientException {
		// A null order yields null without any request.
		if (jobOrder == null) return null;
		return fetch(jobOrder.getUuid());
	}
	
	public JobOrder fetch(long jobOrderId) throws RestClientException {
		// A numeric id is sent as its decimal string in the same path position as a uuid.
		return fetch(Long.toString(jobOrderId));
	}

	public JobOrder fetch(String jobOrderUuid) throws RestClientException {
		long fetchTimeStamp = System.currentTimeMillis();
		JobOrder match = restClient.resource("/core/order")
		.path(jobOrderUuid)
		.get(JobOrder.class);
		match.setFetchTimestamp(fetchTimeStamp);
		// A non-empty event list means the full details came back, so the detail version is
		// recorded as equal to the order's current version.
		if (match.getEvents() != null && match.getEvents().size() > 0) {
			match.setDetailVersion(match.getVersion());
		}
		merge(match);
		return match;
	}

    /**
     * Performs the same request and detail-version marking as fetch(String), but returns the order
     * without merging it into any cache.
     */
    public static JobOrder fetchOrder(RestClient restClient, String jobOrderUuid) throws RestClientException {
		long fetchTimeStamp = System.currentTimeMillis();
        JobOrder match = restClient.resource("/core/order")
                .path(jobOrderUuid)
                .get(JobOrder.class);
		match.setFetchTimestamp(fetchTimeStamp);
		if (match.getEvents() != null && match.getEvents().size() > 0) {
			match.setDetailVersion(match.getVersion());
		}
		return match;
    }

	public List<JobOrder> fetchTemplates(boolean includeDrafts) throws RestClientException {
		// Set before the request and again after a successful swap, so the age also restarts when
		// the response is null and the old templates are kept.
		templatesFetchTime = System.currentTimeMillis();
		RestResource resource = restClient.resource("/core/order").path("templates");
		if (includeDrafts) {
			resource.queryParam("drafts", "");
		}
		List<JobOrder> result = resource.get(ArrayList.class, JobOrder.class);
		if (result != null) {
			// Clearing and refilling under the list's lock means readers that synchronize on it
			// never see the list empty in between.
			synchronized (getTemplates()) {
				clearTemplates();
				addTemplates(result);
			}
			templatesFetchTime = System.currentTimeMillis();
		}
		return result;
	}
	
	public void clearTemplates() {
		templates.clear();
	}

	public void addTemplates(List<JobOrder> templates) {
		this.templates.addAll(templates);
	}
	
	/**
	 * "internal" and "updates" are always sent as "true" or "false", while "to" is sent only when
	 * a contact is given. The posted response's path is returned as the link.
	 */
	public String fetchShareLink(JobOrder jobOrder, String contact, boolean altOrder, boolean includeUpdates) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		Map<String, String> params = new HashMap<String, String>();
		if (contact != null) {
			params.put("to", contact);
		}
		params.put("internal", Boolean.toString(altOrder));
        params.put("updates", Boolean.toString(includeUpdates));
		return resource.path(jobOrder.getUuid()+"/share/link")
		.post(params).getPath();
	}
	
	/**
	 * Unlike fetchShareLink, "internal" and "pdf" are sent only when true; every parameter is
	 * omitted when its value is absent or false.
	 */
	public String shareByEmail(JobOrder jobOrder, String toEmail, String body, boolean altOrder, boolean createPdf) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		Map<String, String> params = new HashMap<String, String>();
		if (toEmail != null) {
			params.put("to", toEmail);
		}
		if (body != null) {
			params.put("message", body);
		}
		if (altOrder) {
			params.put("internal", "true");
		}
		if (createPdf) {
			params.put("pdf", "true");
		}
		return resource.path(jobOrder.getUuid()+"/share/email")
		.post(params).getPath();
	}
	/**
	 * Class metadata and the listed fields are left out of the PUT body. The server's returned
	 * order, not the argument, is merged through updateOrder, which skips null.
	 */
	public JobOrder save(JobOrder jobOrder) throws RestClientException {
		RestResource resource = restClient.resource("/core/order");
		JSONSerializer jsonSerializer = new JSONSerializer().exclude("*.class");
		jsonSerializer.exclude("id",
				"creatorId",
				"creationTimeStamp",
				"events",
				"jobTemplateId",
				"recurring",
				"recurMode",
				"recurInterval",
				"weekDays",
				"startTime",
				"endTime"
		);
		resource.setJsonSerializer(jsonSerializer);
		JobOrder updatedOrder = (JobOrder) resource
				.path(jobOrder.getUuid())
				.put(JobOrder.class, jobOrder);
		updatedOrder = updateOrder(updatedOrder);
		return updatedOrder;
	}

    /**
     * Uses the same exclusions as the instance save and also calls json(), but it never merges the
     * result into a cache.
     */
    public static JobOrder save(RestClient restClient, JobOrder jobOrder) throws RestClientException {
        RestResource resource = restClient.resource("/core/order");
        JSONSerializer jsonSerializer = new JSONSerializer().exclude("*.class");
        jsonSerializer.exclude("id",
                "creatorId",
                "creationTimeStamp",
                "events",
                "jobTemplateId",
                "recurring",
                "recurMode",
                "recurInterval",
                "weekDays",
                "startTime",
                "endTime"
        );
        resource.setJsonSerializer(jsonSerializer);
        JobOrder updatedOrder = (JobOrder) resource
                .path(jobOrder.getUuid())
                .json()
                .put(JobOrder.class, jobOrder);
        return updatedOrder;
    }

    /**
     * The local entry is removed before the DELETE request, so it is already gone if the request
     * throws.
     */
    public void delete(String orderUuid) throws RestClientException {
		JobOrder jobOrder = getByUuid(orderUuid);
		if (jobOrder != null) {
			remove(jobOrder);
		}
        restClient.resource("/core/order").path(orderUuid).delete();
	}

    /**
     * Sends a PUT to "<uuid>/undelete" and returns the raw response without changing any cache.
     */
    public static RestResponse undelete(RestClient restClient, String orderUuid) throws RestClientException {
        return restClient.resource("/core/order").path(orderUuid).path("undelete").put();
    }

	/**
	 * Equivalent to the full overload with messaging, geocoding and routing all off.
	 */
	public void queueSave(JobOrder jobOrder, Long jobTemplateId, String changeComment) throws RestClientException {
		queueSave(jobOrder, jobTemplateId, changeComment, false, false, false);
	}

	/**
	 * templateId is sent only when non-null, changeComment only when non-empty, and each true flag
	 * as a valueless parameter. The PUT is queued if sending fails.
	 */
	public void queueSave(JobOrder jobOrder, Long jobTemplateId, String changeComment, boolean sendMessage, boolean geocode, boolean route) throws RestClientException {
		RestResource resource = createResource();
		if (jobTemplateId != null) {
			resource.queryParam("templateId", jobTemplateId);
		}
		if (changeComment != null && changeComment.length() > 0) {
			resource.queryParam("changeComment", changeComment);
		}
		if (sendMessage) {
			resource.queryParam("sendMessage", "");
		}
		if (geocode) {
			resource.queryParam("geocode", "");
		}
		if (route) {
			resource.queryParam("route", "");
		}
		resource.path(jobOrder.getUuid()).queueIfFailed().queuePut(jobOrder);
		// Bump the local version to match the queued update
		jobOrder.setVersion(jobOrder.getVersion()+1);
		jobOrder.setFetchTimestamp(System.currentTimeMillis());
		merge(jobOrder);
	}

	/**
	 * Queues a PUT to "<uuid>/state/<state>" and bumps the local version, but unlike queueSave it
	 * neither refreshes the timestamp nor merges.
	 */
	public void queueJobOrderState(JobOrder jobOrder) throws RestClientException {
		createResource().path(jobOrder.getUuid()+"/state/" + jobOrder.getState()).queuePut();
		jobOrder.setVersion(jobOrder.getVersion()+1);
	}

	public void remove(JobOrder jobOrder) {
		super.remove(jobOrder);
	}
	
	/**
	 * Null-safe wrapper around merge that returns its argument.
	 */
	public JobOrder updateOrder(JobOrder jobOrder) {
		if (jobOrder == null) {
			return null;
		}
		merge(jobOrder);
		return jobOrder;
	}

	public JobOrder getById(long jobOrderId) {
		return super.getById(jobOrderId);
	}

	public JobOrder getByUuid(String jobOrderUuid) {
		return super.getByUuid(jobOrderUuid);
	}

	public Integer getFromDays() {
		return fromDays;
	}

	public void setFromDays(Integer fromDays) {
		this.fromDays = fromDays;
	}

	public Integer getToDays() {
		return toDays;
	}

	public void setToDays(Integer toDays) {
		this.toDays = toDays;
	}

	public List<JobOrder> getTemplates() {
		return templates;
	}

	public long getTemplatesFetchTime() {
		return templatesFetchTime;
	}

	public void setTemplatesFetchTime(long templatesFetchTime) {
		this.templatesFetchTime = templatesFetchTime;
	}
	
	/**
	 * When templates were never fetched it returns Long.MAX_VALUE, so any max-age comparison
	 * treats them as stale.
	 */
	public synchronized long getTemplatesAge() {
		if (templatesFetchTime == 0) {
			return Long.MAX_VALUE;
		}
		return System.currentTimeMillis() - templatesFetchTime;
	}
	
	/**
	 * Linear scan under the list lock that returns the first template whose id equals the
	 * argument.
	 */
	public JobOrder getTemplateById(Long jobTemplateId) {
		if (jobTemplateId == null) {
			return null;
		}
		synchronized (templates) {
			for (JobOrder template : templates) {
				if (jobTemplateId.equals(template.getId())) {
					return template;
				}
			}
			return null;
		}
	}
	
	/**
	 * Exact, case-sensitive title match under the list lock; returns the first hit.
	 */
	public JobOrder getTemplateByTitle(String jobTemplateTitle) {
		if (jobTemplateTitle == null) {
			return null;
		}
		synchronized (templates) {
			for (JobOrder template : templates) {
				if (jobTemplateTitle.equals(template.getTitle())) {
					return template;
				}
			}
			return null;
		}		
	}

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

	/**
	 * When the new copy has no events but the old one did, nine detail fields are copied across. A
	 * summary copy from a list fetch thus keeps the details loaded by a single-order fetch.
	 */
	protected void retainDetailsOnUpdate(JobOrder oldJobOrder, JobOrder newJobOrder) {
		if ((newJobOrder.getEvents() == null || newJobOrder.getEvents().size() == 0) && (oldJobOrder.getEvents() != null && oldJobOrder.getEvents().size() > 0)) {
			newJobOrder.setEvents(oldJobOrder.getEvents());
			newJobOrder.setDocuments(oldJobOrder.getDocuments());
			newJobOrder.setCustomFields(oldJobOrder.getCustomFields());
			newJobOrder.setJobSpecifications(oldJobOrder.getJobSpecifications());
			newJobOrder.setContacts(oldJobOrder.getContacts());
			newJobOrder.setExcludedFields(oldJobOrder.getExcludedFields());
			newJobOrder.setInternalFields(oldJobOrder.getInternalFields());
			newJobOrder.setRequiredFields(oldJobOrder.getRequiredFields());
			newJobOrder.setResources(oldJobOrder.getResources());
		}
	}

	/**
	 * Excludes only class metadata, so queued PUTs serialize every field that save leaves out.
	 */
	private RestResource createResource() {
		RestResource resource = restClient.resource("/core/order");
		JSONSerializer jsonSerializer = new JSONSerializer().exclude("*.class");
		resource.setJsonSerializer(jsonSerializer);
		return resource;
	}

}
