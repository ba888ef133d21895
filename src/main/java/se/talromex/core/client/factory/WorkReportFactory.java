/*
 * Builds and fills work reports for users and jobs. A report starts out blank or as a deep copy of
 * a cached template. copyPropertiesFromJob and the private fill methods then derive start and end
 * times, work and pause minutes, vehicle, distance and geofence/motion tariff hours from the job's
 * event list. Group configuration, read through GroupCache, controls rounding and feature
 * switches. completeWorkReportFromJob rebuilds a report from the job, seeded with an existing
 * report's start time and pause, and merges missing or larger values back into that report. The
 * fill steps run in a fixed order because vehicle filling reads the end time that duration filling
 * always sets.
 */
package se.talromex.core.client.factory;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import se.talromex.common.AutoFillDistanceMode;
import se.talromex.common.ItemUnit;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;
import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.AssetCache;
import se.talromex.core.client.cache.GroupCache;
import se.talromex.core.client.cache.WorkReportCache;
import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkItem;
import se.talromex.core.client.entities.WorkReport;
import se.talromex.core.client.entities.WorkReportItem;

public class WorkReportFactory {

	/**
	 * All three caches are taken from the client once, at construction, and are shared by every
	 * report this factory builds.
	 */
	WorkReportCache workReportCache;
	GroupCache groupCache;
	AssetCache assetCache;
	CoreClient client;
	
	public WorkReportFactory(CoreClient client) {
		this.workReportCache = client.getWorkReportCache();
		this.groupCache = client.getGroupCache();
		this.assetCache = client.getAssetCache();
		this.client = client;
	}
	
	/**
	 * Produces a report stamped with the current time, with the user as both creator and worker. A
	 * null user leaves both ids null and no group set.
	 */
	public WorkReport createWorkReport(User user) {
		WorkReport report = new WorkReport();
		report.setCreatorId(user != null ? user.getId() : null);
		report.setUserId(user != null ? user.getId() : null);
		report.setCreationTimeStamp(new Date());
		report.setWorkDate(new Date());
		// The primary group is assigned only if the user holds the "do_work" permission in it.
		// Otherwise the group stays unset, and every later group-dependent step (rounding,
		// work_in_transit, distance, tariff) falls back to defaults.
		if (user != null && user.getPrimaryGroupId() != null) {
			Group primaryGroup = groupCache.getGroupById(user.getPrimaryGroupId());
			if (primaryGroup != null && primaryGroup.memberHasPermission(user.getId(), "do_work")) {
				report.setGroupId(user.getPrimaryGroupId());				
			}
		}
		return report;
	}

	/**
	 * An unknown template id does not fail; it falls back to a blank report from createWorkReport.
	 */
	public WorkReport createWorkReportFromTemplate(User user, Long templateId) {
		WorkReport templateReport = workReportCache.getTemplateById(templateId);
		if (templateReport != null) {
			WorkReport report = createWorkReportFromTemplate(templateReport);
			// The copied template carries its own creator, worker and dates, so they are
			// overwritten here with the requesting user and the current time.
			report.setCreatorId(user != null ? user.getId() : null);
			report.setUserId(user != null ? user.getId() : null);
			report.setCreationTimeStamp(new Date());
			report.setWorkDate(new Date());
			return report;
		} else {
			return createWorkReport(user);
		}
	}
	
	/**
	 * Deep-copies a template by round-tripping it through JSON. Every id and uuid, including those
	 * on nested objects, is excluded, and so is the template flag, so the copy and its items,
	 * custom fields and documents come out with no identifiers.
	 */
	public static WorkReport createWorkReportFromTemplate(WorkReport templateReport) {

    	JSONSerializer serializer = new JSONSerializer().exclude("id", "uuid", "*.id", "*.uuid", "template");
    	// The use(...) calls tell the deserializer which classes to build for the root and for the
    	// values of the items, customFields and documents collections. Without them those values
    	// would come back as generic maps.
    	JSONDeserializer<WorkReport> deserializer = new JSONDeserializer<WorkReport>().use(null, WorkReport.class).use("items.values", WorkReportItem.class).use("customFields.values", CustomField.class).use("documents.values", Document.class);

    	WorkReport report = deserializer.deserialize(serializer.deepSerialize(templateReport));
    	// A copy keeps only a link back to its source through fromTemplateId; its title is cleared
    	// and it is no longer marked as a template.
    	report.setTitle(null);
    	report.setTemplate(false);
    	report.setFromTemplateId(templateReport.getId());
		return report;
	}

