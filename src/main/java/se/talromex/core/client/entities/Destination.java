/*
 * Holds one stop on a route: its job, a location and description, work items, arrival times, stop
 * and leg figures, route data, an asset, custom fields and a meta string. Its only logic resolves
 * geofence radii. An explicit inner or outer radius is used as is; otherwise the group's
 * configured defaults apply. The inner result never exceeds an explicit outer radius, and the
 * outer result is never below an explicit inner one. Equality and hashing go by id alone.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import se.talromex.common.WorkState;

@SuppressWarnings("serial")
public class Destination implements Serializable {

    private Long id;

    private Long jobId;
    private String jobTitle;
    private WorkState jobState;

    private Long routeId;

    private Location location;
    private String locationDescription;

    /**
     * Stored by reference, so the getter returns the same list object the setter received.
     */
    private List<WorkItem> workItems;

    /**
     * Three separate times, set, calculated and arrived; none is derived from the others in this
     * class.
     */
    private Date arrivalTime;
    private Date calculatedArrivalTime;
    private Date arrivedTimeStamp;
    private Integer stopDuration;
    private Integer routeDistance;
    private Integer routeTime;
    private RouteData routeData;
    private Integer innerRadius;  // Geofence radius; overrides the group default.
    private Integer outerRadius;  // Geofence radius; overrides the group default.
    private Long assetId;

    private List<CustomField> customFields;

    private String meta;

    /**
     * transient, so Java serialization skips it and it reads false after deserialization.
     */
    public transient boolean autoSet;

    public Destination() {
    }

    public Destination(Location location) {
        this.location = location;
    }

    public Destination(Location location, String locationDescription) {
        this.location = location;
        this.locationDescription = locationDescription;
    }

    /**
     * Treats a missing location as invalid and otherwise delegates to Location.valid.
     */
    public boolean hasValidLocation() {
        return location != null && location.valid();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getJobId() {
        return jobId;
    }

    public void setJobId(Long jobId) {
        this.jobId = jobId;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public WorkState getJobState() {
        return jobState;
    }

    public void setJobState(WorkState jobState) {
        this.jobState = jobState;
    }

    public Long getRouteId() {
        return routeId;
    }

    public void setRouteId(Long routeId) {
        this.routeId = routeId;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public void setLocationDescription(String locationDescription) {
        this.locationDescription = locationDescription;
    }

    public List<WorkItem> getWorkItems() {
        return workItems;
    }

    public void setWorkItems(List<WorkItem> workItems) {
        this.workItems = workItems;
    }

    public Date getArrivalTime() {
        return arrivalTime;
    }

    public void setArrivalTime(Date arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public Date getCalculatedArrivalTime() {
        return calculatedArrivalTime;
    }

    public void setCalculatedArrivalTime(Date calculatedArrivalTime) {
        this.calculatedArrivalTime = calculatedArrivalTime;
    }

    public Date getArrivedTimeStamp() {
        return arrivedTimeStamp;
    }

    public void setArrivedTimeStamp(Date arrivedTimeStamp) {
        this.arrivedTimeStamp = arrivedTimeStamp;
    }

    public Integer getStopDuration() {
        return stopDuration;
    }

    public void setStopDuration(Integer stopDuration) {
        this.stopDuration = stopDuration;
    }

    public Integer getRouteDistance() {
        return routeDistance;
    }

    public void setRouteDistance(Integer routeDistance) {
        this.routeDistance = routeDistance;
    }

    public Integer getRouteTime() {
        return routeTime;
    }

    public void setRouteTime(Integer routeTime) {
        this.routeTime = routeTime;
    }

    public RouteData getRouteData() {
        return routeData;
    }

    public void setRouteData(RouteData routeData) {
        this.routeData = routeData;
    }

    public Integer getInnerRadius() {
        return innerRadius;
    }

    /**
     * Resolution order is the own innerRadius, then the group's inner default, then its outer
     * default. Example: with inner unset, outerRadius 50 and inner default 100, the result is 50;
     * with outerRadius 150 it is 100. Without a group the result is null, even if outerRadius is
     * set.
     */
    public Integer innerRadiusOrDefault(Group group) {
        if (innerRadius != null) {
            return innerRadius;
        }
        if (group != null) {
            Integer r = group.configurationAsInteger("geofence_default_inner_radius");
            if (r == null) {
                r = group.configurationAsInteger("geofence_default_outer_radius");
            }
            if (outerRadius != null && (r == null || outerRadius < r)) {
                // Only use outer radius if lower than the default.
                return outerRadius;
            } else {
                return r;
            }
        }

        return null;
    }

    public void setInnerRadius(Integer radius) {
        this.innerRadius = radius;
    }

    public Integer getOuterRadius() {
        return outerRadius;
    }

    /**
     * Mirrors innerRadiusOrDefault: the own outerRadius, then the group's outer default, then its
     * inner default. Example: with outer unset, innerRadius 200 and outer default 150, the result
     * is 200; with innerRadius 100 it is 150. Without a group the result is null.
     */
    public Integer outerRadiusOrDefault(Group group) {
        if (outerRadius != null) {
            return outerRadius;
        }
        if (group != null) {
            Integer r = group.configurationAsInteger("geofence_default_outer_radius");
            if (r == null) {
                r = group.configurationAsInteger("geofence_default_inner_radius");
            }
            if (innerRadius != null && (r == null || innerRadius > r)) {
                // Only use inner radius if higher than the default.
                return innerRadius;
            } else {
                return r;
            }
        }

        return null;
    }

    public void setOuterRadius(Integer radius) {
        this.outerRadius = radius;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public Long getAssetId() {
        return assetId;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }

    @Override
    public int hashCode() {
        // Uses only the id, as equals does, so equal destinations hash alike; every destination
        // without an id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object object) {
        // TODO: Warning - this method won't work in the case the id fields are not set.
        if (!(object instanceof Destination)) {
            return false;
        }
        Destination other = (Destination) object;
        // Equal when both ids are null or the ids match; no other field is compared.
        if ((id == null && other.id != null) || (id != null && !id.equals(other.id))) {
            return false;
        }
        return true;
    }
}
