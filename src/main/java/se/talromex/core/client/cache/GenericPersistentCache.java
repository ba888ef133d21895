/*
 * Adds keyed entity operations (lookup by id or uuid, merge, remove and bulk add), which
 * CustomerCache's fetching and saving rely on.
 */
package se.talromex.core.client.cache;

import java.util.List;

public abstract class GenericPersistentCache<T> extends GenericCache<T> {
    public abstract void addAll(List<T> items);

    @Override
    public abstract void clear();
    
    public abstract T getById(long id);

    public abstract T getByUuid(String uuid);

    public abstract T merge(T item);

    public abstract void remove(T item);
}