	/**
	 * Prepares an unfinished report when a resource changes state on a job. Unlike
	 * createWorkReportFromJob, it does not read the job's events, and the only time it may set is
	 * the start time.
	 */
	public WorkReport createWorkReportForJobResourceState(User user, User resourceUser, Job job, WorkResourceState state) {
		WorkReport report = null;
		if (job.getWorkReportTemplateId() != null) {
			report = createWorkReportFromTemplate(user, job.getWorkReportTemplateId());
		} else {
			report = createWorkReport(user);
		}
		// The creating user stays as creator, while the resource user, if given, becomes the
		// worker.
		if (resourceUser != null) {
			report.setUserId(resourceUser.getId());
		}
		report.copyPropertiesFromJob(job);
		report.setFinished(false);
		if (resourceUser != null) {
        	JobResource resource = job.getResource(resourceUser.getId());
        	if (resource != null) {
        		report.setJobResourceId(resource.getId());
        	}
        }
		
        Group group = report.getGroupId() != null ? groupCache.getGroupById(report.getGroupId()) : null;
        boolean workTransit = group != null && group.configured("work_in_transit");

		// The start time is set to now on STARTED. In groups configured with work_in_transit it is
		// also set on any state whose ordinal lies from IN_TRANSIT to STARTED inclusive, so that
		// travel time already counts as work.
		if (state != null && (state.equals(WorkResourceState.STARTED) || 
				(workTransit && state.ordinal() >= WorkResourceState.IN_TRANSIT.ordinal() && state.ordinal() <= WorkResourceState.STARTED.ordinal()))) {
			report.setStartTime(new Date());
		}
		return report;
	}
	
