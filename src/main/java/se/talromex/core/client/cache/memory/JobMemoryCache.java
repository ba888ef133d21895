/*
 * Caches jobs and job templates in memory, in two synchronized lists that are read and changed
 * under each list's own lock. merge is the update path. It stamps the detail version on jobs that
 * carry events. It then replaces the cached job with the same uuid, removes it when the incoming
 * job is deleted, or appends a new job. deleteOlderThan prunes jobs by fetch timestamp, and
 * getTemplatesAge reports how long ago templates were fetched.
 */
package se.talromex.core.client.cache.memory;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.JobCache;
import se.talromex.core.client.entities.Job;

public class JobMemoryCache extends JobCache {

	private final List<Job> jobs;
	
	private final List<Job> templates;

	public JobMemoryCache(CoreClient client) {
		super(client);
		this.jobs = Collections.synchronizedList(new ArrayList<Job>());
		this.templates = Collections.synchronizedList(new ArrayList<Job>());
	}
	
	@Override
	public boolean isEmpty() {
		return jobs.isEmpty();
	}
	
	@Override
	public int size() {
		return jobs.size();
	}

	@Override
	public void clear() {
		// Reset last modified.
		lastModified = null;
		jobs.clear();
	}

	@Override
	public void addAll(List<Job> elements) {
		jobs.addAll(elements);
	}
	
	public List<Job> getAll() {
		return jobs;
	}
	
	@Override
	public void remove(Job job) {
		jobs.remove(job);
	}
	
	@Override
	public void clearTemplates() {
		templates.clear();
	}
	
	@Override
	public void addTemplates(List<Job> templates) {
		this.templates.addAll(templates);
	}
	
	@Override
	public Job getById(long id) {
		if (jobs == null) return null;
		
		synchronized(jobs) {
			for (Job job : jobs) {
				if (job.getId().equals(id))
					return job;
			}
			return null;
		}
	}
	
	@Override
	public Job getByUuid(String uuid) {
		if (jobs == null) return null;
		
		synchronized(jobs) {
			for (Job job : jobs) {
				if (uuid.equals(job.getUuid()))
					return job;
			}
			return null;
		}
	}
	
	@Override
	public Job merge(Job newJob) {
		if (newJob == null) return null;
		
		// A job with events carries details for its current version.
		if (newJob.getEvents() != null)
			newJob.setDetailVersion(newJob.getVersion());
		
		synchronized(jobs) {
			for (ListIterator<Job> iterator = jobs.listIterator(); iterator.hasNext();) {
				Job element = iterator.next();
				if (element.getUuid().equals(newJob.getUuid())) {
					// Remove from cache if deleted.
					if (newJob.isDeleted()) {
						iterator.remove();
						return newJob;
					}
					
					// retainDetailsOnUpdate receives the old cached job and the new one before the
					// swap, and after the detail version above was set. iterator.set then keeps
					// the job at its old index.
					retainDetailsOnUpdate(element, newJob);
					iterator.set(newJob);
					return newJob;
				}
			}
			// Add item if not deleted and not already in cache.
			if (!newJob.isDeleted())
				jobs.add(newJob);
		}
		return newJob;
	}

	@Override
	public void deleteOlderThan(long timestamp) {
		synchronized(jobs) {
		for (Iterator<Job> i = jobs.iterator(); i.hasNext();) {
			Job job = i.next();
			// The comparison is strict: with a cutoff of 1000, a job fetched at 999 is removed and
			// one fetched at 1000 stays.
			if (job.getFetchTimestamp() < timestamp)
				i.remove();
		}
		}
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	protected JSONSerializer parameterizeSerializer(JSONSerializer serializer) {
		// Don't include templatesAge because contains dynamic value.
		serializer = super.parameterizeSerializer(serializer).exclude("templatesAge");
		return serializer;
	}
	
	@Override
	public List<Job> getTemplates() {
	  return templates;
	}
	
	@Override
	public Job getTemplateById(Long id) {
	  if (id == null)
	    return null;
	  synchronized(templates) {
	    for (Job job : templates) {
	      if (id.equals(job.getId()))
	        return job;
	    }
	    return null;
	  }
	}
	
  @Override
  public Job getTemplateByTitle(String title) {
    if (title == null)
      return null;
    synchronized(templates) {
      for (Job job : templates) {
        // Only the first template with an equal title is returned.
        if (title.equals(job.getTitle()))
          return job;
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
	  // Zero means templates were never fetched, so the age is Long.MAX_VALUE, larger than any
	  // finite limit. Otherwise, for example, a fetch at 10000 ms and a current time of 12500 ms
	  // give an age of 2500 ms.
	  return templatesFetchTime == 0L ? Long.MAX_VALUE : (System.currentTimeMillis() - templatesFetchTime);
	}
	
}
