/*
 * Keeps a local, lock-guarded list of places that mirrors the "/core/place" REST resource,
 * optionally filtered by group and category ids. fetch and getOrFetch reload the list through the
 * static fetchPlaces, which any caller can also use without a cache. Create and update send to the
 * server first and merge the returned copy. The queue variants merge or remove locally at once and
 * hand the request to the client's queue. Delete removes the local entry before the request is
 * made.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Place;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public class PlaceCache extends GenericCache<Place> {

	private List<Long> includedCategoryIds;
	private List<Long> includedGroupIds;
	private final List<Place> places = Collections.synchronizedList(new ArrayList<Place>());
	private RestClient restClient;
	
	public PlaceCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	/**
	 * A network fetch happens only when getAge() is strictly greater than maxAge; an equal age
	 * counts as fresh and returns the held list.
	 */
	public List<Place> getOrFetch(long maxAge) throws RestClientException {
		if (getAge() > maxAge)
			return fetch();
		else 
			return getPlaces();
	}
	
	@Override
	public List refresh() throws RestClientException {
		return fetch();
	}
	
	/**
	 * The return value is the server's list, not the cache list. A null reply leaves the old
	 * contents in place.
	 */
	public List<Place> fetch() throws RestClientException {
		this.lastFetchTime = System.currentTimeMillis();
		List<Place> placeList = fetchPlaces(restClient, includedGroupIds, includedCategoryIds);
		if (placeList != null) 
			this.load(placeList);
		return placeList;		
	}

	/**
	 * A null filter omits its query parameter entirely. For example, groupIds [3, 7] adds
	 * groups=3,7 to the "all" path.
	 */
	public static List<Place> fetchPlaces(RestClient restClient, List<Long> groupIds, List<Long> categoryIds) throws RestClientException {
		RestResource resource = restClient
				.resource("/core/place")
				.json().path("all");
		if (groupIds != null)
			resource.queryParam("groups", Formatting.join(groupIds, ","));
		if (categoryIds != null)
			resource.queryParam("categories", Formatting.join(categoryIds, ","));			
		List<Place> placeList = (List<Place>)resource
			.get(ArrayList.class, Place.class);
		return placeList;		
	}
	
	public Place createPlace(Place place) throws RestClientException {
		Place newPlace = (Place) restClient
			.resource("/core/place")
			.queueIfFailed().post(Place.class, place);
		if(newPlace != null)
			merge(newPlace);
		return newPlace;
	}
	
	public Place updatePlace(Place place) throws RestClientException {
		Place newPlace = (Place) restClient
			.resource("/core/place")
			.path(place.getId().toString())
			.queueIfFailed().put(Place.class, place);
		if(newPlace != null)
			merge(newPlace);
		return newPlace;
	}

	/**
	 * The local copy is merged before the request is queued, so reads see the change immediately;
	 * no server copy comes back to merge.
	 */
	public void queueUpdatePlace(Place place) throws RestClientException {
		merge(place);
		 restClient
			.resource("/core/place")
			.path(place.getId().toString())
			.queuePut(place);
	}

	/**
	 * The entry is removed locally before the request, so it is already gone from the cache if the
	 * call throws.
	 */
	public RestResponse deletePlace(Long id) throws RestClientException {
		places.remove(getPlaceById(id));
		return restClient
			.resource("/core/place")
			.path(id.toString())
			.queueIfFailed().delete();
	}
	
	public void queueDeletePlace(Long id) throws RestClientException {
		places.remove(getPlaceById(id));
		restClient
			.resource("/core/place")
			.path(id.toString())
			.queueDelete();
	}
	
	public void load(List<Place> newPlaces) {
		places.clear();
		places.addAll(newPlaces);
	}

	protected void addPlace(Place place) {
		this.places.add(place);
	}

	/**
	 * Same rule as the phrase cache: equal entries are ignored, a same-id entry is replaced, and
	 * anything else is appended, all under the list's lock.
	 */
	public void merge(Place place) {
		synchronized (places) {
			if (places.contains(place))
				return;
			if (place.getId() != null) {
				Place merged = getPlaceById(place.getId());
				if (merged != null) {
					places.remove(merged);
					places.add(place);
				} 
				else 
					places.add(place);
			} 
			else 
				places.add(place);
		}
	}

	public Place getPlaceById(long id) {
		synchronized (places) {
			for (Place place : places) {
				if (place.getId() != null && place.getId() == id)
					return place;
			}
		}
		return null;
	}

	/**
	 * name must not be null. The first place whose name matches exactly is returned.
	 */
	public Place getPlaceByName(String name) {
		synchronized (places) {
			for (Place place : places) {
				if (name.equals(place.getName()))
					return place;
			}
		}
		return null;
	}

	public List<Place> getPlaces() {
		return places;
	}

	public void setPlaces(List<Place> places) {
		this.places.clear();
		this.places.addAll(places);
	}

	public List<Long> getIncludedCategoryIds() {
		return includedCategoryIds;
	}

	public void setIncludedCategoryIds(List<Long> includedCategoryIds) {
		this.includedCategoryIds = includedCategoryIds;
	}

	public List<Long> getIncludedGroupIds() {
		return includedGroupIds;
	}

	public void setIncludedGroupIds(List<Long> includedGroupIds) {
		this.includedGroupIds = includedGroupIds;
	}

	@Override
	public boolean isEmpty() {
		return places.isEmpty();
	}

	@Override
	public int size() {
		return places.size();
	}

	/**
	 * Clearing empties the list and also zeroes lastFetchTime.
	 */
	public void clear() {
		places.clear();
		this.lastFetchTime = 0;
	}
}