	/**
	 * Merges job-derived values into a report that already exists. Its start time and pause are
	 * passed in so the job-derived copy measures the same span, and most values are then copied
	 * only when they are missing from the report or larger than its own.
	 */
	public void completeWorkReportFromJob(User user, User resourceUser, WorkReport report, Job job) {
		WorkReport reportFromJob = createWorkReportFromJob(user, resourceUser, job, report.getStartTime(), report.getPauseDuration());
		if (reportFromJob.getStartTime() != null && report.getStartTime() == null) {
			report.setStartTime(reportFromJob.getStartTime());
		}
		if (reportFromJob.getVehicleId() != null && report.getVehicleId() == null) {
			report.setVehicleId(reportFromJob.getVehicleId());
		}
		// The test is on the job-derived description, but the text appended is recomputed by
		// descriptionFromJob. A non-blank existing description keeps its text, followed by a blank
		// line and then the job text.
		if (job.isWorkDescriptionCopiedToReport() && reportFromJob.getDescription() != null) {
			String reportDescriptionFromJob = descriptionFromJob(job);
			if (report.getDescription() != null && !report.getDescription().trim().isEmpty()) {				
				report.setDescription(report.getDescription() + "\n\n" + reportDescriptionFromJob);
			} else {
				report.setDescription(reportDescriptionFromJob);
			}
		}
		// Only total duration on report level if there are no work hours items
		
		if (reportFromJob.getEndTime() != null && (report.getEndTime() == null || (reportFromJob.getEndTime().getTime() > report.getEndTime().getTime()))) {
			if (report.getEndTime() == null) {
				report.setEndTime(reportFromJob.getEndTime());
			}
			// Both totals are computed with the same arguments, so the comparison decides whether
			// the job-derived span is longer than what the report already states.
			int totalMinutes = reportFromJob.totalDuration(false, true);
			int totalHours = report.totalDuration(false, true);
			Group group = null;
			if (totalMinutes > totalHours) {
				report.setEndTime(reportFromJob.getEndTime());
				if (report.getItems() == null || report.getItems().isEmpty()) {
					report.setWorkDuration(totalMinutes);
				} else {
					// Only the first non-add-on work-hours item measured in HOURS is adjusted. The
					// amounts of the others are summed as minutes and subtracted, so that the
					// total across all of them matches the job. Example: a total of 480 minutes
					// and one other item of 1.5 h gives 480 - 90 = 390 minutes, which rounds to
					// 390 with a rounding of 30, so the first item becomes 6.5 h.
					WorkReportItem workItem = null;
					int otherWorkMinutes = 0;
					for (WorkReportItem item : report.getItems()) {
						if (item.isWorkHours() && !item.isAddOn() && ItemUnit.HOURS.name().equals(item.getUnit())) {
							if (workItem == null) {
								workItem = item;
							} else if (item.getAmount()!=null){
								otherWorkMinutes += (int)Math.round(item.getAmount() * 60);
							}
						}
					}
					if (workItem != null) {
						// there is an existing item whose amount will be corrected to the difference between the total duration and the other work items 
						workItem.setAmount(roundTimeToWorkDuration(((totalMinutes - otherWorkMinutes) * 60000L), report.getGroupId())/((double)60));
					}
				}
			}
			// A longer job-derived pause replaces the report's pause; a shorter one is ignored.
			if (reportFromJob.getPauseDuration() != null && (report.getPauseDuration() == null || reportFromJob.getPauseDuration() > report.getPauseDuration())) {
				report.setPauseDuration(reportFromJob.getPauseDuration());
			}
			if (report.getGroupId() != null) {
				group = groupCache.getGroupById(report.getGroupId());
			}
			if (group != null && group.getAutoFillDistanceMode() != null) {
				// The job distance is looked up in order: the item for the group's auto-fill
				// article, then any KM item, then the report-level work distance.
				WorkReportItem reportJobDistanceItem = reportFromJob.getItemByArticleId(group.getAutoFillDistanceArticleId());
				if (reportJobDistanceItem == null) {
					reportJobDistanceItem = reportFromJob.getItemByUnit(ItemUnit.KM);
				}
				double reportJobDistance = 0;
				if (reportJobDistanceItem != null && reportJobDistanceItem.getAmount() != null) {
					reportJobDistance = reportJobDistanceItem.getAmount();
				} else if (reportFromJob.getWorkDistance()!=null) {
					reportJobDistance = reportFromJob.getWorkDistance();
				}
				// Distances of 1 or less are ignored. Above that, the report's matching item or
				// its work distance is only ever raised to the job value, never lowered.
				if (reportJobDistance > 1) {
					WorkReportItem distanceItem = report.getItemByArticleId(group.getAutoFillDistanceArticleId());
					if (distanceItem == null) {
						distanceItem = report.getItemByUnit(ItemUnit.KM);
					}
					if (distanceItem != null) {
						if (distanceItem.getAmount() == null || distanceItem.getAmount() < reportJobDistance) {
							distanceItem.setAmount(reportJobDistance);
						}
					} else if (report.getWorkDistance()==null || report.getWorkDistance() < reportJobDistance) {
						report.setWorkDistance(reportJobDistance);
					}
				}
			}
			if (report.getGroupId() != null && client.groupHasFeature(report.getGroupId(), "differentiated_tariff") && group != null) {
				// The article number for each of the four geofence/motion items comes from the
				// group configuration key of the same name; when that key is absent, the key name
				// itself is used as the article number.
				WorkReportItem insideMovingWorkReportItem = report.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_within_geofence") ? (String) group.getConfiguration().get("time_in_motion_within_geofence") : "time_in_motion_within_geofence");
				WorkReportItem insideStoppedWorkReportItem = report.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_within_geofence") ? (String) group.getConfiguration().get("time_stopped_within_geofence") : "time_stopped_within_geofence");
				WorkReportItem outsideMovingWorkReportItem = report.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_outside_geofence") ? (String) group.getConfiguration().get("time_in_motion_outside_geofence") : "time_in_motion_outside_geofence");
				WorkReportItem outsideStoppedWorkReportItem = report.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_outside_geofence") ? (String) group.getConfiguration().get("time_stopped_outside_geofence") : "time_stopped_outside_geofence");

				WorkReportItem insideMovingWorkReportItemFromJob = reportFromJob.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_within_geofence") ? (String) group.getConfiguration().get("time_in_motion_within_geofence") : "time_in_motion_within_geofence");
				WorkReportItem insideStoppedWorkReportItemFromJob = reportFromJob.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_within_geofence") ? (String) group.getConfiguration().get("time_stopped_within_geofence") : "time_stopped_within_geofence");
				WorkReportItem outsideMovingWorkReportItemFromJob = reportFromJob.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_outside_geofence") ? (String) group.getConfiguration().get("time_in_motion_outside_geofence") : "time_in_motion_outside_geofence");
				WorkReportItem outsideStoppedWorkReportItemFromJob = reportFromJob.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_outside_geofence") ? (String) group.getConfiguration().get("time_stopped_outside_geofence") : "time_stopped_outside_geofence");

				// An amount is copied only when both the report and the job-derived report hold
				// the matching item. The job value overwrites the report's value even when it is
				// smaller.
				if (insideMovingWorkReportItem != null && insideMovingWorkReportItemFromJob != null) {
					insideMovingWorkReportItem.setAmount(insideMovingWorkReportItemFromJob.getAmount());
				}
				if (outsideMovingWorkReportItem != null && outsideMovingWorkReportItemFromJob != null) {
					outsideMovingWorkReportItem.setAmount(outsideMovingWorkReportItemFromJob.getAmount());
				}
				if (insideStoppedWorkReportItem != null && insideStoppedWorkReportItemFromJob != null) {
					insideStoppedWorkReportItem.setAmount(insideStoppedWorkReportItemFromJob.getAmount());
				}
				if (outsideStoppedWorkReportItem != null && outsideStoppedWorkReportItemFromJob != null) {
					outsideStoppedWorkReportItem.setAmount(outsideStoppedWorkReportItemFromJob.getAmount());
				}
			}
		}
	}

	public WorkReport createWorkReportFromJob(User user, User resourceUser, Job job) {
		return createWorkReportFromJob(user, resourceUser, job, null, null);
	}
	
