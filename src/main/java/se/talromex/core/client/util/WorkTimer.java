/*
 * Computes how long a user has worked on a job report, in milliseconds. getWorkTime takes the time
 * from the report's start to its end, or to a derived end, or to the current clock, and subtracts
 * what getPauseTime returns. getPauseTime uses the report's stored pause minutes when present.
 * Otherwise it rebuilds pauses from the job's events addressed to the user, summing the time spent
 * in PAUSED. Both methods are static and keep no state.
 */
package se.talromex.core.client.util;

import java.util.Date;

import se.talromex.common.WorkResourceState;
import se.talromex.core.client.entities.Job;
import se.talromex.core.client.entities.JobEvent;
import se.talromex.core.client.entities.JobResource;
import se.talromex.core.client.entities.User;
import se.talromex.core.client.entities.WorkReport;

public class WorkTimer {
    
    /**
     * Returns null without a report or start time, otherwise a count clamped at zero; start 08:00,
     * end 12:00 and a 30-minute pause give 12,600,000 ms.
     */
    public static Long getWorkTime(WorkReport report, Job job, User user) {
        
        if (report == null || report.getStartTime() == null) {
            return null;
        }

        // Stays null unless job, user and the user's resource all exist, which also keeps the
        // event scan below from running with a null user.
        WorkResourceState finalState = null;

        if (job != null && user != null) {
            JobResource res = job.getResource(user);
            if (res != null)
                finalState = res.getState();
        }

        Date endTime = report.getEndTime();

        // A finished resource without an end time ends at its latest event reaching that state
        if (job != null &&  
            job.getEvents() != null && endTime == null && finalState != null && 
            finalState.ordinal() >= WorkResourceState.DAY_FINISHED.ordinal()) {

            // Keeps the latest timestamp among the user's events into the final state, because an
            // event is skipped once the end found so far is at or after it.
            for (JobEvent e : job.getEvents()) {
                if (e.getToUserId() == null || !e.getToUserId().equals(user.getId()) || 
                    e.getNewResourceState() == null || !e.getNewResourceState().equals(finalState) || 
                    (endTime != null && endTime.getTime() >= e.getEventTimeStamp().getTime())) {
                    continue;
                }
                endTime = e.getEventTimeStamp(); 
                
            }
        }

        long totalDiff = (endTime != null ? endTime.getTime() : System.currentTimeMillis()) - report.getStartTime().getTime();

        Long pauseTime = getPauseTime(report, job, user);

        if (pauseTime != null)
            totalDiff -= pauseTime;  

        if (totalDiff < 0) totalDiff = 0;  

        return totalDiff;
    }
    
    
    public static Long getPauseTime(WorkReport report, Job job, User user) {
        
        if (report != null && report.getPauseDuration() != null) {
            // Stored pauses are minutes; the long literal keeps the product in long arithmetic, so
            // 45 becomes 2,700,000.
            return report.getPauseDuration().intValue() * 60000L;
        }
        
        if (user == null || job == null || job.getEvents() == null) {
            return null;
        }
        
        Date startTime;         
        
        if (report == null || report.getStartTime() == null) {
            
            // Without a report start, events count from the epoch, or, on jobs allowing multiple
            // reports, from the latest REPORT event sent to this user.
            startTime = new Date(0l);
            
            if (job.isMultipleReports()) {
                
                // Count only pauses after the user's latest report
                for (JobEvent e : job.getEvents()) {
                    if (!e.getType().equals(JobEvent.Type.REPORT.name()) || 
                        e.getToUserId() == null || !e.getToUserId().equals(user.getId()) || 
                        e.getEventTimeStamp().getTime() <= startTime.getTime()) {
                        continue;
                    }
                    startTime = e.getEventTimeStamp();
                }
                
            }
        } 
        else {
            
            startTime = report.getStartTime();
        }
        
        WorkResourceState workState = null;
        long pauseTime = 0;
        Date lastTime = null;
        Date lastPauseTime = null;        
        Date endTime = report != null ? report.getEndTime() : null;
        
        // Uses only the user's state-changing events from start to report end, both inclusive.
        // Gaps are taken between consecutive events in list order, so the sum equals elapsed pause
        // time only when events are sorted by time.
        for (JobEvent e : job.getEvents()) {
            
            if (e.getToUserId() == null || 
                !e.getToUserId().equals(user.getId()) ||                  
                e.getEventTimeStamp().getTime() < startTime.getTime() || 
                (endTime != null && e.getEventTimeStamp().getTime() > endTime.getTime()) || 
                e.getNewResourceState() == null) {
                continue;
            }
            
            // A gap is added when the previous counted event entered PAUSED: PAUSED at 10:00
            // followed by any event at 10:20 adds 1,200,000 ms.
            if (workState != null && workState.equals(WorkResourceState.PAUSED)) {
                pauseTime += e.getEventTimeStamp().getTime() - lastTime.getTime();
            }            
            workState = e.getNewResourceState();
            lastTime = e.getEventTimeStamp();
            
            if (e.getNewResourceState().equals(WorkResourceState.PAUSED) && 
                (lastPauseTime == null || lastPauseTime.getTime() < e.getEventTimeStamp().getTime())) {
                
                lastPauseTime = e.getEventTimeStamp();
            } 
        }
        
        // With a report end time, a pause still open at the end counts up to the end. Otherwise,
        // if the resource is still paused, the open pause from the latest PAUSED event up to now
        // is added.
        JobResource res = job.getResource(user);
        if (endTime != null && workState != null && workState.equals(WorkResourceState.PAUSED)) {
            pauseTime += endTime.getTime() - lastTime.getTime();
        }
        if (endTime == null && res != null && res.getState() != null && res.getState().equals(WorkResourceState.PAUSED) && 
            lastPauseTime != null) {
            pauseTime += System.currentTimeMillis() - lastPauseTime.getTime();             
        }        
        
        return pauseTime;
    }
}
