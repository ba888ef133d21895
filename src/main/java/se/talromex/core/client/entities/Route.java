/*
 * Models a route as an ordered list of destinations, the resources (users) assigned to it, its
 * events and followers, and a WorkState. Status checks such as published(), active() and late()
 * compare WorkState ordinals, so they depend on the enum's declaration order. determineState()
 * derives the route state from the resources' states, and updateDeterminedState() stores that
 * result. The destination and resource lists are created lazily by addDestination and addResource,
 * and many readers treat a null list as empty. Equality uses the database id when both sides have
 * one and falls back to the generated uuid otherwise.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.talromex.common.ModeOfTransport;
import se.talromex.common.RouteType;
import se.talromex.common.WorkResourceState;
import se.talromex.common.WorkState;

public class Route implements Serializable {
    private Long id;
    /**
     * Generated for each new instance so that equals can still match routes that have no id yet; a
     * loaded route may overwrite it with setUuid.
     */
    private String uuid = UUID.randomUUID().toString();
    private int version;
    private Date lastModified;
    private Long fromTemplateId;
    private Long groupId;
    private Long creatorId;
    private Date creationTimeStamp;
    private String title;
    private String description;
    private List<Destination> destinations;
    private List<RouteResource> resources;
    private List<RouteEvent> events;
    private boolean autoAddResources;
    private boolean selfScheduled;
    private boolean stateTracked;
    private WorkState state;
    private Date startTime;
    private Date endTime;
    private Date startedTimeStamp;
    private Date endedTimeStamp;
    private Integer totalTime;  //in seconds
    private Integer totalDistance;
    private Integer straightLineDistance;
    private Long activityId;
    private RouteType type;
    private ModeOfTransport modeOfTransport;
    private Integer defaultStopDuration;
    private Float timeCorrection;
    private long fetchTimestamp;
    private boolean template;
    private boolean deleted;
    /**
     * Unlike destinations, resources and events, this list is never null unless setFollowers
     * passes null.
     */
    private List<Follower> followers = new ArrayList<>();
    private String meta;

    /**
     * Clears the route totals and every destination's leg data together, so that hasRouteData and
     * hasDestinationRouteData both return false afterwards.
     */
    public void clearRouteData() {
        totalDistance = null;
        totalTime = null;
        if (destinations != null) {
            for (Destination d : destinations) {
                d.setRouteData(null);
                d.setRouteDistance(null);
                d.setRouteTime(null);
            }
        }
    }

    /**
     * True when either total is present, even if the other one is null.
     */
    public boolean hasRouteData() {
        return totalTime != null || totalDistance != null;
    }

    public boolean hasDestinationRouteData() {
        if (destinations != null) {
            for (Destination d : destinations) {
                if (d.getRouteData() != null)
                    return true;
            }
        }
        return false;
    }

    public boolean published() {
        // Ordinal check: every state declared at or after PUBLISHED counts except CLOSED; a null
        // state counts as unpublished.
        if (state == null || state.ordinal() < WorkState.PUBLISHED.ordinal() || state == WorkState.CLOSED)
            return false;
        return true;
    }

    public boolean active() {
        // Active means strictly after SCHEDULED and strictly before FINISHED in declaration order;
        // both boundary states count as inactive.
        if (state == null || state.ordinal() <= WorkState.SCHEDULED.ordinal() || state.ordinal() >= WorkState.FINISHED.ordinal())
            return false;
        return true;
    }

    public boolean hasDestinationWithValidLocation() {
        if (destinations == null)
            return false;
        for (Destination d : destinations) {
            Location l = d.getLocation();
            if (l != null && l.valid())
                return true;
        }
        return false;
    }

    public boolean destinationsHaveWorkItems() {
        if (destinations == null)
            return false;
        for (Destination d : destinations) {
            if (d.getWorkItems() != null && !d.getWorkItems().isEmpty())
                return true;
        }
        return false;
    }

    public boolean destinationsHaveJobs() {
        if (destinations == null)
            return false;
        for (Destination d : destinations) {
            if (d.getJobId() != null)
                return true;
        }
        return false;
    }

    /**
     * Returns the arrival time of the first destination that has one, in list order, which is not
     * necessarily the earliest time.
     */
    public Date firstArrivalTime() {
        if (destinations == null)
            return null;
        for (Destination d : destinations) {
            if (d.getArrivalTime() != null)
                return d.getArrivalTime();
        }
        return null;
    }

    public boolean late() {
        // if we are in these states the status is definitive
        if (!published())
            return false;
        if (state.ordinal() >= WorkState.FINISHED.ordinal())
            return false;
        if (state.ordinal() >= WorkState.IN_TRANSIT.ordinal())
            return false;
        // The end time is checked before the start time, but either one having passed makes the
        // route late, so the order does not change the result.
        if (endTime != null && System.currentTimeMillis() > endTime.getTime())
            return true;
        if (startTime != null && System.currentTimeMillis() > startTime.getTime())
            return true;
        return false;
    }

    /**
     * Same rule as late() applied to one resource's own state, ignoring the route state; it
     * assumes the resource has a state set.
     */
    public boolean resourceIsLate(RouteResource resource) {
        if (resource.getState().ordinal() >= WorkResourceState.FINISHED.ordinal())
            return false;
        if (resource.getState().ordinal() >= WorkResourceState.IN_TRANSIT.ordinal())
            return false;
        if (startTime != null && System.currentTimeMillis() > startTime.getTime())
            return true;
        if (endTime != null && System.currentTimeMillis() > endTime.getTime())
            return true;
        return false;
    }

    // stores the state derived from the resource states
    public void updateDeterminedState() {
        // Whatever the comparison decides, state ends equal to determineState(); when the two are
        // already equal the assignment is just skipped.
        WorkState detState = determineState();
        if (state == null || detState != state) {
            state = detState;
        }
    }

    // Return the DERIVED state of a route, collected from the states of its resources.
    public WorkState determineState() {
        // DRAFT and CLOSED are set explicitly and never overridden by resource states, and without
        // a resource list the current state is kept; an empty list is still passed to
        // collectStateFromResourceStates.
        if (state == WorkState.DRAFT || state == WorkState.CLOSED)
            return state;
        if (resources == null)
            return state;
        ArrayList<WorkResourceState> resourceStates = new ArrayList<>();
        for (RouteResource r : resources) {
            resourceStates.add(r.getState());
        }
        return WorkState.collectStateFromResourceStates(resourceStates);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Long getFromTemplateId() {
        return fromTemplateId;
    }

    public void setFromTemplateId(Long fromTemplateId) {
        this.fromTemplateId = fromTemplateId;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getCreationTimeStamp() {
        return creationTimeStamp;
    }

    public void setCreationTimeStamp(Date creationTimeStamp) {
        this.creationTimeStamp = creationTimeStamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Falls back to a generated title when none is set: the place name of the first inner
     * destination (skipping first and last) that has one, cut at its first comma or newline, plus
     * a count of the remaining stops. Example: five destinations, the second named "Main St 4,
     * Town" gives "Main St 4 (+2)".
     */
    public String getTitleExtended() {
        if (title != null && title.length() > 0)
            return title;
        String s = "";
        if (destinations != null) {
            // Starts at 1 and stops before the last index, so routes with two or fewer
            // destinations never contribute a place name.
            for (int i=1; i<destinations.size()-1; i++) {
                Destination d = destinations.get(i);
                if (d.getLocation() != null && d.getLocation().getPlaceName() != null) {
                    s += d.getLocation().getPlaceName().replaceAll("[\n,].*", "");
                    break;
                }
            }
        }
        // The suffix counts destinations beyond three, so exactly three destinations get no
        // suffix.
        if (destinations != null && destinations.size() > 3) {
            s += " (+"+(destinations.size()-3)+")";
        }
        return s.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Destination> getDestinations() {
        return destinations;
    }

    public void setDestinations(List<Destination> destinations) {
        this.destinations = destinations;
    }

    public void addDestination(Destination destination) {
        if (destinations == null)
            destinations = new ArrayList<>();
        destinations.add(destination);
    }

    /**
     * Walks the list using Destination.equals; returns the element after curDest, null when
     * curDest is last, and the first destination when curDest is not found at all (including when
     * it is null).
     */
    public Destination getNextDestination(Destination curDest) {
        if (destinations == null || destinations.isEmpty())
            return null;
        if (destinations.get(destinations.size() - 1).equals(curDest))
            return null;
        for (int i = 0; i < destinations.size(); i++) {
            Destination d = destinations.get(i);
            if (d.equals(curDest) && i < destinations.size() - 1)
                return destinations.get(i + 1);
        }
        return destinations.get(0);
    }

    /**
     * Returns null both when curDest is the first destination and when it is not in the list.
     */
    public Destination getPreviousDestination(Destination curDest) {
        if (destinations == null || destinations.isEmpty())
            return null;
        for (int i = 0; i < destinations.size(); i++) {
            Destination d = destinations.get(i);
            if (d.equals(curDest) && i > 0)
                return destinations.get(i - 1);
        }
        return null;
    }

    /**
     * Compares against each destination's id after unboxing, so every destination in the list is
     * expected to have an id.
     */
    public Destination getDestinationById(long id) {
        if (destinations == null || destinations.isEmpty())
            return null;
        for (Destination d : destinations) {
            if (id == d.getId().longValue())
                return d;
        }
        return null;
    }

    public boolean containsJobId(Long jobId) {
        if (destinations == null)
            return false;
        if (jobId == null)
            return false;
        for (Destination d : destinations) {
            if (jobId.equals(d.getJobId()))
                return true;
        }
        return false;
    }

    public List<RouteResource> getResources() {
        return resources;
    }

    public void setResources(List<RouteResource> resources) {
        this.resources = resources;
    }

    /**
     * Delegates to the userId overload; a null user or a missing resource list gives null.
     */
    public RouteResource getResource(User user) {
        if (user == null || resources == null)
            return null;
        return getResource(user.getId());
    }

    /**
     * Returns the first resource whose userId matches; if the same user appears twice, later
     * entries are never returned.
     */
    public RouteResource getResource(Long userId) {
        if (userId == null || resources == null)
            return null;
        for (RouteResource r : resources) {
            if (userId.equals(r.getUserId()))
                return r;
        }
        return null;
    }

    /**
     * Matches the resource's own id rather than its user id, and skips resources without an id.
     */
    public RouteResource getResourceById(long id) {
        if (resources == null)
            return null;
        for (RouteResource r : resources) {
            if (r.getId() != null && id == r.getId().longValue())
                return r;
        }
        return null;
    }

    /**
     * Returns the existing resource for this user, or appends a new one that copies the user's
     * identity and display fields.
     */
    public RouteResource getOrAddResource(User user) {
        RouteResource r = getResource(user);
        if (r == null) {
            r = addResource();
            r.setUserId(user.getId());
            r.setFullName(user.getFullName());
            r.setUserName(user.getUserName());
            r.setEmailAddress(user.getEmailAddress());
            r.setAvatarUrl(user.getAvatarUrl());
            // A newly added resource starts INACTIVE, which then feeds into determineState through
            // the resource states.
            r.setState(WorkResourceState.INACTIVE);
        }
        return r;
    }

    /**
     * Appends an empty resource and returns it so the caller can fill it in; the list is created
     * on first use.
     */
    public RouteResource addResource() {
        if (resources == null)
            resources = new ArrayList<>();
        RouteResource r = new RouteResource();
        resources.add(r);
        return r;
    }

    public List<RouteEvent> getEvents() {
        return events;
    }

    public void setEvents(List<RouteEvent> events) {
        this.events = events;
    }

    public boolean isAutoAddResources() {
        return autoAddResources;
    }

    public void setAutoAddResources(boolean autoAddResources) {
        this.autoAddResources = autoAddResources;
    }

    public boolean isSelfScheduled() {
        return selfScheduled;
    }

    public void setSelfScheduled(boolean selfScheduled) {
        this.selfScheduled = selfScheduled;
    }

    public boolean isStateTracked() {
        return stateTracked;
    }

    public void setStateTracked(boolean stateTracked) {
        this.stateTracked = stateTracked;
    }

    public WorkState getState() {
        return state;
    }

    public void setState(WorkState state) {
        this.state = state;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getStartedTimeStamp() {
        return startedTimeStamp;
    }

    public void setStartedTimeStamp(Date startedTimeStamp) {
        this.startedTimeStamp = startedTimeStamp;
    }

    public Date getEndedTimeStamp() {
        return endedTimeStamp;
    }

    public void setEndedTimeStamp(Date endedTimeStamp) {
        this.endedTimeStamp = endedTimeStamp;
    }

    public Integer getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(Integer totalTime) {
        this.totalTime = totalTime;
    }

    /**
     * Sums only the destinations that have a stop duration, so a destination without one adds 0
     * rather than defaultStopDuration.
     */
    public int getTotalStopDuration() {
        int sum = 0;
        if (destinations != null) {
            for (Destination d : destinations) {
                if (d.getStopDuration() != null)
                    sum += d.getStopDuration();
            }
        }
        return sum;
    }

    /**
     * Combines stop minutes with the driving time converted by integer division: stops of 10 and
     * 15 minutes with totalTime 3725 s gives 25 + 62 = 87.
     */
    public int getTotalWorkDuration() {
        int stopTime = getTotalStopDuration();  // minutes
        if (totalTime != null)
            stopTime += totalTime/60;   // seconds
        return stopTime;
    }

    public Integer getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(Integer totalDistance) {
        this.totalDistance = totalDistance;
    }

    public Integer getStraightLineDistance() {
        return straightLineDistance;
    }

    public void setStraightLineDistance(Integer straightLineDistance) {
        this.straightLineDistance = straightLineDistance;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public RouteType getType() {
        return type;
    }

    public void setType(RouteType type) {
        this.type = type;
    }

    public ModeOfTransport getModeOfTransport() {
        return modeOfTransport;
    }

    public void setModeOfTransport(ModeOfTransport modeOfTransport) {
        this.modeOfTransport = modeOfTransport;
    }

    public Integer getDefaultStopDuration() {
        return defaultStopDuration;
    }

    public void setDefaultStopDuration(Integer defaultStopDuration) {
        this.defaultStopDuration = defaultStopDuration;
    }

    public Float getTimeCorrection() {
        return timeCorrection;
    }

    public void setTimeCorrection(Float timeCorrection) {
        this.timeCorrection = timeCorrection;
    }

    public long getFetchTimestamp() {
        return fetchTimestamp;
    }

    public void setFetchTimestamp(long fetchTimestamp) {
        this.fetchTimestamp = fetchTimestamp;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean template) {
        this.template = template;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<Follower> getFollowers() {
        return followers;
    }

    public void setFollowers(List<Follower> followers) {
        this.followers = followers;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    @Override
    public int hashCode() {
        // Constant, because equals may match by id or by uuid, so no single field hashes consistently.
        return 0;
    }

    @Override
    public boolean equals(Object object) {
        // Case analysis: if either id is null and both uuids are set, the uuids decide. Otherwise
        // both ids null gives true, exactly one null gives false, and two ids compare with equals.
        // Example: id 5 vs id null with uuids "a" and "a" is equal through the uuid branch.
        if (!(object instanceof Route))
            return false;
        Route other = (Route) object;
        if (id == null || other.id == null) {
            if (uuid != null && other.uuid != null)
                return uuid.equals(other.uuid);
        }
        // Passes when both ids are null or when both are non-null and equal; exactly one null id
        // fails the first or the second clause.
        if ((id != null || other.id == null) && (id == null || id.equals(other.id))) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Shows only the id, so two unsaved routes both print as id=null.
        return "Route{" +
                "id=" + id +
                '}';
    }
}