	/**
	 * Shared builder for reports derived from a job. When resourceStartTime and
	 * pauseDurationFromReport are non-null, they pin the start and the pause instead of taking
	 * them from events.
	 */
	private WorkReport createWorkReportFromJob(User user, User resourceUser, Job job, Date resourceStartTime, Integer pauseDurationFromReport) {
		WorkReport report = null;
		if (job.getWorkReportTemplateId() != null) {
			report = createWorkReportFromTemplate(user, job.getWorkReportTemplateId());
		} else {
			report = createWorkReport(user);
		}
		if (resourceUser != null) {
			report.setUserId(resourceUser.getId());
		}
		// The creating user might not be the user doing the work, but is kept as creator
		report.copyPropertiesFromJob(job);
		
		JobResource resource = null;
        if (resourceUser != null) {
        	resource = job.getResource(resourceUser.getId());
        	if (resource != null) {
        		report.setJobResourceId(resource.getId());
        	}
        }
        Group group = report.getGroupId() != null ? groupCache.getGroupById(report.getGroupId()) : null;        
        // Event-based filling needs the worker to be a resource on the job and needs at least one
        // event; otherwise the report keeps only template, job and default values.
        if (resource != null && job.getEvents() != null && !job.getEvents().isEmpty()) {			
			// The epoch default means every event counts unless a later REPORT event is found.
			Date lastReportingEventTime = new Date(0);
			// only most recent value reported to avoid duplication in case of multiple reports
			if (job.isMultipleReports()) {
				for (JobEvent event : job.getEvents()) {
					if (event.getType().equals(JobEvent.Type.REPORT.name()) && event.getToUserId() != null && event.getToUserId().equals(report.getUserId())) {
						if (event.getEventTimeStamp().getTime() > lastReportingEventTime.getTime()) {
							lastReportingEventTime = event.getEventTimeStamp();
						}
					}
				}
			}
			// Durations must be filled before the vehicle, because fillReportWithVehicle compares
			// the end time set here with the current time.
			fillReportWithDurationsFromJobEvents(report, job, pauseDurationFromReport, resourceStartTime, lastReportingEventTime, group);
			fillReportWithVehicle(report, resource, resourceUser);
			if (group != null) {
				if (group.getAutoFillDistanceMode() != null) {
					fillReportWithDistance(report, job, group);
				}
				if (client.groupHasFeature(group.getId(), "differentiated_tariff")) {
					fillReportWithDifferentiatedTariff(report, job, resourceUser, group);
				}
			}
		}
        if (report.getWorkDate() == null) {
        	report.setWorkDate(new Date());
        }
        // When the job copies its description, any description carried over from a template is
        // replaced.
        if (job.isWorkDescriptionCopiedToReport()) {
	        report.setDescription(descriptionFromJob(job));
        }
		return report;
	}
		
	/**
	 * Chooses where the distance goes: the item for the group's auto-fill article, else an empty
	 * KM item, else the report-level work distance.
	 */
	private void fillReportWithDistance(WorkReport report, Job job, Group group) {
		WorkReportItem distanceItem = report.getItemByArticleId(group.getAutoFillDistanceArticleId());
		if (distanceItem == null) {
			distanceItem = report.getEmptyItemWithUnit(ItemUnit.KM);
		}
		
		Double jobDistance = null;
		AutoFillDistanceMode autoFillDistanceMode = null;
		// An unknown or null mode string is caught and logged; the mode stays null, and no
		// distance is filled.
		try {
			autoFillDistanceMode = AutoFillDistanceMode.valueOf(group.getAutoFillDistanceMode());
		} catch (Throwable t) {
			t.printStackTrace();
		}
		if ((AutoFillDistanceMode.JOB.equals(autoFillDistanceMode) 
				|| AutoFillDistanceMode.JOB_OR_TRACK.equals(autoFillDistanceMode))
				&& job.getTotalDistance() != null) {
			// Only the JOB and JOB_OR_TRACK modes take a distance, and only from the job's total
			// distance. The TRACK branch leaves jobDistance null.
			jobDistance = job.getTotalDistance();
		} else if (AutoFillDistanceMode.TRACK.equals(autoFillDistanceMode)
				|| AutoFillDistanceMode.JOB_OR_TRACK.equals(autoFillDistanceMode)) {
			// Do nothing for now
		}
		
		// The 1e-5 threshold skips zero distances. The group multiplier is applied before the
		// addend: 10 km with multiply 2 and add 5 gives 25 km.
		if (jobDistance != null && jobDistance > 1e-5) {
			if (group.getAutoFillDistanceMultiply() != null) {
				jobDistance *= group.getAutoFillDistanceMultiply();
			}
			if (group.getAutoFillDistanceAdd() != null) {
				jobDistance += group.getAutoFillDistanceAdd();
			}
			
			// Only set work distance on report if there is no distance item
			if (distanceItem != null) {
				distanceItem.setAmount(jobDistance);
			} else {
				report.setWorkDistance(jobDistance);
			}
		}
	}
	
