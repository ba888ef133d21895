/*
 * Keeps a local list of Activity objects in step with the server. fetch replaces the whole list;
 * fetch(id), save and merge update single entries by id, and delete removes one after the server
 * call. The list object is final and shared, so callers get a live view, and loops over it lock
 * the list itself.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.UrlPaths;
import se.talromex.core.client.entities.Activity;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

/**
 * Local cache of activities and operations to fetch, save and remove them. 
 */
public class ActivityCache extends GenericCache<Activity> {

	/**
	 * A synchronized list guards single calls only; iteration must hold the list's own lock, as
	 * the lookups below do.
	 */
	private final List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());
	private RestClient restClient;
	
	public ActivityCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	/**
	 * Refetches from the server only when the cached data is older than maxAge; otherwise the
	 * current list is returned.
	 */
	public List<Activity> getOrFetch(long maxAge) throws RestClientException {
		if (getAge() > maxAge) {
			return fetch();
		}
		else return getActivities();
	}
	
	@Override
	public List refresh() throws RestClientException {
		return fetch();
	}
	
	public List<Activity> fetch() throws RestClientException {
		// Stamped before the request, so a request that throws still counts as the latest fetch
		// time.
		lastFetchTime = System.currentTimeMillis();
		List<Activity> tmp = fetchActivities(restClient);
		// A null response leaves the previous contents in place rather than emptying the cache.
		if (tmp != null) {
			activities.clear();
			activities.addAll(tmp);
		}
		// The live cached list is returned, not a copy, so later changes to the cache show through
		// it.
		return activities;
	}

	public static List<Activity> fetchActivities(RestClient restClient) throws RestClientException {
		return restClient
				.resource(UrlPaths.activityService)
				.get(ArrayList.class, Activity.class);

	}

	public Activity fetch(Long id) throws RestClientException {
		Activity activity = fetchActivity(restClient, id);
		if (activity != null)
			merge(activity);
		return activity;
	}

	public static Activity fetchActivity(RestClient restClient, Long id) throws RestClientException {
		return restClient
				.resource(UrlPaths.activityService)
				.path(id.toString())
				.get(Activity.class);
	}

	protected void addActivity(Activity activity) {
		activities.add(activity);
	}

	/**
	 * Unboxes each cached id for the == test, so every cached activity must have a non-null id.
	 */
	public Activity getActivityById(long id) {
		synchronized (activities) {
			for (Activity activity : activities) {
				if (activity.getId() == id)
					return activity;
			}
			return null;
		}
	}

	/**
	 * The given name must be non-null; activities with a null name never match.
	 */
	public Activity getActivityByName(String name) {
		synchronized (activities) {
			for (Activity activity : activities) {
				if (name.equals(activity.getName()))
					return activity;
			}
			return null;
		}
	}
	
	public List<Activity> getActivities() {
		return activities;
	}

	public void setActivities(List<Activity> activities) {
		this.activities.clear();
		this.activities.addAll(activities);
	}

	/**
	 * Save new activity or update existing activity in the
	 * local cache and on the server. 
	 */
	public Activity save(Activity activity) throws RestClientException {
		// A null id means a new activity, sent with POST; otherwise PUT goes to the activity's own
		// path.
		Activity savedActivity;
		if (activity.getId() != null) {
			savedActivity = restClient.resource(UrlPaths.activityService)
					.path(activity.getId().toString())
					.put(Activity.class, activity);
		} else {
			// Save new activity
			savedActivity = restClient.resource(UrlPaths.activityService)
					.post(Activity.class, activity);
		}
		if (savedActivity != null)
			merge(savedActivity);
		
		return savedActivity;
	}

	/**
	 * The local entry is removed only after the server call returns; if delete throws, the cache
	 * keeps it.
	 */
	public RestResponse delete(Activity activity) throws RestClientException {
		RestResponse res = restClient.resource(UrlPaths.activityService)
				.path(activity.getId().toString())
				.delete();
		activities.remove(activity);
		return res;
	}
	
	/**
	 * Replaces by id and appends at the end, so the list order changes. The lookup, remove and add
	 * run as one step under the list lock.
	 */
	public void merge(Activity activity) {
		// getActivityById takes the same lock again, which Java allows, so lookup, removal and
		// append cannot interleave with other threads. The updated activity always goes to the end
		// of the list.
		synchronized (activities) {
			Activity oldActivity = getActivityById(activity.getId());
			if (oldActivity != null) {
				activities.remove(oldActivity);
				activities.add(activity);
			}
			else activities.add(activity);
		}
	}

	@Override
	public boolean isEmpty() {
		return activities.isEmpty();
	}

	@Override
	public int size() {
		return activities.size();
	}

	/**
	 * Resetting lastFetchTime makes the cache look as if it had never been fetched.
	 */
	@Override
	public void clear() {
		activities.clear();
		lastFetchTime = 0;
	}

}
