package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetType;
import se.talromex.core.client.entities.AvailabilityAsset;
import se.talromex.core.client.entities.Location;
import se.talromex.core.client.entities.TrackLocation;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

/**
 * Abstract asset cache.
 */
public abstract class AssetCache extends GenericPersistentCache<Asset>
   implements PaginatedCache<Asset> {
   /**
    * Limit (batch size) to use when fetching all assets from the server.
    */
   private static final long limit = 500L;

   /**
    * Page size to use when fetching assets from the server.
    */
   private static final int pageSize = 100;

   /**
    * Json serializer to use to include properties when saving an asset using 
    * the Json interface.
    */
   private static JSONSerializer jsonSerializer = new JSONSerializer()
      .exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted",
               "template", "assetTypeId", "customerId", "customerProjectId");
   
   /**
    * Json serializer to use to include properties when saving an asset type 
    * using the Json interface.
    */
   private static JSONSerializer typeJsonSerializer = new JSONSerializer()
      .exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted",
               "template", "assetTypeId", "customerId", "customerProjectId");

   /**
    * Current page. This value denotes the number of the page that was last 
    * fetched.
    */
   private int currentPage;

   /**
    * Last modified time stamp of the newest recently fetched asset.
    */
   protected Date lastModified;

   /**
    * Total number of entities matching the fetch criteria in the server. The 
    * value may differ from the number of entities in the cache. Used for 
    * paginated caches.
    */
   protected Long totalCount;

   /**
    * Time when the totalCount was fetched.
    */
   protected long totalCountFetchTime;

   /**
    * Time when the asset types were fetched.
    */
   protected long typesFetchTime;

   /**
    * The rest client to use when communicating with the server.
    */
   private RestClient restClient;

   /**
    * Creates a new instance that connects to the server using the supplied 
    * rest client instance.
    * 
    * @param restClient
    *    rest client to use when refreshing the cache
    */
   public AssetCache(RestClient restClient) {
      // Subclasses keep the cached entities, and this class makes the server calls through this
      // client. The client is not checked for null.
      this.restClient = restClient;
   }

   /**
    * Fetches the total number of assets from the server.
    * 
    * <p>Updates the total count fetch timestamp.</p>
    * 
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    * 
    * @return total number of assets on server or <code>null</code> if the 
    *    server returned no data
    */
   @Override
   public Long fetchTotalCount() throws RestClientException {
      // The count arrives as plain text and is trimmed before parsing. A null body sets totalCount
      // to null rather than keeping the old value. A parse failure throws before either field
      // changes.
      String s = (String)restClient.resource("/core/asset").path("count")
         .get(String.class);
      if (s != null) {
         totalCount = Long.parseLong(s.trim());
      } else {
         totalCount = null;
      }
      // Updated on a null body too, so getTotalCountAge measures the last answered request, not
      // the last valid count.
      totalCountFetchTime = System.currentTimeMillis();
      return totalCount;
   }

   /**
    * Fetches the first page of assets from the server and merges them into 
    * the cache.
    * 
    * @return list of fetched assets or <code>null</code> if there was an error 
    *    fetching assets
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   @Override
   public List<Asset> fetchFirstPage() throws RestClientException {
      // Pages are numbered from 1; page 1 starts at offset 0.
      return fetchPage(1);
   }

   /**
    * Fetches the next page of assets from the server. The returned page size 
    * is limited by the page size.
    * 
    * @return list of fetched assets or <code>null</code> if there was an error 
    *    fetching assets
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   @Override
   public List<Asset> fetchNextPage() throws RestClientException {
      // After an empty page currentPage is 0, so the next call starts again at page 1.
      return fetchPage(currentPage + 1);
   }

   /**
    * Fetches the specified page of assets from the server. Assets are merged 
    * into the cache so that existing versions are updated and previously 
    * non-existing assets are stored.
    * 
    * <p>Updates the fetch timestamp. The last modified timestamp and the 
    * current page number are updated unless the page could not be 
    * fetched.</p>
    * 
    * @param page
    *    page number to fetch
    * @return list of fetched assets or <code>null</code> if there was an error 
    *    fetching assets
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<Asset> fetchPage(int page) throws RestClientException {
      // Set before the request so a call that throws still counts as an attempt. It is set again
      // after merging so the age runs from completion.
      lastFetchTime = System.currentTimeMillis();
      long currentLimit = pageSize;
      // The cast to long happens before multiplying, so large page numbers do not overflow int.
      // Page 3 gives offset 2 * 100 = 200 with limit 100; a page below 1 gives a negative offset.
      long currentOffset = (page - 1) * (long)pageSize;
      List<Asset> l = fetch(restClient, currentLimit, currentOffset, null);
      // A null response leaves the cache, lastModified and currentPage unchanged.
      if (l != null) {
         for (Asset a : l) {
            // Pages are merged, never cleared, so assets removed on the server stay cached until a
            // full fetch.
            this.merge(a);
         }
         updateLastModified(l);
         if (l.isEmpty()) {
            currentPage = 0;
         } else {
            currentPage = page;
         }
      }
      lastFetchTime = System.currentTimeMillis();
      return l;
   }

   /**
    * Refreshes data from the server, fetching only modified assets if a last 
    * modified timestamp is known.
    * 
    * <p>Updates the last fetch timestamp.</p>
    * 
    * @return the last fetched batch of assets
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   @Override
   @SuppressWarnings("unchecked")
   public List refresh() throws RestClientException {
      // Incremental when a last modified timestamp is known, full otherwise.
      return fetch(true);
   }

   /**
    * Fetches all assets from the server replacing the cache contents.
    * 
    * <p>Updates the last fetch timestamp.</p>
    * 
    * @return the last fetched batch of assets
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<Asset> fetch() throws RestClientException {
      return fetch(false);
   }

   /**
    * Fetches assets from the server, optionally using the last modified 
    * timestamp to fetch only modified assets. Modified assets are merged into 
    * the cache; otherwise the cache is cleared and all assets are added.
    * 
    * <p>Updates the last fetch timestamp.</p>
    * 
    * @param modified
    *    use last modified timestamp, <code>true</code>  to request only entities
    *    that have been modified after the last modified timestamp
    * @return the last fetched batch of assets
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<Asset> fetch(boolean modified) throws RestClientException {
      lastFetchTime = System.currentTimeMillis();
      // Without a known timestamp there is nothing to compare against, so an incremental request
      // falls back to a full fetch that replaces the cache.
      if (modified && lastModified == null) {
         modified = false;
      }
      long currentOffset = 0L;
      List<Asset> result = null;
      // Batches of 500 are requested until one comes back shorter. For 1200 assets, offsets 0, 500
      // and 1000 return 500, 500 and 200 items. For exactly 1000, a third request returns an empty
      // batch that ends the loop.
      long currentLimit = AssetCache.limit;
      if (modified) {
         do {
            List<Asset> l = fetch(restClient, currentLimit, currentOffset, 
                                  lastModified);
            if (l != null) {
               for (Asset asset : l) {
                  this.merge(asset);
               }
               updateLastModified(l);
               // The offset grows by the limit, not by the number of items returned; the loop only
               // continues after a full batch, where both are equal.
               currentOffset += currentLimit;
            }
            // A null batch also ends the loop; assets from earlier batches stay merged.
            result = l;
         } while (result != null && result.size() == currentLimit);
      } else {
         do {
            List<Asset> l = fetch(restClient, currentLimit, currentOffset, null);
            if (l != null) {
               // The cache is cleared only when the first batch has arrived, so a first request
               // that returns null or throws leaves the old contents in place. A failure on a
               // later batch leaves only the batches received so far.
               if (currentOffset == 0) {
                  this.clear();
               }
               this.addAll(l);
               // Tracked in the full fetch too, so the next refresh() can ask only for changes.
               updateLastModified(l);
               currentOffset += currentLimit;
            }
            result = l;
         } while (result != null && result.size() == currentLimit);
      }
      // Taken again after the loop so the age counts from when the last batch was stored.
      lastFetchTime = System.currentTimeMillis();
      // Only the last batch is returned, not all fetched assets; for 1200 assets it holds 200. It
      // is null if the last request returned null, even though earlier batches were stored.
      return result;
   }

   /**
    * Updates the last modified timestamp using the supplied list or assets.
    * 
    * @param assets
    *    list with new assets
    */
   private void updateLastModified(List<Asset> assets) {
      // Keeps the newest timestamp seen. Entries without one are skipped, and the value never
      // moves backwards here; only setLastModified can lower or clear it.
      for (Asset asset : assets) {
         if (asset.getLastModified() != null && 
             (this.lastModified == null || 
             asset.getLastModified().getTime() > this.lastModified.getTime())) {
            this.lastModified = asset.getLastModified();
         }
      }
   }

   /**
    * Fetches assets from the server with optional limit, offset and modified 
    * timestamp.
    * 
    * @param restClient
    *    rest client to use when fetching assets
    * @param limit
    *    optional limit, <code>null</code> for no limit
    * @param offset
    *    optional offset, <code>null</code> for no offset
    * @param modified
    *    timestamp to request only entities that have been modified after it, 
    *    <code>null</code> for no timestamp
    * @return the fetched assets
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static List<Asset> fetch(RestClient restClient, Long limit,
                                              Long offset, Date modified) 
      throws RestClientException {
      // Null arguments are left out of the query.
      RestResource resource = restClient.resource("/core/asset").json();
      if (limit != null) {
         resource.queryParam("limit", limit);
      }
      if (offset != null) {
         resource.queryParam("offset", offset);
      }
      if (modified != null) {
         resource.queryParam("modified", modified.getTime());
      }
      List<Asset> list = (List<Asset>)resource
         .get(ArrayList.class, Asset.class);
      return list;
   }

   /**
    * Fetches an asset from the server and merges it into the cache.
    * 
    * @param uuid
    *    uuid of asset to fetch
    * @return the fetched asset
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public Asset fetch(String uuid) throws RestClientException {
      // The server's copy replaces any cached asset with the same uuid.
      Asset asset = (Asset)restClient.resource("/core/asset").path(uuid)
         .get(Asset.class);
      this.merge(asset);
      return asset;
   }

   /**
    * Searches for all assets in the server matching the supplied search 
    * criteria. The cache is not changed.
    * 
    * @param q
    *    search criteria
    * @return the list of matching assets
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<Asset> search(String q) throws RestClientException {
      // The result is not merged into the cache.
      List<Asset> l = (List<Asset>)restClient.resource("/core/asset")
         .path("search").queryParam("q", q)
         .get(ArrayList.class, Asset.class);
      return l;
   }

   /**
    * Saves the supplied asset on the server.
    * 
    * <p>The saved asset is merged so the cache should contain the updated 
    * version after this method completes.</p>
    * 
    * @param asset
    *    asset to save
    * @return the saved asset
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public Asset save(Asset asset) throws RestClientException {
      return save(asset, false);
   }

   /**
    * Saves the supplied asset on the server optionally geocoding its 
    * location.
    * 
    * <p>The saved asset is merged so the cache should contain the updated 
    * version after this method completes.</p>
    * 
    * @param asset
    *    asset to save
    * @param geocode
    *    <code>true</code> to request geocoding, <code>false</code> otherwise
    * @return the saved asset
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public Asset save(Asset asset, boolean geocode) 
      throws RestClientException {
      RestResource r = restClient.resource("/core/asset");
      if (geocode) {
         // Only the presence of the parameter matters; its value is empty.
         r.queryParam("geocode", "");
      }
      // Applies the shared asset serializer, whose exclude list keeps id, creatorId and linked ids
      // such as customerId out of the PUT body.
      r.setJsonSerializer(jsonSerializer);
      asset = (Asset)r.path(asset.getUuid()).put(Asset.class, asset);
      // The version returned by the server is merged, not the argument.
      this.merge(asset);
      return asset;
   }

   /**
    * Queues saving the supplied asset on the server.
    *  
    * <p>The specified asset is merged so the cache should contain the updated 
    * version after this method completes.</p>
    * 
    * @param asset
    *    asset to save
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public void queueSave(Asset asset) throws RestClientException {
      this.queueSave(asset, false);
   }

   /**
    * Queues saving the supplied asset on the server optionally geocoding its 
    * location.
    * 
    * <p>The specified asset is merged so the cache should contain the updated 
    * version after this method completes.</p>
    * 
    * @param asset
    *    asset to save
    * @param geocode
    *    <code>true</code> to request geocoding, <code>false</code> otherwise
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public void queueSave(Asset asset, boolean geocode) 
      throws RestClientException {
      // The caller's instance is merged before the request is queued, so the cache shows the local
      // change, not a server response. No server copy is merged afterwards by this method.
      this.merge(asset);
      RestResource r = restClient.resource("/core/asset");
      if (geocode) {
         r.queryParam("geocode", "");
      }
      r.setJsonSerializer(jsonSerializer);
      r.path(asset.getUuid()).queuePut(asset);
   }

   /**
    * Queues deleting the asset with the supplied uuid on the server.
    * 
    * <p>The asset is removed from the cache so the asset will be unavailable 
    * in the cache after this method completes.</p>
    * 
    * @param uuid
    *    uuid of asset to delete
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public void queueDelete(String uuid) throws RestClientException {
      // The local entry is removed first, and the delete is queued even when the uuid is not
      // cached.
      Asset asset = this.getByUuid(uuid);
      if (asset != null) {
         remove(asset);
      }
      restClient.resource("/core/asset").path(uuid).queueDelete();
   }

   /**
    * Deletes the asset with the supplied uuid on the server.
    * 
    * <p>The asset is removed from the cache so the asset will be unavailable 
    * in the cache after this method completes.</p>
    * 
    * @param uuid
    *    uuid of asset to delete
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public void delete(String uuid) throws RestClientException {
      // Removal happens before the request, so an exception from delete still leaves the asset out
      // of the cache.
      Asset asset = this.getByUuid(uuid);
      if (asset != null) {
         remove(asset);
      }
      restClient.resource("/core/asset").path(uuid).delete();
   }

   /**
    * Returns the GPS track of the specified asset between the supplied query 
    * dates.
    * 
    * @param assetId
    *    id of asset
    * @param from
    *    from date to use when retrieving the track, <code>null</code> for no 
    *    from date
    * @param to
    *    to date to use when retrieving the track, <code>null</code> for no to 
    *    date
    * @return the fetched track
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<TrackLocation> fetchTrackForAsset(long assetId, Date from, 
                                                 Date to)
      throws RestClientException {
      // The track is looked up by numeric id, not uuid, and comes back as plain text for
      // TrackLocation to parse. A missing bound is left out of the query; given bounds are sent as
      // epoch milliseconds.
      RestResource r = restClient.resource("/core/track").path("asset")
         .path(Long.toString(assetId)).accept("text/plain");
      if (from != null) {
         r.queryParam("from", from.getTime());
      }
      if (to != null) {
         r.queryParam("to", to.getTime());
      }
      String response = (String)r.get(String.class);
      return TrackLocation.trackFromText(response);
   }

   /**
    * Updates the asset with the supplied asset location using the supplied 
    * rest client.
    * 
    * @param restClient
    *    rest client to use when updating the asset location
    * @param uuid
    *    uuid of asset to update
    * @param location
    *    location update to store as the current location of the asset with the 
    *    supplied uuid
    * @return the updated asset
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static Asset postLocation(RestClient restClient, String uuid, 
                                                 Location location)
      throws RestClientException {
      // Static, so the returned asset is not merged; callers holding a cache must merge it
      // themselves.
      Asset asset = (Asset)restClient.resource("/core/asset").path(uuid)
         .path("location").post(Asset.class, location);
      return asset;
   }

   /**
    * Deletes (clears) the location of asset with the supplied uuid using the 
    * supplied rest client.
    * 
    * @param restClient
    *    rest client to use when deleting the asset location
    * @param uuid
    *    uuid of asset to delete location for
    * @return rest response containing the status code
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static RestResponse deleteLocation(RestClient restClient, 
                                                  String uuid) 
      throws RestClientException {
      // Static, so a cached asset keeps its location until it is fetched or merged again.
      RestResponse r = restClient.resource("/core/asset").path(uuid)
         .path("location").delete();
      return r;
   }

   /**
    * Fetches all asset types from the server and stores them in the cache 
    * replacing all existing types.
    * 
    * <p>Updates the last type fetch timestamp.</p>
    * 
    * @return the last fetched batch of asset types
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<AssetType> fetchTypes() throws RestClientException {
      // Same batching as fetch(false) with batches of 500. Types are cleared only when the first
      // batch arrives, the loop ends on a short or null batch, and only the last batch is
      // returned. The timestamp is set both before and after the loop.
      typesFetchTime = System.currentTimeMillis();
      long currentOffset = 0L;
      List<AssetType> result = null;
      long currentLimit = AssetCache.limit;
      do {
         List<AssetType> l = fetchTypes(restClient, currentLimit, 
                                        currentOffset);
         if (l != null) {
            if (currentOffset == 0) {
               this.clearTypes();
            }
            this.addTypes(l);
            currentOffset += currentLimit;
         }
         result = l;
      } while (result != null && result.size() == currentLimit);
      typesFetchTime = System.currentTimeMillis();
      return result;
   }

   /**
    * Fetches asset types from the server with optional limit and offset.
    * 
    * @param restClient
    *    rest client to use when fetching asset types
    * @param limit
    *    optional limit, <code>null</code> for no limit
    * @param offset
    *    optional offset, <code>null</code> for no offset
    * @return the fetched asset types
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static List<AssetType> fetchTypes(RestClient restClient, 
                                            Long limit, Long offset) 
      throws RestClientException {
      RestResource resource = restClient.resource("/core/asset")
         .path("type");
      if (limit != null) {
         resource.queryParam("limit", limit);
      }
      if (offset != null) {
         resource.queryParam("offset", offset);
      }
      List<AssetType> list = (List<AssetType>)resource
         .get(ArrayList.class, AssetType.class);
      return list;
   }

   /**
    * Saves the specified asset type on the server and stores it in the cache.
    * 
    * <p>The asset type is merged so the cache should contain the updated 
    * version after this method completes.</p>
    * 
    * @param assetType
    *    asset type to save
    * @return the saved asset type
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public AssetType saveType(AssetType assetType) 
      throws RestClientException {
      // This overload does not apply typeJsonSerializer; only the static saveType does. The
      // version returned by the server is merged.
      assetType = (AssetType)restClient.resource("/core/asset").path("type")
         .path(assetType.getUuid()).put(AssetType.class, assetType);
      this.mergeType(assetType);
      return assetType;
   }

   /**
    * Saves the specified asset type on the specified server.
    * 
    * @param restClient
    *    rest client to use when saving the asset type
    * @param assetType
    *    asset type to save
    * @return the saved asset type
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static AssetType saveType(RestClient restClient, 
                                    AssetType assetType)
      throws RestClientException {
      RestResource r = restClient.resource("/core/asset").path("type");
      // Set before the PUT is chained so the excluded fields are not written. It has the same
      // exclude list as the asset serializer but is held separately, so either can be replaced on
      // its own.
      r.setJsonSerializer(typeJsonSerializer);
      assetType = (AssetType)r.path(assetType.getUuid())
         .put(AssetType.class, assetType);
      return assetType;
   }

   /**
    * Queues saving the specified asset type on the server and stores it in 
    * the cache.
    * 
    * <p>The asset type is merged so the cache should contain the updated 
    * version after this method completes.</p>
    * 
    * @param assetType
    *    asset type to save
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public void queueSaveType(AssetType assetType) 
      throws RestClientException {
      // Merged before queuing, so the cache holds the caller's version until a later fetch
      // replaces it.
      this.mergeType(assetType);
      restClient.resource("/core/asset").path("type").path(assetType.getUuid())
         .queuePut(assetType);
   }

   /**
    * Queues deleting the specified asset type from the server and removes it 
    * from the cache.
    * 
    * <p>The asset type is removed from the cache so the asset type will be 
    * unavailable in the cache after this method completes.</p>
    * 
    * @param uuid
    *    uuid of asset type to delete
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public void queueDeleteType(String uuid) throws RestClientException {
      // As in queueDelete, the local entry is removed first and the delete is queued even for an
      // uncached uuid.
      AssetType assetType = this.getTypeByUuid(uuid);
      if (assetType != null) {
         removeType(assetType);
      }
      restClient.resource("/core/asset").path("type").path(uuid).queueDelete();
   }

   /**
    * Saves the supplied asset on the specified server.
    *  
    * @param restClient
    *    rest client to use when saving the asset
    * @param asset
    *    asset to save
    * @return the saved asset
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static Asset save(RestClient restClient, Asset asset) 
      throws RestClientException {
      // Uses the shared asset serializer and does not touch any cache.
      RestResource r = restClient.resource("/core/asset");
      r.setJsonSerializer(jsonSerializer);
      asset = (Asset)r.path(asset.getUuid()).put(Asset.class, asset);
      return asset;
   }

   /**
    * Undeletes the asset with the specified uuid using the supplied rest 
    * client.
    * 
    * @param restClient
    *    rest client to use when undeleting the asset
    * @param uuid
    *    uuid of asset to undelete
    * @return rest response containing the status code
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static RestResponse undelete(RestClient restClient, String uuid) 
      throws RestClientException {
      // Does not restore the asset in any cache; it has to be fetched to appear again.
      RestResponse r = restClient.resource("/core/asset").path(uuid)
         .path("undelete").put();
      return r;
   }

   /**
    * Fetches the availability asset for the specified asset uuid and dates 
    * from the server.
    * 
    * @param assetUuid
    *    uuid of asset
    * @param from
    *    start of the period to check availability for
    * @param to
    *    end of the period to check availability for
    * @return the found availability asset
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public AvailabilityAsset fetchAvailabilityAssetByAsset(
         String assetUuid, Date from, Date to)
      throws RestClientException {
      // from and to are required; both are dereferenced, so a null date throws
      // NullPointerException before any request. The uuid is joined into the path with a literal
      // slash.
      RestResource resource = restClient.resource("/core/asset")
         .path("availability" + "/" + assetUuid);
      resource.queryParam("from", from.getTime());
      resource.queryParam("to", to.getTime());
      return (AvailabilityAsset)resource.get(AvailabilityAsset.class);
   }

   /**
    * Fetches the availability assets having an asset of the specified asset 
    * type for the specified dates from the server.
    * 
    * @param assetTypeUuid
    *    uuid of asset type
    * @param from
    *    start of the period to check availability for
    * @param to
    *    end of the period to check availability for
    * @return the matching availability assets
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<AvailabilityAsset> fetchAvailabilityAssetsByAssetType(
         String assetTypeUuid, Date from, Date to)
      throws RestClientException {
      // Same date rules as fetchAvailabilityAssetByAsset.
      RestResource resource = restClient.resource("/core/asset")
         .path("availability" + "/type/" + assetTypeUuid);
      resource.queryParam("from", from.getTime());
      resource.queryParam("to", to.getTime());
      return (List<AvailabilityAsset>)resource.get(ArrayList.class, 
                                             AvailabilityAsset.class);
   }

   /**
    * Fetches the availability asset adjacent to the specified asset uuid and 
    * dates from the server.
    * 
    * @param assetUuid
    *    uuid of asset
    * @param from
    *    from date to use when searching for adjacent available asset
    * @param to
    *    to date to use when searching for adjacent available asset
    * @return the found availability asset
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public AvailabilityAsset fetchAvailabilityAssetByAdjacent(
         String assetUuid, Date from, Date to)
      throws RestClientException {
      // Same date rules as fetchAvailabilityAssetByAsset.
      RestResource resource = restClient.resource("/core/asset")
         .path("availability" + "/adjacent/" + assetUuid);
      resource.queryParam("from", from.getTime());
      resource.queryParam("to", to.getTime());
      return (AvailabilityAsset)resource.get(AvailabilityAsset.class);
   }

   /**
    * Returns the list of assets with the specified asset no.
    * 
    * @param assetNo
    *    the asset no to search for
    * @return the list of matching assets or empty list if no match
    */
   public abstract List<Asset> findByAssetNo(String assetNo);

   /**
    * Requests the server to geocode the location of the supplied asset. If a 
    * location is returned it is set on the asset and the asset is merged 
    * into the cache.
    * 
    * @param asset
    *    asset to geocode
    * @return the geocoded location or <code>null</code> if the server 
    *    returned no location
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public Location geocode(Asset asset) throws RestClientException {
      // The path segment holds a slash and the POST has no body. The location is set on the
      // caller's instance, which is then merged; a null response leaves the asset untouched.
      Location location = (Location)restClient.resource("/core/asset")
         .path(asset.getUuid()).path("location/geocode").post(Location.class);
      if (location != null) {
         asset.setLocation(location);
         this.merge(asset);
      }
      return location;
   }

   /**
    * Creates or updates the supplied asset type in the cache. If an existing 
    * asset type is updated, the mergeType method removes that asset type and 
    * inserts the new one in the cache. The newly inserted instance should be 
    * used in preference to an instance previously fetched from the cache to 
    * avoid having different asset type instances that have each been updated 
    * in a different way.
    * 
    * <p>Note that the cache is not refreshed from the server when this 
    * method is called.</p>
    * 
    * @param assetType
    *    the asset type to merge.
    */
   public abstract AssetType mergeType(AssetType assetType);

   /**
    * Adds the supplied list of asset types to the cache.
    * 
    * @param assetTypes
    *    list of asset types to add
    */
   public abstract void addTypes(List<AssetType> assetTypes);

   /**
    * Removes the specified asset type from the cache.
    * 
    * @param assetType
    *    asset type to remove
    */
   public abstract void removeType(AssetType assetType);

   /**
    * Returns the asset type with the specified uuid.
    * 
    * @param uuid
    *    uuid of wanted asset type
    * @return the asset type or <code>null</code> if there was no matching  
    *    instance in the cache
    */
   public abstract AssetType getTypeByUuid(String uuid);

   /**
    * Returns the asset type with the specified id.
    * 
    * @param id
    *    id of wanted asset type
    * @return the asset type or <code>null</code> if there was no matching 
    *    instance in the cache
    */
   public abstract AssetType getTypeById(Long id);
   
   /**
    * Clears the cached asset types but leaves assets intact.
    */
   public abstract void clearTypes();

   /**
    * Returns the relative age of cached asset types in milliseconds.
    * 
    * @return time in milliseconds since the last cache refresh or 
    *   {@link Long#MAX_VALUE} if cache has not been refreshed
    */
   public final long getTypesAge() {
      // Zero means never fetched; MAX_VALUE makes any maximum-age check treat the types as stale.
      if (typesFetchTime == 0L) {
         return Long.MAX_VALUE;
      }
      return System.currentTimeMillis() - typesFetchTime;
   }

   /**
    * Returns the time when the asset types were fetched from the server.
    * 
    * @return the asset types fetch time
    */
   public long getTypesFetchTime() {
      return typesFetchTime;
   }

   /**
    * Sets the time when the asset types were fetched from the server.
    * 
    * @param typesFetchTime
    *    the asset types fetch time
    */
   public void setTypesFetchTime(long typesFetchTime) {
      this.typesFetchTime = typesFetchTime;
   }

   /**
    * Returns the total number of entities matching the fetch criteria in the 
    * server. The value may differ from the number of entities in the cache. 
    * Used for paginated caches. 
    * 
    * @return the total count
    */
   @Override
   public Long getTotalCount() {
      return totalCount;
   }

   /**
    * Returns the relative age of the total count in milliseconds.
    * 
    * @return time in milliseconds since total count was fetched (refreshed) 
    *    or {@link Long#MAX_VALUE} if count has not been fetched
    */
   @Override
   public long getTotalCountAge() {
      // Same convention as getTypesAge, applied to the total count.
      if (totalCountFetchTime == 0L) {
         return Long.MAX_VALUE;
      }
      return System.currentTimeMillis() - totalCountFetchTime;
   }

   /**
    * Returns the time when the total count was fetched from the server. Used 
    * for paginated caches. 
    * 
    * @return the total count fetch time
    */
   public long getTotalCountFetchTime() {
      return totalCountFetchTime;
   }

   /**
    * Sets the time when the total count was fetched from the server. Used for 
    * paginated caches. 
    * 
    * @param totalCountFetchTime
    *    the total count fetch time
    */
   public void setTotalCountFetchTime(long totalCountFetchTime) {
      this.totalCountFetchTime = totalCountFetchTime;
   }

   /**
    * Returns the number of pages needed to fetch all entities at the page 
    * size. Returns null if total count has not been fetched. Used for 
    * paginated caches.
    *  
    * @return the total number of pages for the page size
    */
   @Override
   public Integer getTotalPages() {
      Long count = this.totalCount;
      if (count == null) {
         return null;
      }
      // Dividing as double before ceil rounds partial pages up: 250 assets give ceil(2.5) = 3
      // pages, 200 give 2, and 0 give 0.
      return (int)Math.ceil(count / (double)pageSize);
   }

   /**
    * Sets the current page number of the last fetched page. Used for 
    * paginated caches.
    * 
    * @param currentPage
    *    the page number of the last fetched page
    */
   @Override
   public void setCurrentPage(int currentPage) {
      // No range check; the next fetchNextPage() requests this value plus one.
      this.currentPage = currentPage;
   }

   /**
    * Returns the page number of the last fetched page. Used for paginated 
    * caches.
    * 
    * @return the page number of the last fetched page
    */
   @Override
   public int getCurrentPage() {
      return currentPage;
   }

   /**
    * Returns the last modified time stamp of the newest recently fetched 
    * asset.
    * 
    * @return the last modified time stamp, <code>null</code> if no assets have 
    *    been fetched
    */
   public Date getLastModified() {
      return lastModified;
   }

   /**
    * Sets the last modified time stamp of the newest recently fetched asset.
    * 
    * @param lastModified
    *    the last modified time stamp
    */
   public void setLastModified(Date lastModified) {
      // Setting null makes the next refresh() a full fetch that replaces the cache.
      this.lastModified = lastModified;
   }

   /**
    * Returns the json serializer to use to include properties when saving an 
    * asset using the Json interface.
    * 
    * @return the json serializer to use
    */
   public static JSONSerializer getJsonSerializer() {
      return jsonSerializer;
   }

   /**
    * Sets the json serializer to use to include properties when saving an 
    * asset using the Json interface.
    * 
    * @param jsonSerializer
    *    the json serializer to use
    */
   public static void setJsonSerializer(JSONSerializer jsonSerializer) {
      // Affects every instance and the static save calls from then on.
      AssetCache.jsonSerializer = jsonSerializer;
   }

   /**
    * Returns the json serializer to use to include properties when saving an 
    * asset type using the Json interface.
    * 
    * @return the json serializer to use
    */
   public static JSONSerializer getTypeJsonSerializer() {
      return typeJsonSerializer;
   }

   /**
    * Sets the json serializer to use to include properties when saving an 
    * asset type using the Json interface.
    * 
    * @param jsonSerializer
    *    the json serializer to use
    */
   public static void setTypeJsonSerializer(JSONSerializer jsonSerializer) {
      // Affects only asset type saves made through the static saveType.
      AssetCache.typeJsonSerializer = jsonSerializer;
   }

   /**
    * Returns the page size. Used for paginated caches.
    * 
    * @return the page size
    */
   @Override
    public int getPageSize() {
      // Fixed at 100; fetchPage and getTotalPages use the same constant, so their page counts
      // agree.
      return pageSize;
   }
}