	// Heuristic method to calculate work duration X total duration - pause duration.
	private void fillReportWithDurationsFromJobEvents(WorkReport report, Job job, Integer pauseDurationFromReport, Date resoureStartTime, Date lastReport, Group group) {
		// Walks this worker's RESOURCE_ACTION events at or after lastReport. For each state it
		// records the earliest and latest event and the milliseconds spent in it, counted up to
		// the next state change. Example: IN_TRANSIT 08:00, STARTED 08:30, PAUSED 10:00, STARTED
		// 10:15, FINISHED 12:00 gives IN_TRANSIT 30 min, STARTED 90 + 105 = 195 min and PAUSED 15
		// min, with lastState FINISHED.
		JobResource resource = job.getResource(report.getUserId());
		HashMap<WorkResourceState, JobEvent> firstEvent = new HashMap<WorkResourceState, JobEvent>();
		HashMap<WorkResourceState, JobEvent> lastEvent = new HashMap<WorkResourceState, JobEvent>();
		HashMap<WorkResourceState, Long> durations = new HashMap<WorkResourceState, Long>();
		WorkResourceState lastState = null;
		Date lastTimeStamp = null;
		for (JobEvent event : job.getEvents()) {
			if (event.getToUserId() != null && event.getToUserId().equals(report.getUserId()) && event.getEventTimeStamp().getTime() >= lastReport.getTime()) { // Assumes ordering by time w correct timestamps
				if (event.getType().equals(JobEvent.Type.RESOURCE_ACTION.name()) && event.getNewResourceState() != null) {
					WorkResourceState state = event.getNewResourceState();
					if (!firstEvent.containsKey(state) || event.getEventTimeStamp().getTime() < firstEvent.get(state).getEventTimeStamp().getTime()) {
						firstEvent.put(state, event);
					}
					if (!lastEvent.containsKey(state) || event.getEventTimeStamp().getTime() > lastEvent.get(state).getEventTimeStamp().getTime()) {
						lastEvent.put(state, event);
					}
					// Each interval is charged to the state that was in force before this event,
					// so time spent in the final state is not in the map; it is added separately
					// further down.
					if (lastState != null && lastTimeStamp != null) {
						long duration = event.getEventTimeStamp().getTime() - lastTimeStamp.getTime();
						if (!durations.containsKey(lastState)) {
							durations.put(lastState, duration);
						} else {
							duration += durations.get(lastState);
							durations.put(lastState, duration);
						}
					}
					lastTimeStamp = event.getEventTimeStamp();
					lastState = state;
				}
			}
		}
		boolean workTransit = group != null && group.configured("work_in_transit");
		// The start-time priority is: a given resource start, then the first IN_TRANSIT, then
		// ON_STATION, then STARTED. An earlier phase is used only when work_in_transit is
		// configured or no later phase occurred. In the example, without work_in_transit, the
		// start is 08:30.
		if (resoureStartTime != null) {
			report.setStartTime(resoureStartTime);
		} else if (firstEvent.containsKey(WorkResourceState.IN_TRANSIT) && (workTransit || 
				(!firstEvent.containsKey(WorkResourceState.ON_STATION) && !firstEvent.containsKey(WorkResourceState.STARTED)))) {
				report.setStartTime(firstEvent.get(WorkResourceState.IN_TRANSIT).getEventTimeStamp());
		} else if (firstEvent.containsKey(WorkResourceState.ON_STATION) && (workTransit || !firstEvent.containsKey(WorkResourceState.STARTED))) {
			report.setStartTime(firstEvent.get(WorkResourceState.ON_STATION).getEventTimeStamp());
		} else if (firstEvent.containsKey(WorkResourceState.STARTED)) {
			report.setStartTime(firstEvent.get(WorkResourceState.STARTED).getEventTimeStamp());
		} 
		
		if (report.getStartTime() == null && job.getResources().size() == 1 && !resource.isReported()) {
			report.setStartTime(job.getStartedTimeStamp());
		}
		
		// An end time is taken from events only when there were no state events at all, or when
		// the last state's ordinal is at or beyond DAY_FINISHED. The lookup order is FINISHED,
		// then CANCELED, then DAY_FINISHED, and then the job's end time if it falls after the
		// start.
		if (lastState == null || lastState.ordinal() >= WorkResourceState.DAY_FINISHED.ordinal()) {
			if (report.getEndTime() == null) {
				if (lastEvent.containsKey(WorkResourceState.FINISHED)) {
					report.setEndTime(lastEvent.get(WorkResourceState.FINISHED).getEventTimeStamp());
				} else if (lastEvent.containsKey(WorkResourceState.CANCELED)) {
					report.setEndTime(lastEvent.get(WorkResourceState.CANCELED).getEventTimeStamp());
				} else if (lastEvent.containsKey(WorkResourceState.DAY_FINISHED)) {
					report.setEndTime(lastEvent.get(WorkResourceState.DAY_FINISHED).getEventTimeStamp());
				} 
			}
			if (report.getEndTime() == null && report.getStartTime() != null
					&& job.getEndedTimeStamp() != null && report.getStartTime().getTime() < job.getEndedTimeStamp().getTime()) {
				// There is no end time event
				report.setEndTime(job.getEndedTimeStamp());
			}
		}
		// The end time is never left null, because every duration below is measured up to it.
		if (report.getEndTime() == null) {
			report.setEndTime(new Date());
		}
		if (report.getStartTime() != null) {
			report.setWorkDate(report.getStartTime());
		} else if (report.getEndTime() != null) {
			report.setWorkDate(report.getEndTime());
		}
		// If a pause comes from the existing report, work equals end minus start minus that pause.
		// Example: 08:00 to 16:00 with a 30-minute pause gives 450 minutes.
		long duration = 0;
		if (pauseDurationFromReport != null && report.getEndTime() != null && report.getStartTime() != null) {
			duration = report.getEndTime().getTime() - report.getStartTime().getTime() - pauseDurationFromReport * 60000L;
			report.setPauseDuration(pauseDurationFromReport);
		} else {
			// With a given start time, measure from it
			if (resoureStartTime != null) {
				duration = report.getEndTime().getTime() - resoureStartTime.getTime();
			} else { 
				// sum all durations after jobs has been set as started
				if (durations.containsKey(WorkResourceState.IN_TRANSIT) && (workTransit || 
						(!durations.containsKey(WorkResourceState.STARTED) && !durations.containsKey(WorkResourceState.ON_STATION)))) {
					duration = durations.get(WorkResourceState.IN_TRANSIT);
				}
				if (durations.containsKey(WorkResourceState.ON_STATION) && (workTransit || !durations.containsKey(WorkResourceState.STARTED))) {
					duration += durations.get(WorkResourceState.ON_STATION);
				} 
				if (durations.containsKey(WorkResourceState.STARTED)) {
					duration += durations.get(WorkResourceState.STARTED);
				}
				// for last state not covered by duration map.
				if (lastState != null && lastTimeStamp != null && lastTimeStamp.getTime() < report.getEndTime().getTime() && ((lastState == WorkResourceState.IN_TRANSIT && (workTransit || (!durations.containsKey(WorkResourceState.STARTED) && !durations.containsKey(WorkResourceState.ON_STATION))))
						|| (lastState == WorkResourceState.ON_STATION && (workTransit || !durations.containsKey(WorkResourceState.STARTED))) || (lastState == WorkResourceState.STARTED))) {
					duration += report.getEndTime().getTime() - lastTimeStamp.getTime();
				}
				// If no counted phase produced time, the whole span from start to end is used.
				if (duration == 0 &&  report.getEndTime() != null && report.getStartTime() != null) {
					duration = report.getEndTime().getTime() - report.getStartTime().getTime();
				}
			}
			// finally subtract pause time
			if (pauseDurationFromReport != null) {
				report.setPauseDuration(pauseDurationFromReport);
				duration -= report.getPauseDuration() * 60000L;
			} else {
				// The measured pause includes an open PAUSED interval that runs up to the end
				// time. The pause is subtracted only when a resource start time was given, because
				// the summed phases never contain PAUSED time. In the example, 15 minutes is
				// stored as the pause and the 195 minutes stay unchanged.
				Long pauseDuration = durations.get(WorkResourceState.PAUSED);
				if (lastState != null && lastTimeStamp != null && lastTimeStamp.getTime() < report.getEndTime().getTime() && lastState == WorkResourceState.PAUSED) {
					if (pauseDuration != null) {
						pauseDuration += (report.getEndTime().getTime() - lastTimeStamp.getTime());
					} else {
						pauseDuration = (report.getEndTime().getTime() - lastTimeStamp.getTime());
					}
				}
				if (report.getPauseDuration() == null || pauseDuration != null) {
					if (pauseDuration != null) {
						report.setPauseDuration(roundTimeToPauseDuration(pauseDuration, report.getGroupId()));
						if (resoureStartTime != null) {
							duration -= report.getPauseDuration() * 60000L;
						}
					}
				} else {
					duration -= report.getPauseDuration() * 60000L;
				}
			}
		}
		
		// Without items the result goes to the report's work duration in minutes. Otherwise it
		// goes to an empty work-hours item, or failing that an empty HOURS item, as decimal hours.
		// In the example, 195 minutes with rounding 30 becomes 210 minutes, or 3.5 h.
		if (duration > 0) {
			if (report.getItems() == null || report.getItems().isEmpty()) {
				report.setWorkDuration(roundTimeToWorkDuration(duration, report.getGroupId()));
			} else {
				WorkReportItem item = report.emptyWorkHoursItem();
				if (item == null) {
					item = report.emptyItemWithUnit(ItemUnit.HOURS);
				}
				if (item != null) {
					// minutes to decimal hours
					item.setAmount(roundTimeToWorkDuration(duration, report.getGroupId()) / ((double)60));
				}
			}
		}
	}

