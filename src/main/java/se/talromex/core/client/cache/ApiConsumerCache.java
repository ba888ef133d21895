/*
 * Fetches API consumers from the server without keeping any locally. The cache methods return
 * fixed values: refresh gives null, isEmpty true and size 0, and clear does nothing. Lookups go
 * through the static fetchApiConsumer.
 */
package se.talromex.core.client.cache;

import java.util.List;

import se.talromex.core.client.UrlPaths;
import se.talromex.core.client.entities.ApiConsumer;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;

/**
 * Operations on API consumers. Nothing is cached locally. 
 */
public class ApiConsumerCache extends GenericCache<ApiConsumer> {

	/**
	 * Returns null rather than an empty list, so callers of refresh must check for null.
	 */
	@Override
	public List refresh() throws RestClientException {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public void clear() {
	}

	/**
	 * Reads one consumer from the server on each call, with nothing cached.
	 */
	public static ApiConsumer fetchApiConsumer(RestClient restClient, String apiConsumerId) throws RestClientException {
		return restClient
				.resource(UrlPaths.apiConsumerService)
				.path(apiConsumerId)
				.get(ApiConsumer.class);
	}

}
