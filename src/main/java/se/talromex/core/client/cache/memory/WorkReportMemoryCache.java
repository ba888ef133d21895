/*
 * Keeps work reports and work report templates in two synchronized lists. merge puts a report that
 * is new to the cache at the front of the list and an updated one in its old slot. Deleted reports
 * are removed rather than stored. Lookups scan a list under its lock and return the first match.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.WorkReport;

public class WorkReportMemoryCache extends WorkReportCache {

	private final List<WorkReport> workReports;

	private final List<WorkReport> templates;

	public WorkReportMemoryCache(CoreClient client) {
		super(client);
		this.workReports = Collections.synchronizedList(new ArrayList<WorkReport>());
		this.templates = Collections.synchronizedList(new ArrayList<WorkReport>());
	}

	@Override
	public void clear() {
		// Reset last modified.
		lastModified = null;
		workReports.clear();
	}

	@Override
	public void addAll(List<WorkReport> workReports) {
		this.workReports.addAll(workReports);
	}

	@Override
	public void clearTemplates() {
		templates.clear();
	}
	
	@Override
	public void addTemplates(List<WorkReport> templates) {
		this.templates.addAll(templates);
	}
	
	@Override
	public WorkReport merge(WorkReport report) {
		synchronized(workReports) {
		// getByUuid re-enters the lock this block already holds, so the lookup and the change
		// below act as one step for other threads.
		WorkReport existingReport = getByUuid(report.getUuid());
		if (existingReport != null) {
			int index = workReports.indexOf(existingReport);
			workReports.remove(existingReport);
			// Only replace non deleted reports.
			if (!report.isDeleted())
				workReports.add(index, report);
		}
		// Add new reports first.
		else if (!report.isDeleted()) {
			// For [A, B], merging a new C gives [C, A, B], and an updated A' after that gives [C,
			// A', B].
			workReports.add(0, report);
		}
		}
		return report;
	}

	@Override
	public void remove(WorkReport report) {
		workReports.remove(report);	
	}

	@Override
	public WorkReport getById(long id) {
		synchronized(workReports) {
			for (WorkReport workReport : workReports) {
				// The null check has to come first, because comparing with the primitive long
				// unboxes the id.
				if (workReport.getId() != null && workReport.getId() == id)
					return workReport;
			}
		}
		return null;
	}

	@Override
	public WorkReport getByUuid(String uuid) {
		synchronized(workReports) {
			for (WorkReport workReport : workReports) {
				if (uuid.equals(workReport.getUuid()))
					return workReport;
			}
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		return workReports.isEmpty();
	}

	@Override
	public int size() {
		return workReports.size();
	}

	public List<WorkReport> getWorkReports() {
		return workReports;
	}
	
	@Override
	public List<WorkReport> getTemplates() {
	  return templates;
	}
	
	@Override
	public WorkReport getTemplateById(Long id) {
	  if (id == null)
	    return null;
	  synchronized(templates) {
	    for (WorkReport workReport : templates) {
	      if (id.equals(workReport.getId()))
	        return workReport;
	    }
	    return null;
	  }
	}
	
  @Override
  public WorkReport getTemplateByTitle(String title) {
    if (title == null)
      return null;
    synchronized(templates) {
      for (WorkReport workReport : templates) {
        // The first template with an equal title is returned; a null title returns null before any
        // scan.
        if (title.equals(workReport.getTitle()))
          return workReport;
      }
      return null;
    }
  }

}