	/**
	 * The user's current vehicle is used only for a personal report (worker equals creator) that
	 * ended less than one hour (3,600,000 ms) ago. The resource's vehicle is used only if no
	 * vehicle has been set by then.
	 */
	private void fillReportWithVehicle(WorkReport report, JobResource resource, User user) {
		// For now use current time as a criterion for pre-filling vehicle on personal work reports
		if ((System.currentTimeMillis() - report.getEndTime().getTime() < (60 * 60 * 1000)) &&
				report.getUserId().equals(report.getCreatorId()) && report.getVehicleId() == null && user.getInVehicleId() != null) {
			report.setVehicleId(user.getInVehicleId());
		}
		if (report.getVehicleId() == null && resource.getVehicleId() != null) {
			report.setVehicleId(resource.getVehicleId());
		}
	}

	/**
	 * Splits time after the job starts into four buckets, inside or outside the geofence and
	 * moving or stopped, and writes them as decimal hours to the four configured tariff items. The
	 * resource's vehicle, when present, replaces any vehicle already chosen.
	 */
	private void fillReportWithDifferentiatedTariff(WorkReport report, Job job, User user, Group group) {
		if (job.getResource(user) != null && job.getResource(user).getVehicleId() != null) {
			// Grab vehicle from resource instead
			report.setVehicleId(job.getResource(user).getVehicleId());
		}
		// Indexed [started][motion][geofence]. In the second pass, index 1 means moving on the
		// middle axis and inside the geofence on the last axis, as set by IN_MOTION and ARRIVE.
		Long[][][] durations = new Long[][][] {{new Long[] {0L, 0L}, new Long[] {0L, 0L}}, {new Long[] {0L, 0L}, new Long[] {0L, 0L}}};
		boolean started = (job.getEvents() != null && job.getEvents().size() != 0 && job.getEvents().get(0).getNewState() != null && job.getEvents().get(0).getNewState().equals(WorkState.STARTED));
		int startedIndex = started ? 1 : 0;
		boolean motion = false;
		boolean geofence = false;
		int geofenceIndex = 0;
		int motionIndex = 0;
		Date geofenceOldDate = null;
		Date motionAndGeofenceOldDate = null;
		
		// First pass: find the STARTED event, then use the first geofence event and the first
		// motion event to set the initial indexes. These are set to the opposite of what the event
		// switches to, so time before an ARRIVE counts as outside and time before IN_MOTION counts
		// as stopped.
		for (JobEvent tmpEvent : job.getEvents()) {
			if (!started && tmpEvent != null && tmpEvent.getNewState() != null && tmpEvent.getNewState().equals(WorkState.STARTED)) {
				// Here it is convenient to start the score board again due to times excluded from geofence/ motion events. 
				geofenceOldDate = tmpEvent.getEventTimeStamp();
				startedIndex = 0;
				started = true;
			}
			if (geofenceOldDate != null) {
				if (!geofence && tmpEvent != null && tmpEvent.getType() != null && tmpEvent.getType().equals(JobEvent.Type.ARRIVE.name())) {
					//Collect event
					motionAndGeofenceOldDate = motionAndGeofenceOldDate == null ? tmpEvent.getEventTimeStamp() : null;
					geofenceIndex = 0;
					geofence = true;
				} 
				if (!geofence && tmpEvent != null && tmpEvent.getType() != null && tmpEvent.getType().equals(JobEvent.Type.DEPART.name())) {
					//Collect event
					motionAndGeofenceOldDate = motionAndGeofenceOldDate == null ? tmpEvent.getEventTimeStamp() : null;
					geofence = true;
					geofenceIndex = 1;
				}
				if (!motion && tmpEvent != null && tmpEvent.getType() != null && tmpEvent.getType().equals(JobEvent.Type.IN_MOTION.name())) {
					//Collect event
					motionAndGeofenceOldDate = motionAndGeofenceOldDate == null ? tmpEvent.getEventTimeStamp() : null;
					motionIndex = 0;
					motion = true;
				}
				if (!motion && tmpEvent != null && tmpEvent.getType() != null && tmpEvent.getType().equals(JobEvent.Type.STOPPED.name())) {
					//Collect event
					motionAndGeofenceOldDate = motionAndGeofenceOldDate == null ? tmpEvent.getEventTimeStamp() : null;
					motion = true;
					motionIndex = 1;
				}
			}
		}
		// Time is only apportioned once both a start and at least one motion event were seen.
		if (started && motion) {
			Date lastDate = null;
			for (JobEvent tmpEvent : job.getEvents()) {
				if (lastDate == null && tmpEvent != null && tmpEvent.getEventTimeStamp() != null && geofenceOldDate.getTime() <= tmpEvent.getEventTimeStamp().getTime()) {
					lastDate = tmpEvent.getEventTimeStamp();
				}
				if (lastDate != null) {
					// Each gap since the previous event is added to the bucket in force before
					// this event applies its transition; the indexes are then updated from the
					// event itself.
					durations[startedIndex][motionIndex][geofenceIndex] += (tmpEvent.getEventTimeStamp().getTime() - lastDate.getTime());
					if (tmpEvent != null && tmpEvent.getType() != null && tmpEvent.getType().equals(JobEvent.Type.ARRIVE.name())) {
						geofenceIndex = 1;
					} 
					if (tmpEvent != null && tmpEvent.getType() != null && tmpEvent.getType().equals(JobEvent.Type.DEPART.name())) {
						geofenceIndex = 0;
					}
					if (tmpEvent != null && tmpEvent.getType() != null && tmpEvent.getType().equals(JobEvent.Type.IN_MOTION.name())) {
						motionIndex = 1;
					}
					if (tmpEvent != null && tmpEvent.getType() != null && tmpEvent.getType().equals(JobEvent.Type.STOPPED.name())) {
						motionIndex = 0;
					}
					startedIndex = (tmpEvent != null && tmpEvent.getType() != null && tmpEvent.getNewState() != null && tmpEvent.getNewState().equals(WorkState.STARTED)) ? 1 : 0;
					lastDate = tmpEvent.getEventTimeStamp();
				}
			}
			if (report.getItems() != null && !report.getItems().isEmpty()) {
				WorkReportItem insideMovingWorkReportItem = report.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_within_geofence") ? (String) group.getConfiguration().get("time_in_motion_within_geofence") : "time_in_motion_within_geofence");
				WorkReportItem insideStoppedWorkReportItem = report.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_within_geofence") ? (String) group.getConfiguration().get("time_stopped_within_geofence") : "time_stopped_within_geofence");
				WorkReportItem outsideMovingWorkReportItem = report.getItemByArticleNo(group.getConfiguration().containsKey("time_in_motion_outside_geofence") ? (String) group.getConfiguration().get("time_in_motion_outside_geofence") : "time_in_motion_outside_geofence");
				WorkReportItem outsideStoppedWorkReportItem = report.getItemByArticleNo(group.getConfiguration().containsKey("time_stopped_outside_geofence") ? (String) group.getConfiguration().get("time_stopped_outside_geofence") : "time_stopped_outside_geofence");
				if (insideMovingWorkReportItem != null) {
					// Dividing milliseconds by 3,600,000 gives hours; 5,400,000 ms becomes 1.5 h.
					// Only the started slice [1] is written to the items.
					insideMovingWorkReportItem.setAmount(durations[1][1][1] / (3600 * 1e3)); // ms to decimal hours
				}
				if (insideStoppedWorkReportItem != null) {
					insideStoppedWorkReportItem.setAmount(durations[1][0][1] / (3600 * 1e3)); // ms to decimal hours
				}
				if (outsideMovingWorkReportItem != null) {
					outsideMovingWorkReportItem.setAmount(durations[1][1][0] / (3600 * 1e3)); // ms to decimal hours
				}
				if (outsideStoppedWorkReportItem != null) {
					outsideStoppedWorkReportItem.setAmount(durations[1][0][0] / (3600 * 1e3)); // ms to decimal hours
				}
			}
		}
	}
	
