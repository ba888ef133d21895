package se.talromex.core.client.cache;

import java.io.IOException;
import java.util.List;

import se.talromex.restclient.RestClientException;

/**
 * Cache interface.
 */
public interface Cache {

   /**
    * Refreshes (reloads) data from the server.
    * 
    * @return the reloaded data
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   @SuppressWarnings("unchecked")
   public List refresh() throws RestClientException;

   /**
    * Checks if the cache is empty.
    * 
    * @return <code>true</code> if cache does not contain any data, 
    *    <code>false</code> otherwise
    */
   public boolean isEmpty();

   /**
    * Returns the relative age of the cache in milliseconds.
    * 
    * @return time in milliseconds since the last cache refresh or 
    *   {@link Long#MAX_VALUE} if cache has not been refreshed
    */
   public long getAge();

   /**
    * Returns the number of items in the cache.
    * 
    * @return the number of cached items
    */
   public int size();

   /**
    * Clears the cache (removes all cached items).
    */
   public void clear();

   /**
    * Saves the data stored in the cache to the specified file.
    * 
    * @param fileName
    *    name of file
    * @throws IOException
    *    if there was an error saving the cache data
    */
   public void save(String fileName) throws IOException;

   /**
    * Loads cache data from the specified file.
    * 
    * @param fileName
    *    name of file containing the data to load into the cache
    * @return <code>true</code> if load was successful, <code>false</code> 
    *    otherwise
    */
   public boolean load(String fileName);

   /**
    * Indicates whether the cache is capable of saving and loading cached 
    * data.
    * 
    * <p>This method is meant to be used by sub-classes that persist cached 
    * data (e.g. {@link GenericPersistentCache}) to indicate to caller that 
    * the cache type is persistent.</p>
    * 
    * @return <code>true</code> if the cache is persistent, 
    *   <code>false</code> if not 
    */
   public boolean isPersistent();
}
