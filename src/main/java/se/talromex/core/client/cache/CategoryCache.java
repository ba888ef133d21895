package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.entities.Category;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

/**
 * A client managed cache of categories. Supports basic fetching and
 * merge/replace operations.
 * 
 */
public class CategoryCache extends GenericCache<Category> {
  
  /**
   * Iterating this list requires holding its own lock, as the lookups below do; single add, remove
   * and clear calls lock internally.
   */
  private final List<Category> categories = Collections.synchronizedList(new ArrayList<Category>());
  private RestClient restClient;
  
  public CategoryCache(RestClient restClient) {
    this.restClient = restClient;
  }
  
  /**
   * Returns a cached list of all categories if age less than given parameter.
   * @param maxAge an issued collection will be refreshed if it is older than the 
   * given age
   */
  @SuppressWarnings("unchecked")
  public List<Category> getOrFetch(long maxAge) throws RestClientException {
    // When the cache is older than maxAge a full fetch replaces it. Otherwise the live cached list
    // is returned without any request.
    if (getAge() > maxAge)
      return fetch();
    else
      return getCategories();
  }

   /**
   * @return a fresh list of all categories from Core
   */
  @Override
  public List refresh() throws RestClientException {
    return fetch();
  }
  
  // Fetches all categories and caches them locally as well
  public List<Category> fetch() throws RestClientException {
    // The fetch time is stamped before the request, so it is updated even when the request throws.
    lastFetchTime = System.currentTimeMillis();
    List<Category> newCategories = fetchCategories(restClient);
    // A null response keeps the previous contents. Clear and addAll are separate calls, so a
    // concurrent reader may briefly see an empty list.
    if (newCategories != null) {
      categories.clear();
      categories.addAll(newCategories);
    }
    // Returns the cache's own list, so later merges and fetches show through to the caller.
    return categories; 
  }

  // Fetches all categories from Core with the given rest client
  public static List<Category> fetchCategories(RestClient client) throws RestClientException {
    return (List<Category>) client.resource("/core/category")
      .path("all")
      .json()
      .get(ArrayList.class, Category.class);
  }

  // Fetches category with the given id from Core and merges it into the cache
  public Category fetch(Long id) throws RestClientException {
    Category newCategory = fetchCategory(restClient, id);
    if (newCategory != null)
      merge(newCategory);
    return newCategory; 
  }

  // Fetches category with the given id from Core
  public static Category fetchCategory(RestClient client, Long id) 
    throws RestClientException {
    return (Category) client.resource("/core/category")
      .path(id.toString())
      .get(Category.class); 
  }

  // Adds an category to the local cache
  protected void addCategory(Category c) {
    categories.add(c);
  }
  
  /**
   * @return the category with the given id or null if not found in cache
   */
  public Category getCategoryById(long id) {
    synchronized(categories) {
      for (Category c : categories)
        if (c.getId() == id)
          return c;
    }
    return null;
  }
  
  /**
   * @return the category with the given name or null if not found
   */
  public Category getCategoryByName(String name) {
    synchronized(categories) {
      // name must not be null unless the cache is empty.
      for (Category c : categories) 
        if (name.equals(c.getName()))
          return c;
    }
    
    return null;
  }
  
  /**
   * @return the categories
   */
  public List<Category> getCategories() {
    return categories;
  }
  
  /**
   * Replaces the categories of this cache with the given set of categories.
   * 
   * @param categories the categories to set
   */
  public void setCategories(List<Category> categories) {
    // Clearing comes first, so passing the list from getCategories leaves the cache empty.
    // lastFetchTime is not changed.
    this.categories.clear();
    this.categories.addAll(categories);
  }

  /**
   * Persists the given category in Core and merges the new state into the
   * local cache. A category with an id is updated, one without is created.
   * 
   * @return the persisted category 
   */
  public Category save(Category category) throws RestClientException {
    Category persisted;
    // A non-null id selects PUT to the id path. A null id selects POST to the collection.
    if (category.getId() != null) {
      persisted = (Category) restClient.resource("/core/category").path(
          category.getId().toString()).put(Category.class, category);
    } else {
      persisted = (Category) restClient.resource("/core/category").post(
          Category.class, category);
    }

    if (persisted != null) {
      merge(persisted);
    }
    return persisted;
  }
  
  /**
   * Deletes the given category from Core. If not an error it is also
   * removed from the local cache. 
   */
  public RestResponse delete(Category category) throws RestClientException {
    // The category must have an id. The local removal only happens if the delete call returns
    // without throwing.
    RestResponse response = restClient.resource("/core/category").path(
        category.getId().toString()).delete();
    categories.remove(category);
    return response;
  }
  
  /**
   * If a category with the same id is present in the local cache, then it
   * is replaced with the new category.
   * Otherwise the new category is added to the local cache while 
   * not affecting any other categories. 
   */
  public void merge(Category category) {
    // The id is unboxed for the lookup, so the category must have a non-null id. A replaced
    // category moves to the end of the list.
    synchronized(categories) {
    Category found = this.getCategoryById(category.getId());
    if (found != null) {
      categories.remove(found); // replace category with same id
      categories.add(category);
    } else {
      categories.add(category);
    }
    }
  }

  @Override
  public boolean isEmpty() {
    return categories.isEmpty();
  }

  @Override
  public int size() {
    return categories.size();
  }

  @Override
  public void clear() {
    categories.clear();
    // Resetting the fetch time along with the list lets getAge start over from the never-fetched
    // state.
    lastFetchTime = 0;
  }

}