	/**
	 * Prefers the job's own non-empty description. Otherwise it joins the non-null work item
	 * descriptions with newlines, and an empty work item list yields an empty string.
	 */
	private String descriptionFromJob(Job job) {
		if (job.getDescription() != null && !job.getDescription().isEmpty()) {
			return job.getDescription();
		} else {
			StringBuilder sb = new StringBuilder();
			List<WorkItem> workItems = job.getWorkItems();
			for (int i = 0; i < workItems.size(); i++) {
				WorkItem wi = workItems.get(i);
				if (wi.getDescription() != null) {
					if (i != 0) {
						sb.append("\n");
					}
					sb.append(wi.getDescription());
				}
			}
			return sb.toString();
		}
	}
	
	/**
	 * Converts milliseconds to whole minutes, rounds them to the group's work_duration_rounding
	 * (default 30), and then raises the result to min_work_duration if it falls below it. Example:
	 * 95 minutes rounds to 90, and with a minimum of 120 the result is 120.
	 */
	private int roundTimeToWorkDuration(long ms, Long groupId) {
		int workRounding = 30;
		int minWorkDuration = 0;
		if (groupId != null) {
			Group g = groupCache.getGroupById(groupId);
			if (g != null) {
				workRounding = g.configurationAsInteger("work_duration_rounding", workRounding);
				minWorkDuration = g.configurationAsInteger("min_work_duration", minWorkDuration);
			}
		}
		int minutes = (int)Math.round(ms / 60000.);
		int roundedMinutes = roundToNearest(minutes, workRounding);
		return roundedMinutes < minWorkDuration ? minWorkDuration : roundedMinutes;
	}
	
