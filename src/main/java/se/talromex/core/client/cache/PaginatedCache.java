/*
 * Declares paged fetching for a cache: first and next page requests, a separately fetched total
 * count with its age, and the current page position and size.
 */
package se.talromex.core.client.cache;

import java.util.List;

import se.talromex.restclient.RestClientException;

public interface PaginatedCache<T> {

	List<T> fetchFirstPage() throws RestClientException;
	
	List<T> fetchNextPage() throws RestClientException;
	
	Long fetchTotalCount() throws RestClientException;
	
	Long getTotalCount();
	
	long getTotalCountAge();
	
	Integer getTotalPages();
	
	int getCurrentPage();
	
	void setCurrentPage(int currentPage);
	
	int getPageSize();
	
}
