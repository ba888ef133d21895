/*
 * Holds assets and asset types in two synchronized in-memory lists, which the lookup, merge and
 * bulk methods read and change. Both merge methods match entries by uuid and replace a match at
 * its index, so list order stays stable. An asset flagged as deleted is removed from the cache by
 * merge rather than stored. Lookups scan a list linearly while holding that list's own lock.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.cache.AssetCache;
import se.talromex.core.client.entities.Asset;
import se.talromex.core.client.entities.AssetType;
import se.talromex.restclient.RestClient;

public class AssetMemoryCache extends AssetCache {

	/**
	 * All assets cached in memory.
	 */
	final private List<Asset> assets;
	
	/**
	 * All asset types.
	 */
	final private List<AssetType> assetTypes;
	
	public AssetMemoryCache(RestClient client) {
		super(client);
		this.assets = Collections.synchronizedList(new ArrayList<Asset>());
		this.assetTypes = Collections.synchronizedList(new ArrayList<AssetType>());
	}

	@Override
	public Asset merge(Asset asset) {
		if (asset == null) return null;
		synchronized(assets) {
			for (ListIterator<Asset> iterator = assets.listIterator(); iterator.hasNext();) {
				Asset element = iterator.next();
				// The incoming asset takes the cached one's place through iterator.set, or removes
				// it when flagged deleted. Either way the scan stops at the first uuid match.
				if (element.getUuid().equals(asset.getUuid())) {
					// Remove from cache if deleted.
					if (asset.isDeleted())
						iterator.remove();
					else			
						iterator.set(asset);
					return asset;
				}
			}
			// Reached only when no cached asset had this uuid. A deleted asset that was never
			// cached is not stored, but it is still returned.
			if (!asset.isDeleted())
				assets.add(asset);
		}
		return asset;
	}
	
	@Override
	public void remove(Asset asset) {
		assets.remove(asset);
	}

	@Override
	public Asset getById(long id) {
		synchronized(assets) {
			for (Asset asset : assets) {
				if (asset.getId() != null && asset.getId().equals(id))
					return asset;
			}
		}
		return null;
	}

	@Override
	public Asset getByUuid(String uuid) {
		synchronized(assets) {
			for (Asset asset : assets) {
				if (asset.getUuid() != null && asset.getUuid().equals(uuid))
					return asset;
			}
		}
		return null;
	}

	@Override
	public List<Asset> findByAssetNo(String assetNo) {
		List<Asset> results = new ArrayList<>();
		synchronized(assets) {
			for (Asset asset : assets) {
				// Unlike the id and uuid lookups, this collects every match, so repeated asset
				// numbers give several entries. No match gives an empty list, never null.
				if (asset.getAssetNo() != null && asset.getAssetNo().equals(assetNo))
					results.add(asset);
			}
		}
		return results;
	}
		
	@Override
	public AssetType getTypeById(Long id) {
		synchronized(assetTypes) {
			for (AssetType assetType : assetTypes) {
				if (assetType.getId()!= null && assetType.getId().equals(id))
					return assetType;
			}
		}
		return null;
	}
	
	@Override
	public AssetType getTypeByUuid(String uuid) {
		synchronized(assetTypes) {
			for (AssetType assetType : assetTypes) {
				if (assetType.getUuid() != null && assetType.getUuid().equals(uuid))
					return assetType;
			}
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return assets.size() == 0;
	}

	@Override
	public int size() {
		return assets.size();
	}

	@Override
	public void clear() {
		// Reset last modified.
		lastModified = null;
		assets.clear();
	}

	@Override
	public void addAll(List<Asset> elements) {
		assets.addAll(elements);
	}

	public List<Asset> getAssets() {
		// Returns the live synchronized list itself. Callers that iterate it must synchronize on
		// it, like the methods here do.
		return assets;
	}

	public void setAssets(List<Asset> assets) {
		// Refills the existing list instead of replacing the field, so lists already obtained from
		// getAssets keep showing the cache.
		this.assets.clear();
		this.assets.addAll(assets);
	}

	@Override
	public void clearTypes() {
		assetTypes.clear();
	}
	
	@Override
	public void addTypes(List<AssetType> assetTypes) {
		this.assetTypes.addAll(assetTypes);
	}
	
	@Override
	public AssetType mergeType(AssetType assetType) {
		if (assetType == null) return null;
		
		synchronized(assetTypes) {
			// getTypeByUuid re-enters the lock already held here. Taking the index before removal
			// keeps the type's position: for [X, Y, Z] and an updated Y', indexOf gives 1 and the
			// result is [X, Y', Z].
			AssetType existingAsset = getTypeByUuid(assetType.getUuid());
			if (existingAsset != null) {
				int index = assetTypes.indexOf(existingAsset);
				assetTypes.remove(existingAsset);
				assetTypes.add(index, assetType);
			}
			else {
				assetTypes.add(assetType);
			}
		}
		return assetType;
	}
	
	@Override
	public void removeType(AssetType assetType) {
		assetTypes.remove(assetType);
	}
	
	public List<AssetType> getTypes() {
		return assetTypes;
	}

}