	/**
	 * The rounding step is taken from pause_duration_rounding, else from work_duration_rounding,
	 * else 15. Example: 22 minutes with 15 gives a remainder of 7, which is not below 7, so the
	 * result is 30.
	 */
	private int roundTimeToPauseDuration(long ms, Long groupId) { 
	
		int pauseRounding = 15; // Default pause duration rounding for groups.
		if (groupId != null) {
			Group g = groupCache.getGroupById(groupId);
			if (g != null) {
				if (g.configured("pause_duration_rounding")) {
					pauseRounding = g.configurationAsInteger("pause_duration_rounding", pauseRounding);
				} else if (g.configured("work_duration_rounding")) {
					// use work rounding value by default
					pauseRounding = g.configurationAsInteger("work_duration_rounding", pauseRounding);
				}
			}
		} 
		return roundToNearest((int)Math.round(ms / 60000.), pauseRounding);
	}
	
	/**
	 * A rounding of zero or less returns the minutes unchanged. Otherwise, a remainder below half
	 * the step (integer division) rounds down and any other remainder rounds up. Example: with a
	 * step of 30, 40 becomes 30 and 45 becomes 60.
	 */
	private static int roundToNearest(int t, int rounding) {
		if (rounding <= 0) {
			return t;
		}
		int mod = t % rounding;
		t = t + ((mod < rounding / 2) ? -mod : rounding - mod);
		return t;
	}
}
