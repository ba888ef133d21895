/*
 * Caches routes in one synchronized list and has no templates. merge matches routes by id rather
 * than by uuid. deleteOlderThan drops routes whose fetch timestamp is below a cutoff.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.RouteCache;
import se.talromex.core.client.entities.Route;

public class RouteMemoryCache extends RouteCache {

	private final List<Route> routes;

	public RouteMemoryCache(CoreClient client) {
		super(client);
		this.routes = Collections.synchronizedList(new ArrayList<Route>());
	}

	@Override
	public Route getById(long id) {
		if (routes == null) return null;
		
		synchronized(routes) {
			for (Route route : routes) {
				if (route.getId().equals(id))
					return route;
			}
			return null;
		}
	}
	
	@Override
	public Route getByUuid(String uuid) {
		if (routes == null) return null;
		
		synchronized(routes) {
			for (Route route : routes) {
				if (route.getUuid().equals(uuid))
					return route;
			}
			return null;
		}
	}
	
	@Override
	public void clear() {
		routes.clear();
	}

	@Override
	public void addAll(List<Route> elements) {
		routes.addAll(elements);
	}
	
	@Override
	public Route merge(Route newRoute) {
		if (newRoute == null) return null;
		
		boolean found = false;
		synchronized(routes) {
			for (ListIterator<Route> iterator = routes.listIterator(); iterator.hasNext();) {
				Route element = iterator.next();
				// Routes are matched by id.
				if (element.getId().equals(newRoute.getId())) {
					found = true;
					// Remove from cache if deleted.
					if (newRoute.isDeleted())
						iterator.remove();
					else {
						// retainDetailsOnUpdate sees the old route before iterator.set puts the
						// new one in its place.
						retainDetailsOnUpdate(element, newRoute);
						iterator.set(newRoute);
					}
				}
			}
			// Add item if not deleted and not already in cache.
			if (!found && !newRoute.isDeleted())
				routes.add(newRoute);
		}
		return newRoute;
	}

	@Override
	public void remove(Route route) {
		routes.remove(route);
	}

	@Override
	public boolean isEmpty() {
		return routes.isEmpty();
	}

	@Override
	public int size() {
		return routes.size();
	}

	@Override
	public void deleteOlderThan(long timestamp) {
		synchronized(routes) {
			for (Iterator<Route> i = routes.iterator(); i.hasNext();) {
				Route route = i.next();
				// With a cutoff of 5000, routes fetched at 4999 are removed and routes fetched at
				// 5000 stay.
				if (route.getFetchTimestamp() < timestamp)
					i.remove();
			}
		}
	}
	
}
