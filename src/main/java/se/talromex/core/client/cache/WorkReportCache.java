/*
 * Keeps a client-side cache of work reports in step with the REST service under /core/workreport.
 * fetch builds a date window from fromDays and toDays, passes it with the include flags to the
 * static fetchWorkReports, then replaces or merges the cache contents. It also advances
 * lastModified to the newest report timestamp, so a later refresh asks only for changes. Save,
 * attest, publish, delete and current-report methods send immediate or queued requests and merge
 * the outcome into the cache. Static helpers filter lists by text and sum durations into WorkStats
 * over month, week and day windows, while template storage is left to subclasses through the
 * abstract methods.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import se.talromex.common.WorkReportType;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

abstract public class WorkReportCache extends GenericPersistentCache<WorkReport> {
	private CoreClient coreClient;
	private RestClient restClient;
	
	/**
	 * Serializer for full saves, shared by every cache instance; the static block also strips
	 * identity and ownership fields so a PUT body never carries them.
	 */
	private static JSONSerializer jsonSerializer = new JSONSerializer().exclude("*.class");
	static {
		// Properties left out when a work report is saved
		jsonSerializer.exclude("id", "creatorId", "creationTimeStamp", "jobId", "assetId", "customerId", "customerProjectId");
	}
	/**
	 * Emits only the description property: the include is registered before the catch-all exclude,
	 * so description is the one path that survives.
	 */
	private static JSONSerializer descriptionSerializer = new JSONSerializer().exclude("*.class").include("description").exclude("*");
	/**
	 * Same pattern as descriptionSerializer, but keeps the items collection and everything nested
	 * under it.
	 */
	private static JSONSerializer itemsSerializer = new JSONSerializer().exclude("*.class").include("items", "items.*").exclude("*");

	/**
	 * Newest lastModified seen across fetched reports; while null, refresh falls back to a full
	 * fetch because there is no point to ask for changes since.
	 */
	protected Date lastModified;
	
	/**
	 * Zero means templates were never fetched, which getTemplatesAge reports as Long.MAX_VALUE.
	 */
	private long templatesFetchTime = 0;

	/**
	 * Day offsets from today's midnight bounding the fetch window; null removes that bound, so the
	 * default is the last 60 days with no upper limit.
	 */
	Integer fromDays = 60;
	Integer toDays = null;
	private boolean includeInvoiced = true;
	private boolean includeClosed = true;
	private boolean includeAttested = true;
	private boolean includeCurrent = true;

	private WorkReportList listType = WorkReportList.ALL_REPORTS;
	
	public WorkReportCache(CoreClient coreClient) {
		this.coreClient = coreClient;
		this.restClient = coreClient.getRestClient();
	}

	public List<WorkReport> fetch() throws RestClientException {
		return fetch(false);
	}

	/**
	 * Incremental variant of fetch, returning the raw list the server sent rather than the whole
	 * cache.
	 */
	@Override
	public List refresh() throws RestClientException {
		return fetch(true);
	}

	public List<WorkReport> fetch(boolean incremental) throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
		// Without a previous lastModified no modified parameter could be sent, so the result is
		// treated as a full list and replaces the cache instead of being merged.
		if (incremental && lastModified == null) {
			incremental = false;
		}

		Date from = null;
		// Example: on day 100 of the year with fromDays 60, the time is cleared to midnight and
		// from becomes midnight starting day 40.
		if (fromDays != null) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			c.add(Calendar.DAY_OF_YEAR, -fromDays);
			from = c.getTime();
		} else {
			from = null;
		}

		Date to = null;
		if (toDays != null) {
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			// Adding one day makes toDays 0 give midnight tomorrow, so the whole of the day toDays
			// days ahead lies before the bound.
			c.add(Calendar.DAY_OF_YEAR, toDays + 1);	// Relative to next day
			to = c.getTime();
		}

		// The modified filter is only sent on an incremental fetch, so a full fetch always
		// receives every report in the window.
		List<WorkReport> workReports = fetchWorkReports(restClient, listType, from, to, includeInvoiced, includeClosed, includeAttested, includeCurrent, incremental ? lastModified : null);

		// A null result, such as from a list type fetchWorkReports does not handle, leaves the
		// cache and lastModified untouched.
		if (workReports != null) {
			if (incremental) {
				for (WorkReport ent : workReports) {
					merge(ent);
				}
			} else {
				// A full fetch drops every cached report first, so reports the server no longer
				// returns disappear; merge alone would keep them.
				clear();
				// Re-stamped after clear() so the recorded time matches the moment the contents
				// were replaced.
				lastFetchTime = System.currentTimeMillis();
				addAll(workReports);
			}
			
			// Keeps the maximum timestamp: with lastModified at 10:00 and reports at 09:00 and
			// 11:00, it ends at 11:00; reports without a timestamp are ignored.
			for (WorkReport ent : workReports) {
				if (ent.getLastModified() != null && (lastModified == null || ent.getLastModified().getTime() > lastModified.getTime())) {
					lastModified = ent.getLastModified();
				}
			}
		}
		
		return workReports;
	}

	/**
	 * Only MY_REPORTS and ALL_REPORTS map to a subresource; every other list type returns null
	 * without a request. Dates go out as epoch milliseconds and each true include flag as an
	 * empty-valued parameter, whose presence is the signal.
	 */
	public static List<WorkReport> fetchWorkReports(RestClient restClient, WorkReportList listType, Date from, Date to, 
			boolean includeInvoiced, boolean includeClosed, boolean includeAttested, boolean includeCurrent, Date lastModified) throws RestClientException {
		String subresource;
		switch (listType) {
		case MY_REPORTS:
			subresource = "mine";
			break;
		case ALL_REPORTS:
			subresource = "all";
			break;
		default:
			return null;
		}
		RestResource res = restClient.resource("/core/workreport").path(subresource);
		if (from != null) {
			res.queryParam("from", from.getTime());
		}
		if (to != null) {
			res.queryParam("to", to.getTime());
		}
		if (includeInvoiced) {
			res.queryParam("invoiced", "");
		}
		if (includeClosed) {
			res.queryParam("closed", "");
		}
		if (includeAttested) {
			res.queryParam("attested", "");
		}
		if (includeCurrent) {
			res.queryParam("current", "");
		}
		if (lastModified != null) {
			res.queryParam("modified", lastModified.getTime());
		}
		List<WorkReport> workReports = (List<WorkReport>) res.get(ArrayList.class, WorkReport.class);
		return workReports;
	}
	
	/**
	 * Server-side text search; the result is returned as is and not merged into the cache.
	 */
	public List<WorkReport> search(String searchString, boolean includeInvoiced, boolean includeClosed, boolean includeAttested) throws RestClientException {
		RestResource res = restClient.resource("/core/workreport");
		if (includeInvoiced) {
			res.queryParam("invoiced", "");
		}
		if (includeClosed) {
			res.queryParam("closed", "");
		}
		if (includeAttested) {
			res.queryParam("attested", "");
		}
		List<WorkReport> workReports = (List<WorkReport>) res.path("search").queryParam("q", searchString).get(ArrayList.class, WorkReport.class);
		return workReports;
	}

	public WorkReport fetchWorkReportForJob(String jobId, String userUuid) throws RestClientException {
		return fetchWorkReportForJob(restClient, jobId, userUuid);
	}
	
	/**
	 * A null jobId short-circuits to null without a request; userId is added only when a user is
	 * given.
	 */
	public static WorkReport fetchWorkReportForJob(RestClient restClient, String jobId, String userUuid) throws RestClientException {
		if (jobId == null) {
			return null;
		}
		RestResource res = restClient.resource("/core/workreport").path("template-for-job").path(jobId);
		if (userUuid != null) {
			res.queryParam("userId", userUuid);
		}
		WorkReport workReport = res.get(WorkReport.class);
		return workReport;
	}

	/**
	 * Results are not cached, and a null jobId fails in toString before any request.
	 */
	public List<WorkReport> fetchByJob(Long jobId) throws RestClientException {
		List<WorkReport> workReports = (List<WorkReport>) restClient.resource("/core/workreport").path("job").path(jobId.toString()).get(ArrayList.class, WorkReport.class);
		return workReports;
	}

	public List<WorkReport> fetchByCustomer(Long customerId) throws RestClientException {
		List<WorkReport> workReports = (List<WorkReport>) restClient.resource("/core/workreport").path("customer").path(customerId.toString()).get(ArrayList.class, WorkReport.class);
		return workReports;
	}

	/**
	 * Either date may be null to leave that side of the window open.
	 */
	public List<WorkReport> fetchByProject(Long projectId, Date from, Date to) throws RestClientException {
		RestResource res = restClient.resource("/core/workreport").path("project").path(projectId.toString());
		if (from != null) {
			res.queryParam("from", from.getTime());
		}
		if (to != null) {
			res.queryParam("to", to.getTime());
		}
		List<WorkReport> workReports = (List<WorkReport>) res.get(ArrayList.class, WorkReport.class);
		return workReports;
	}

	/**
	 * The single report is merged into the cache when found, unlike the list lookups above.
	 */
	public WorkReport fetch(String uuid) throws RestClientException {
		WorkReport workReport = fetch(restClient, uuid);
		if (workReport != null) {
			merge(workReport);
		}
		return workReport;
	}
	
	public static WorkReport fetch(RestClient restClient, String uuid) throws RestClientException {
		return restClient.resource("/core/workreport").path(uuid).get(WorkReport.class);	
	}
	
	/**
	 * The request runs outside the lock; clearing and refilling happen while holding the list
	 * returned by getTemplates, so code locking the same list never sees it half rebuilt. A null
	 * response leaves the templates empty.
	 */
	public List<WorkReport> fetchTemplates() throws RestClientException {
		templatesFetchTime = System.currentTimeMillis();
		List<WorkReport> ents = (List<WorkReport>) restClient.resource("/core/workreport").path("templates").get(ArrayList.class, WorkReport.class);
		synchronized (getTemplates()) {
			clearTemplates();
			templatesFetchTime = System.currentTimeMillis();
			if (ents != null) {
				addTemplates(ents);
			}
		}
		return ents;
	}

	/**
	 * Immediate PUT; the server's returned copy, not the argument, is what gets merged.
	 */
	public WorkReport save(WorkReport workReport) throws RestClientException {
		WorkReport w = save(restClient, workReport);
		merge(w);
		return w;
	}
	
	public static WorkReport save(RestClient restClient, WorkReport workReport) throws RestClientException {
		RestResource res = restClient.resource("/core/workreport");
		res.setJsonSerializer(jsonSerializer);
		// queueIfFailed lets the request be queued for a later retry if sending fails instead of
		// being lost.
		return res.path(workReport.getUuid()).queueIfFailed().put(WorkReport.class, workReport);			
	}

	/**
	 * Queued saves merge the local object first, so the cache shows the edit before the server has
	 * received it.
	 */
	public void queueSave(WorkReport workReport) throws RestClientException {
		merge(workReport);
		queueSave(restClient, workReport);
	}
	
	public void queueSaveDescription(WorkReport workReport) throws RestClientException {
		merge(workReport);
		queueSave(restClient, workReport, descriptionSerializer);
	}

	public void queueSaveItems(WorkReport workReport) throws RestClientException {
		merge(workReport);
		queueSave(restClient, workReport, itemsSerializer);
	}

	public static void queueSave(RestClient restClient, WorkReport workReport) throws RestClientException {
		queueSave(restClient, workReport, jsonSerializer);
	}
	
	/**
	 * The parameter shadows the static serializer, letting callers choose a full, description-only
	 * or items-only body.
	 */
	public static void queueSave(RestClient restClient, WorkReport workReport, JSONSerializer jsonSerializer) throws RestClientException {
		RestResource res = restClient.resource("/core/workreport");
		res.setJsonSerializer(jsonSerializer);
		res.path(workReport.getUuid()).queuePut(workReport);			
	}

	/**
	 * Removes the local copy if cached and queues the delete regardless, so an uncached uuid is
	 * still deleted on the server.
	 */
	public void queueDelete(String workReportUuid) throws RestClientException {
		WorkReport workReport = getByUuid(workReportUuid);
		if (workReport != null) {
			remove(workReport);
		}
		restClient.resource("/core/workreport").path(workReportUuid).queueDelete();						
	}
	
	public void queueCurrentWorkReport(WorkReport workReport) throws RestClientException {
		// The literal segment "none" is sent when clearing, since there is no uuid to put in the
		// path.
		restClient.resource("/core/workreport").path("current").path(workReport != null ? workReport.getUuid() : "none").queuePut();
		
		// Mirrors the change on the local user object so it reads correctly before the queued
		// request is sent.
		if (coreClient.getMe() != null) {
			if (workReport != null) {
				coreClient.getMe().setCurrentWorkReportId(workReport.getId());
				coreClient.getMe().setCurrentWorkReportUuid(workReport.getUuid());
			} else {
				coreClient.getMe().setCurrentWorkReportId(null);
				coreClient.getMe().setCurrentWorkReportUuid(null);			
			}
		}
	}
	
	public WorkReport attest(WorkReport workReport) throws RestClientException {
		WorkReport w = restClient.resource("/core/workreport").path(workReport.getUuid()).path("attest").put(WorkReport.class);
		merge(w);
		return w;
	}
	
	/**
	 * No server response is available when queuing, so the attest fields are set locally;
	 * attestedById stays null when there is no current user.
	 */
	public void queueAttest(WorkReport workReport) throws RestClientException {
		restClient.resource("/core/workreport").path(workReport.getUuid()).path("attest").queuePut();
		workReport.setAttestedTimeStamp(new Date());
		workReport.setAttestedById(coreClient.getMe() != null ? coreClient.getMe().getId() : null);
		merge(workReport);
	}

	public WorkReport publish(WorkReport workReport) throws RestClientException {
		WorkReport w = restClient.resource("/core/workreport").path(workReport.getUuid()).path("publish").put(WorkReport.class);
		merge(w);
		return w;
	}

	/**
	 * Publishing clears the attest fields locally and, as below, an invoiced mark that has no
	 * invoice id.
	 */
	public void queuePublish(WorkReport workReport) throws RestClientException {
		restClient.resource("/core/workreport").path(workReport.getUuid()).path("publish").queuePut();
		workReport.setAttestedTimeStamp(null);
		workReport.setAttestedById(null);
		if (workReport.getInvoicedTimeStamp() != null && workReport.getInvoiceId() == null) {
			// Invoiced flag without an invoice is reset locally
			workReport.setInvoicedTimeStamp(null);
			workReport.setInvoicedById(null);
		}
		merge(workReport);
	}

	public long getTemplatesFetchTime() {
		return templatesFetchTime;
	}

	public void setTemplatesFetchTime(long templatesFetchTime) {
		this.templatesFetchTime = templatesFetchTime;
	}

	/**
	 * Long.MAX_VALUE makes never-fetched templates look older than any age limit.
	 */
	public synchronized long getTemplatesAge() {
		if (templatesFetchTime == 0) {
			return Long.MAX_VALUE;
		}
		return System.currentTimeMillis() - templatesFetchTime;
	}

	/**
	 * templatesAge changes with the clock on every call, so it is kept out of the serialized
	 * cache.
	 */
	@Override
	protected JSONSerializer parameterizeSerializer(JSONSerializer jsonSerializer) {
		return super.parameterizeSerializer(jsonSerializer)
				.exclude("templatesAge");
	}
	
	abstract public List<WorkReport> getTemplates();
	
	abstract public void addTemplates(List<WorkReport>  ents);
	
	abstract public void clearTemplates();

	@Override
	abstract public void clear();

	abstract public WorkReport getTemplateById(Long id);

	abstract public WorkReport getTemplateByTitle(String title);
	
	/**
	 * Filters in place: a report survives when its extended title, description, customer name or
	 * project name contains the lowercased, trimmed search text. Searching "ab" keeps a report
	 * whose customer is "ABC". A null search string throws.
	 */
	public static void filterReports(List<WorkReport> workReports, String searchString) {
		searchString = searchString.toLowerCase().trim();
		for (Iterator<WorkReport> iter = workReports.iterator(); iter.hasNext(); ) {
			WorkReport r = iter.next();
			if (!r.titleExtended().toLowerCase().contains(searchString)) {
				if (r.getDescription() == null || !r.getDescription().toLowerCase().contains(searchString)) {
					if (r.getCustomerName() == null || !r.getCustomerName().toLowerCase().contains(searchString)) {
						if (r.getCustomerProjectName() == null || !r.getCustomerProjectName().toLowerCase().contains(searchString)) {
							iter.remove();
						}
					}
				}
			}
		}
	}

	/**
	 * Staff ledger reports are skipped and only work dates inside the current month count. Absence
	 * time is added to both the absence and total duration fields; other reports add their
	 * invoiced duration, or the plain duration when that is null. Example: a 120 absence today
	 * adds 120 to the absence and duration fields for month, week and today.
	 */
	public static WorkStats sumStatsForReports(List<WorkReport> workReports) {
		WorkStats workStats = new WorkStats();

		Date startOfThisWeek = startOfThisWeek();
		Date startOfNextWeek = startOfNextWeek();
		Date startOfThisMonth = startOfThisMonth();
		Date startOfNextMonth = startOfNextMonth();
		Date startOfToday = startOfToday();
		Date startOfTomorrow = startOfTomorrow();
		
		for (WorkReport r : workReports) {
			if (WorkReportType.STAFFLEDGER.equals(r.getType())) {
				continue;
			}
			// The month test comes first, so on a week that spans two months only days in the
			// current month are counted.
			if (r.getWorkDate() == null || r.getWorkDate().getTime() < startOfThisMonth.getTime() || r.getWorkDate().getTime() >= startOfNextMonth.getTime()) {
				continue;	// Only include reports for this month
			}
			int duration = r.totalDuration(false, true);
			if (WorkReportType.ABSENCE.equals(r.getType())) {
				workStats.absenceThisMonth += duration;
				workStats.durationThisMonth += duration;

				if (r.getWorkDate().getTime() >= startOfThisWeek.getTime() && r.getWorkDate().getTime() < startOfNextWeek.getTime()) {
					workStats.absenceThisWeek += duration;
					workStats.durationThisWeek += duration;
				}
				if (r.getWorkDate().getTime() >= startOfToday.getTime() && r.getWorkDate().getTime() < startOfTomorrow.getTime()) {
					workStats.absenceToday += duration;
					workStats.durationToday += duration;
				}
			} else {
				Integer invoiceableDuration = r.totalInvoicedDuration(false, true);
				
				workStats.durationThisMonth += duration;
				workStats.invoicedDurationThisMonth += invoiceableDuration != null ? invoiceableDuration : duration;

				if (r.getWorkDate().getTime() >= startOfThisWeek.getTime() && r.getWorkDate().getTime() < startOfNextWeek.getTime()) {
					workStats.durationThisWeek += duration;
					workStats.invoicedDurationThisWeek += invoiceableDuration != null ? invoiceableDuration : duration;
				}
				if (r.getWorkDate().getTime() >= startOfToday.getTime() && r.getWorkDate().getTime() < startOfTomorrow.getTime()) {
					workStats.durationToday += duration;
					workStats.invoicedDurationToday += invoiceableDuration != null ? invoiceableDuration : duration;
				}
			}
		}	
		return workStats;
	}
	
	/**
	 * Midnight on the first day of the current month in the default time zone.
	 */
	public static Date startOfThisMonth() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.DATE, 1);
		
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	public static Date startOfNextMonth() {
		Calendar c = Calendar.getInstance();
		c.setTime(startOfThisMonth());
		c.add(Calendar.MONTH, 1);
		return c.getTime();
	}
	
	/**
	 * Setting DAY_OF_WEEK to Monday stays within the calendar's current week, whose first day
	 * depends on locale. Where weeks start on Sunday, on a Sunday this lands on tomorrow, so the
	 * check moves back seven days. The comparison runs before the time is cleared, so on a Monday
	 * it does not trigger.
	 */
	public static Date startOfThisWeek() {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		if (c.getTime().getTime() > System.currentTimeMillis()) {
			c.add(Calendar.WEEK_OF_YEAR, -1);
		}
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Exactly one week after startOfThisWeek, used as an exclusive upper bound.
	 */
	public static Date startOfNextWeek() {
		Calendar c = Calendar.getInstance();
		c.setTime(startOfThisWeek());
		c.add(Calendar.WEEK_OF_YEAR, 1);
		return c.getTime();
	}
	
	public static Date startOfToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/**
	 * Midnight after today, the exclusive end of the today window.
	 */
	public static Date startOfTomorrow() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_YEAR, 1);
		return c.getTime();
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

	public boolean isIncludeInvoiced() {
		return includeInvoiced;
	}

	public void setIncludeInvoiced(boolean includeInvoiced) {
		this.includeInvoiced = includeInvoiced;
	}

	public boolean isIncludeClosed() {
		return includeClosed;
	}

	public void setIncludeClosed(boolean includeClosed) {
		this.includeClosed = includeClosed;
	}

	public boolean isIncludeAttested() {
		return includeAttested;
	}

	public void setIncludeAttested(boolean includeAttested) {
		this.includeAttested = includeAttested;
	}

	public boolean isIncludeCurrent() {
		return includeCurrent;
	}

	public void setIncludeCurrent(boolean includeCurrent) {
		this.includeCurrent = includeCurrent;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public WorkReportList getListType() {
		return listType;
	}

	public void setListType(WorkReportList listType) {
		this.listType = listType;
	}
	
	/**
	 * Only MY_REPORTS and ALL_REPORTS are handled by fetchWorkReports; the rest make fetch return
	 * null and leave the cache untouched.
	 */
	public enum WorkReportList {
		MY_REPORTS,
		ALL_REPORTS,
		USER,
		GROUP,
		CUSTOMER,
		PROJECT,
		LABEL,
		ORDERED_BY_ME,
		ASSIGNED_TO_ME
	}

	/**
	 * Totals filled by sumStatsForReports, in whatever unit totalDuration returns; absence time is
	 * also included in the duration totals.
	 */
	public static class WorkStats {
		public int absenceThisMonth;
		public int absenceThisWeek;
		public int absenceToday;
		public int durationThisMonth;
		public int durationThisWeek;
		public int durationToday;
		public int invoicedDurationThisMonth;
		public int invoicedDurationThisWeek;
		public int invoicedDurationToday;
	}
	
}
