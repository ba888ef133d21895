/*
 * Caches vehicles fetched from the REST vehicle resource, keeping a synchronized list of full
 * vehicles plus a name list and an id-to-name map built from the list sub-resource. fetch()
 * replaces the vehicle list using the configured group and activity filters, fetchNames() rebuilds
 * the names, and refresh() runs both, names first. Single-vehicle fetches and saves pass through
 * merge(), which replaces an entry with the same id in place. The static methods call the server
 * without touching the cache.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.core.client.entities.Vehicle;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public class VehicleCache extends GenericCache<Vehicle> {
	private final List<Vehicle> vehicles = Collections.synchronizedList(new ArrayList<Vehicle>());
	/**
	 * Plain collections, not synchronized; fetchNames() clears and refills them in place, while
	 * the setters swap in the caller's instance.
	 */
	private List<String> vehicleNames = new ArrayList<String>();
	/**
	 * Holds every listed vehicle, those with a null name included; a repeated id keeps the last
	 * name seen.
	 */
	private Map<Long,String> vehicleNameIdMap = new HashMap<Long,String>();
	private RestClient restClient;
	private List<Long> includedGroupIds;
	/**
	 * Milliseconds; fetch() sends the current time minus this as from, and sends no from when
	 * null.
	 */
	private Long includedMaxActivityAge;

	public VehicleCache(RestClient restClient) {
		this.restClient = restClient;
	}

	/**
	 * Refetches only when the inherited age exceeds maxAge; otherwise returns the live list.
	 */
	public List<Vehicle> getOrFetchVehicles(long maxAge) throws RestClientException {
		if (getAge() > maxAge) {
			return fetch();
		} else return getVehicles();
	}

	@Override
	public List refresh() throws RestClientException {
		fetchNames();
		return fetch();
	}

	public List<Vehicle> fetch() throws RestClientException {
		// Stamped before the request, so the time moves even when it throws; a null result leaves
		// the list as it was.
		lastFetchTime = System.currentTimeMillis();
		List<Vehicle> vehicles = fetchVehicles(restClient, includedGroupIds, (includedMaxActivityAge != null ? System.currentTimeMillis() - includedMaxActivityAge : null));
		if (vehicles != null) {
			load(vehicles);
		}
		return this.vehicles;
	}

	public static List<Vehicle> fetchVehicles(RestClient restClient, List<Long> groupIds, Long from) throws RestClientException {
		RestResource resource = restClient.resource("/core/vehicle").path("all").json();
		if (groupIds != null) {
			resource.queryParam("groups", Formatting.join(groupIds, ","));
		}
		if (from != null) {
			resource.queryParam("from", from);
		}
		return resource.get(ArrayList.class, Vehicle.class);
	}

	/**
	 * Fetches by uuid, but merge() matches by id, so the result replaces any cached vehicle with
	 * the same id.
	 */
	public Vehicle fetch(String uuid) throws RestClientException {
		Vehicle vehicle = fetchVehicle(restClient, uuid);
		if (vehicle != null) {
			merge(vehicle);
		}
		return vehicle;
	}

	public static Vehicle fetchVehicle(RestClient restClient, String uuid) throws RestClientException {
		return restClient.resource("/core/vehicle").path(uuid).json().get(Vehicle.class);
	}

	public void fetchNames() throws RestClientException {
		List<Vehicle> vehicles = fetchList(restClient);
		if (vehicles != null) {
			vehicleNameIdMap.clear();
			vehicleNames.clear();
			// Names are added in server order; null names go into the map but not into the list.
			for (Vehicle v : vehicles) {
				vehicleNameIdMap.put(v.getId(), v.getName());
				if (v.getName() != null)
					vehicleNames.add(v.getName());
			}
		}
	}

	public static List<Vehicle> fetchList(RestClient restClient) throws RestClientException {
		return restClient.resource("/core/vehicle").path("list").json().get(ArrayList.class, Vehicle.class);
	}

	public Vehicle save(Vehicle vehicle) throws RestClientException {
		Vehicle v = null;
		// A vehicle with a uuid is updated by PUT and one without is created by POST; the server's
		// copy is merged, so a new vehicle appears in the cache with its assigned id.
		if (vehicle.getUuid() != null) {
			v = restClient.resource("/core/vehicle").path(vehicle.getUuid()).put(Vehicle.class, vehicle);
		} else {
			v = restClient.resource("/core/vehicle").post(Vehicle.class, vehicle);
		}
		if (v != null) {
			merge(v);
		}
		return v;
	}

	public RestResponse delete(Vehicle vehicle) throws RestClientException {
		// Addresses the vehicle by uuid when set, otherwise by numeric id, which must then be
		// non-null.
		RestResponse response = restClient.resource("/core/vehicle").path(vehicle.getUuid() != null ? vehicle.getUuid() : Long.toString(vehicle.getId())).delete();
		// Runs after the request, so it is skipped when delete throws; removal matches by the
		// vehicle's equals.
		vehicles.remove(vehicle);
		return response;
	}

	public List<TrackLocation> fetchTrackForVehicle(long vehicleId, Date from, Date to) throws RestClientException {
		// Track data arrives as plain text parsed by TrackLocation.trackFromText; bounds are sent
		// as epoch milliseconds.
		RestResource resource = restClient.resource("/core/track").path("vehicle").path(Long.toString(vehicleId)).accept("text/plain");
		if (from != null) {
			resource.queryParam("from", from.getTime());
		}
		if (to != null) {
			resource.queryParam("to", to.getTime());
		}
		String data = (String) resource.get(String.class);
		return TrackLocation.trackFromText(data);
	}

	public static Vehicle postLocation(RestClient restClient, String uuid, Location location) throws RestClientException {
		return restClient.resource("/core/vehicle").path(uuid).path("location").post(Vehicle.class, location);
	}

	public static RestResponse deleteLocation(RestClient restClient, String uuid) throws RestClientException {
		return restClient.resource("/core/vehicle").path(uuid).path("location").delete();
	}

	/**
	 * Refills the same list instance so earlier getVehicles() references stay current.
	 */
	public void load(List<Vehicle> vehicles) {
		this.vehicles.clear();
		this.vehicles.addAll(vehicles);
	}

	/**
	 * Replaces a same-id entry in place or appends; vehicles without an id are always appended.
	 * The lock keeps the index lookup and the replacement together.
	 */
	public void merge(Vehicle vehicle) {
		if (vehicle.getId() == null) {
			vehicles.add(vehicle);
		} else {
			synchronized(vehicles) {
				int index = getIndexById(vehicle.getId());
				if (index >= 0) {
					vehicles.remove(index);
					vehicles.add(index, vehicle);
				} else {
					vehicles.add(vehicle);
				}
			}
		}
	}

	public Vehicle getVehicleById(long id) {
		synchronized(vehicles) {
			for (Vehicle v : vehicles) {
				if (v.getId() != null && v.getId() == id) {
					return v;
				}
			}
			return null;
		}
	}

	public int getIndexById(long id) {
		synchronized(vehicles) {
			for (int i = 0; i < vehicles.size(); i++) {
				if (vehicles.get(i).getId() != null && vehicles.get(i).getId() == id) {
					return i;
				}
			}
			return -1;
		}
	}

	public List<Vehicle> getVehicles() {
		return vehicles;
	}

	public void setVehicles(List<Vehicle> vehicles) {
		this.vehicles.clear();
		this.vehicles.addAll(vehicles);
	}

	/**
	 * Searches the full vehicle list, unlike getVehicleIdByName, which uses the name map.
	 */
	public Vehicle getVehicleByName(String name) {
		synchronized(vehicles) {
			for (Vehicle v : vehicles) {
				if (name.equals(v.getName())) {
					return v;
				}
			}
			return null;
		}
	}

	public String getVehicleName(Long vehicleId) {
		return vehicleNameIdMap.get(vehicleId);
	}

	public List<String> getVehicleNames() {
		return vehicleNames;
	}

	public void setVehicleNames(List<String> vehicleNames) {
		this.vehicleNames = vehicleNames;
	}

	public Map<Long, String> getVehicleNameIdMap() {
		return vehicleNameIdMap;
	}

	public void setVehicleNameIdMap(Map<Long, String> vehicleNameIdMap) {
		this.vehicleNameIdMap = vehicleNameIdMap;
	}

	public Long getVehicleIdByName(String name) {
	   // When several ids share a name, which one is returned depends on HashMap iteration order.
	   synchronized(this) {
	      for (Long id : vehicleNameIdMap.keySet()) {
	         if (name.equals(vehicleNameIdMap.get(id))) {
	            return id;
	         }
	      }
	      return null;
	   }
	}

	@Override
	public boolean isEmpty() {
		return vehicles.isEmpty();
	}

	@Override
	public int size() {
		return vehicles.size();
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

	@Override
	public void clear() {
		// Clears only the vehicle list and fetch time; the name list and id map stay.
		vehicles.clear();
		lastFetchTime = 0L;
	}

}
