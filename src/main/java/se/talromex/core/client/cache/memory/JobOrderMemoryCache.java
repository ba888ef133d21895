/*
 * Caches job orders and job order templates in two synchronized lists, using each list's own lock
 * for scans and updates. merge brings in server copies. It records the detail version when events
 * are present. It then swaps the cached order with the same uuid, drops it if the new copy is
 * deleted, or appends an unseen order. deleteOlderThan evicts orders fetched before a cutoff.
 * getTemplatesAge measures the time since templatesFetchTime was set.
 */
package se.talromex.core.client.cache.memory;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobOrderCache;
import se.talromex.core.client.entities.JobOrder;

public class JobOrderMemoryCache extends JobOrderCache {

	private final List<JobOrder> jobOrders;
	
	private final List<JobOrder> templates;

	public JobOrderMemoryCache(CoreClient client) {
		super(client);
		this.jobOrders = Collections.synchronizedList(new ArrayList<JobOrder>());
		this.templates = Collections.synchronizedList(new ArrayList<JobOrder>());
	}
	
	@Override
	public boolean isEmpty() {
		return jobOrders.isEmpty();
	}
	
	@Override
	public int size() {
		return jobOrders.size();
	}

	@Override
	public void clear() {
		// Reset last modified.
		lastModified = null;
		jobOrders.clear();
	}

	@Override
	public void addAll(List<JobOrder> elements) {
		jobOrders.addAll(elements);
	}
	
	public List<JobOrder> getAll() {
		return jobOrders;
	}
	
	@Override
	public void remove(JobOrder jobOrder) {
		jobOrders.remove(jobOrder);
	}
	
	@Override
	public void clearTemplates() {
		templates.clear();
	}
	
	@Override
	public void addTemplates(List<JobOrder> templates) {
		this.templates.addAll(templates);
	}
	
	@Override
	public JobOrder getById(long id) {
		if (jobOrders == null) return null;
		
		synchronized(jobOrders) {
			for (JobOrder jobOrder : jobOrders) {
				if (jobOrder.getId().equals(id))
					return jobOrder;
			}
			return null;
		}
	}
	
	@Override
	public JobOrder getByUuid(String uuid) {
		if (jobOrders == null) return null;
		
		synchronized(jobOrders) {
			for (JobOrder jobOrder : jobOrders) {
				if (uuid.equals(jobOrder.getUuid()))
					return jobOrder;
			}
			return null;
		}
	}
	
	@Override
	public JobOrder merge(JobOrder newJobOrder) {
		if (newJobOrder == null) return null;
		
		// A job order with events carries details for its current version.
		if (newJobOrder.getEvents() != null)
			newJobOrder.setDetailVersion(newJobOrder.getVersion());

		synchronized(jobOrders) {
			for (ListIterator<JobOrder> iterator = jobOrders.listIterator(); iterator.hasNext();) {
				JobOrder element = iterator.next();
				// Matching is by uuid, and the loop returns at the first match, so any later entry
				// with the same uuid is left as it is.
				if (element.getUuid().equals(newJobOrder.getUuid())) {
					// Remove from cache if deleted.
					if (newJobOrder.isDeleted()) {
						iterator.remove();
						return newJobOrder;
					}
							
					// The old cached order is passed to retainDetailsOnUpdate before iterator.set
					// overwrites it in the same slot. Its detail version was already set above.
					retainDetailsOnUpdate(element, newJobOrder);
					iterator.set(newJobOrder);

					return newJobOrder;
				}
			}
			// Add item if not deleted and not already in cache.
			if (!newJobOrder.isDeleted())
				jobOrders.add(newJobOrder);
		}
		return newJobOrder;
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		// Don't include templatesAge because contains dynamic value.
		serializer = super.parameterizeSerializer(serializer).exclude("templatesAge");
		return serializer;
	}
	
	@Override
	public List<JobOrder> getTemplates() {
	  return templates;
	}
	
	@Override
	public JobOrder getTemplateById(Long id) {
	  if (id == null)
	    return null;
	  synchronized(templates) {
	    for (JobOrder jobOrder : templates) {
	      // id is null-checked before the lock is taken, so equals always runs on a non-null Long.
	      if (id.equals(jobOrder.getId()))
	        return jobOrder;
	    }
	    return null;
	  }
	}
	
  @Override
  public JobOrder getTemplateByTitle(String title) {
    if (title == null)
      return null;
    synchronized(templates) {
      for (JobOrder jobOrder : templates) {
        if (title.equals(jobOrder.getTitle()))
          return jobOrder;
      }
      return null;
    }
  }

	@Override
	public long getTemplatesFetchTime() {
		return templatesFetchTime;
	}
	
	@Override
	public void setTemplatesFetchTime(long templatesFetchTime) {
	  this.templatesFetchTime = templatesFetchTime;
	}
	
	@Override
	public synchronized long getTemplatesAge() {
	  // An unset fetch time of zero yields Long.MAX_VALUE instead of the time since the epoch. For
	  // example, with templates fetched at 40000 ms and a current time of 41000 ms, the age is
	  // 1000 ms.
	  return templatesFetchTime == 0L ? Long.MAX_VALUE : (System.currentTimeMillis() - templatesFetchTime);
	}

	@Override
	public void deleteOlderThan(long timestamp) {
		synchronized(jobOrders) {
			for (Iterator<JobOrder> i = jobOrders.iterator(); i.hasNext();) {
				JobOrder jobOrder = i.next();
				// Orders fetched exactly at the cutoff are kept; only strictly earlier fetch
				// timestamps are removed.
				if (jobOrder.getFetchTimestamp() < timestamp)
					i.remove();
			}
		}
	}	
	
}
