/*
 * Keeps a local list of announcements in step with the server. fetch replaces the list from a JSON
 * request; save posts or puts and then merges the reply; queueDelete removes an entry locally and
 * queues the server delete. merge is the one place that honours the deleted flag, removing or
 * replacing entries in place by id.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.UrlPaths;
import se.talromex.core.client.entities.Announcement;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

/**
 * Local cache of announcements and operations to fetch, save and remove them. 
 */
public class AnnouncementCache extends GenericCache<Announcement> {

	private final List<Announcement> announcements = Collections.synchronizedList(new ArrayList<Announcement>());
	private RestClient restClient;
	
	public AnnouncementCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	@Override
	public List refresh() throws RestClientException {
		return fetch();
	}
	
	public List<Announcement> fetch() throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
		List<Announcement> tmp = fetchAnnouncements(restClient);
		if (tmp != null) {
			announcements.clear();
			announcements.addAll(tmp);
		}
		return announcements;
	}

	/**
	 * json() is called on the resource before the typed GET, unlike the activity fetch.
	 */
	public static List<Announcement> fetchAnnouncements(RestClient restClient) throws RestClientException {
		return restClient
				.resource(UrlPaths.announcementService)
				.json()
				.get(ArrayList.class, Announcement.class);
	}

	/**
	 * Save new announcement or update existing announcement in the local cache and on the server. 
	 */
	public Announcement save(Announcement announcement) throws RestClientException {
		RestResource resource = restClient.resource(UrlPaths.announcementService);
		Announcement savedAnnouncement;
		// A null id means a new announcement, so it is POSTed to the collection; otherwise it is
		// PUT to its id path.
		if (announcement.getId() == null) {
			savedAnnouncement = resource.post(Announcement.class, announcement);
		} else {
			savedAnnouncement = resource.path(Long.toString(announcement.getId()))
					.put(Announcement.class, announcement);
		}
		// merge ignores a null reply, so a failed save leaves the cache unchanged.
		merge(savedAnnouncement);
		return savedAnnouncement;
	}

	/**
	 * The id must be non-null, because Long.toString unboxes it. Removal from the cache happens at
	 * once, while the server delete only waits in the queue.
	 */
	public void queueDelete(Long id) throws RestClientException {
		Announcement announcement = getById(id);
		if (announcement != null)
			announcements.remove(announcement);
		restClient.resource(UrlPaths.announcementService)
			.path(Long.toString(id))
			.queueDelete();
	}

	public Announcement getById(Long id) {
		synchronized (announcements) {
			for (Announcement a : announcements) {
				// Cached announcements with a null id are skipped instead of failing.
				if (a.getId() != null && a.getId().equals(id))
					return a;
			}
		}
		return null;
	}

	/**
	 * Replaces a match in its current position rather than moving it. With cached ids [1,2,3],
	 * merging id 2 with deleted set gives [1,3]; without the flag, 2 is replaced where it stands.
	 * An unknown id is appended unless it is marked deleted.
	 */
	public Announcement merge(Announcement announcement) {
		if (announcement == null)
			return null;
		synchronized (announcements) {
			ListIterator<Announcement> listIterator = announcements.listIterator();
			while (listIterator.hasNext()) {
				Announcement a = listIterator.next();
				// Here each cached announcement must have a non-null id, unlike in getById.
				if (a.getId().equals(announcement.getId())) {
					if (announcement.isDeleted())
						listIterator.remove();
					else 
						listIterator.set(announcement);
					return announcement;
				}
			}
			if (!announcement.isDeleted())
				announcements.add(announcement);
			return announcement;
		}
	}

	@Override
	public boolean isEmpty() {
		return announcements.size() == 0;
	}

	@Override
	public int size() {
		return announcements.size();
	}

	@Override
	public void clear() {
		announcements.clear();
	}

}
