/*
 * Holds one user account's data as a serializable bean: identity (id, generated uuid, version),
 * profile and contact fields, live status, location, current job, route and work report, group
 * memberships, federated logins, feature flags and documents. Almost every field is reached
 * through a plain getter and setter. A few helpers go further: shortName and longName pass
 * userName, fullName and emailAddress to Formatting, and getGroupMembershipByUuid and hasFeature
 * search the stored lists. Identity for equals, hashCode and toString rests on id alone, so two
 * instances with the same id count as one user whatever their other fields hold.
 */
package se.talromex.core.client.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import se.talromex.common.Formatting;
import se.talromex.common.UserLevel;
import se.talromex.common.WorkResourceState;

public class User implements Serializable {

	/**
	 * The only field read by equals, hashCode and toString. It stays null until setId, and users
	 * without an id compare equal to one another.
	 */
	private Long id;
	/**
	 * Each new instance gets its own random UUID at construction; setUuid replaces it, and equals
	 * ignores it.
	 */
	private String uuid = UUID.randomUUID().toString();
	/**
	 * Plain int, so it reads 0 until set.
	 */
	private int version;
	private Date lastModified;

	private String emailAddress;

	private String fullName;

	private String userName;

	private Long statusActivityId;
	private String statusText;
	private Date statusTimeStamp;
	private Date statusEndTimeStamp;

	private Location location;
	private String connectionState;
	private Date lastActivityTimeStamp;

	private String clientApplicationName;
	private Integer clientApplicationVersion;

	private Long inVehicleId;

	private String phoneNo;

	private String language;
	private String country;

	/**
	 * The primary group, current job and current work report are each held as a separate id and
	 * uuid, some with a name or title. Their setters are independent, and nothing here keeps the
	 * pair in step.
	 */
	private Long primaryGroupId;
	private String primaryGroupUuid;
	private String primaryGroupName;
	private boolean shareAllWithPrimaryGroup;

	private Long currentJobId;
	private String currentJobUuid;
	private WorkResourceState currentJobResourceState;
	private String currentJobTitle;

	private Long currentRouteId;
	private String currentRouteTitle;

	private Destination currentDestination;

	private String avatarUrl;
	private String timeZone;

	/**
	 * Starts null, unlike the other list fields, which start as empty ArrayLists, so callers of
	 * getExtensionServices must handle null.
	 */
	private List<ExtensionServiceAccount> extensionServices;

	/**
	 * Defaults to NORMAL for every new instance.
	 */
	private UserLevel userLevel = UserLevel.NORMAL;

	private String clientRestriction;

	/**
	 * These flags, like the other primitive booleans here, start false until a setter runs.
	 */
	private boolean usingRoutes;
	private boolean locationShared;

	private Date creationTimeStamp;
	private Long creatorId;
	private boolean deleted;
	private boolean blocked;
	
	private String meta;

	/**
	 * Starts empty, but setGroupMemberships can store null, which getGroupMembershipByUuid guards
	 * against.
	 */
	private List<GroupMembership> groupMemberships = new ArrayList<>();

	/**
	 * Boxed Integer, like clientApplicationVersion and achievementCount, so it stays null until
	 * set rather than reading 0.
	 */
	private Integer acceptedLicenseVersion;
	private String acceptedLicenseLocale;

	/**
	 * Starts empty; setFederatedIdentities may replace it with any list, including null.
	 */
	private List<FederatedIdentity> federatedIdentities = new ArrayList<>();

	private boolean passwordChangeRequired;
	private boolean passwordSet;

	private Integer achievementCount;

	private String personalIdentificationNo;

	private Long currentWorkReportId;
	private String currentWorkReportUuid;

	private String color;

	/**
	 * Read by hasFeature. Entries are compared with String.equals, so matching is case-sensitive.
	 */
	private List<String> features = new ArrayList<>();
	
	private List<Document> documents = new ArrayList<>();	

	private boolean impersonationAllowed;
	
	/**
	 * Returns the stored list itself, not a copy, so changes made through it show in this user.
	 */
	public List<Document> getDocuments() {
		return documents;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list change this user too.
	 */
	public void setDocuments(List<Document> documents) {
		this.documents = documents;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof User)) {
			return false;
		}
		User o = (User) other;

		if (id == null && o.id != null) {
			return false;
		}

		if (id != null && !id.equals(o.id)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 53;
		int result = 7;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * The result depends only on userName, fullName and emailAddress as passed to Formatting;
	 * longName uses the same three fields.
	 */
	public String shortName() {
		return Formatting.shortName(userName, fullName, emailAddress);
	}

	public String longName() {
		return Formatting.longName(userName, fullName, emailAddress);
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

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Long getStatusActivityId() {
		return statusActivityId;
	}

	public void setStatusActivityId(Long statusActivityId) {
		this.statusActivityId = statusActivityId;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public Date getStatusTimeStamp() {
		return statusTimeStamp;
	}

	public void setStatusTimeStamp(Date statusTimeStamp) {
		this.statusTimeStamp = statusTimeStamp;
	}

	public Date getStatusEndTimeStamp() {
		return statusEndTimeStamp;
	}

	public void setStatusEndTimeStamp(Date statusEndTimeStamp) {
		this.statusEndTimeStamp = statusEndTimeStamp;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String getConnectionState() {
		return connectionState;
	}

	public void setConnectionState(String connectionState) {
		this.connectionState = connectionState;
	}

	public Date getLastActivityTimeStamp() {
		return lastActivityTimeStamp;
	}

	public void setLastActivityTimeStamp(Date lastActivityTimeStamp) {
		this.lastActivityTimeStamp = lastActivityTimeStamp;
	}

	public String getClientApplicationName() {
		return clientApplicationName;
	}

	public void setClientApplicationName(String clientApplicationName) {
		this.clientApplicationName = clientApplicationName;
	}

	public Integer getClientApplicationVersion() {
		return clientApplicationVersion;
	}

	public void setClientApplicationVersion(Integer clientApplicationVersion) {
		this.clientApplicationVersion = clientApplicationVersion;
	}

	public Long getInVehicleId() {
		return inVehicleId;
	}

	public void setInVehicleId(Long inVehicleId) {
		this.inVehicleId = inVehicleId;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public Long getPrimaryGroupId() {
		return primaryGroupId;
	}

	public void setPrimaryGroupId(Long primaryGroupId) {
		this.primaryGroupId = primaryGroupId;
	}

	public String getPrimaryGroupUuid() {
		return primaryGroupUuid;
	}

	public void setPrimaryGroupUuid(String primaryGroupUuid) {
		this.primaryGroupUuid = primaryGroupUuid;
	}

	public String getPrimaryGroupName() {
		return primaryGroupName;
	}

	public void setPrimaryGroupName(String primaryGroupName) {
		this.primaryGroupName = primaryGroupName;
	}

	public boolean isShareAllWithPrimaryGroup() {
		return shareAllWithPrimaryGroup;
	}

	public void setShareAllWithPrimaryGroup(boolean shareAllWithPrimaryGroup) {
		this.shareAllWithPrimaryGroup = shareAllWithPrimaryGroup;
	}

	public Long getCurrentJobId() {
		return currentJobId;
	}

	public void setCurrentJobId(Long currentJobId) {
		this.currentJobId = currentJobId;
	}

	public String getCurrentJobUuid() {
		return currentJobUuid;
	}

	public void setCurrentJobUuid(String currentJobUuid) {
		this.currentJobUuid = currentJobUuid;
	}

	public WorkResourceState getCurrentJobResourceState() {
		return currentJobResourceState;
	}

	public void setCurrentJobResourceState(WorkResourceState currentJobResourceState) {
		this.currentJobResourceState = currentJobResourceState;
	}

	public String getCurrentJobTitle() {
		return currentJobTitle;
	}

	public void setCurrentJobTitle(String currentJobTitle) {
		this.currentJobTitle = currentJobTitle;
	}

	public Long getCurrentRouteId() {
		return currentRouteId;
	}

	public void setCurrentRouteId(Long currentRouteId) {
		this.currentRouteId = currentRouteId;
	}

	public String getCurrentRouteTitle() {
		return currentRouteTitle;
	}

	public void setCurrentRouteTitle(String currentRouteTitle) {
		this.currentRouteTitle = currentRouteTitle;
	}

	public Destination getCurrentDestination() {
		return currentDestination;
	}

	public void setCurrentDestination(Destination currentDestination) {
		this.currentDestination = currentDestination;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public List<ExtensionServiceAccount> getExtensionServices() {
		return extensionServices;
	}

	public void setExtensionServices(List<ExtensionServiceAccount> extensionServices) {
		this.extensionServices = extensionServices;
	}

	public UserLevel getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(UserLevel userLevel) {
		this.userLevel = userLevel;
	}

	public String getClientRestriction() {
		return clientRestriction;
	}

	public void setClientRestriction(String clientRestriction) {
		this.clientRestriction = clientRestriction;
	}

	public boolean isUsingRoutes() {
		return usingRoutes;
	}

	public void setUsingRoutes(boolean usingRoutes) {
		this.usingRoutes = usingRoutes;
	}

	public boolean isLocationShared() {
		return locationShared;
	}

	public void setLocationShared(boolean locationShared) {
		this.locationShared = locationShared;
	}

	public Date getCreationTimeStamp() {
		return creationTimeStamp;
	}

	public void setCreationTimeStamp(Date creationTimeStamp) {
		this.creationTimeStamp = creationTimeStamp;
	}

	public Long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(Long creatorId) {
		this.creatorId = creatorId;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public List<GroupMembership> getGroupMemberships() {
		return groupMemberships;
	}

	/**
	 * Storing null is allowed; getGroupMembershipByUuid then returns null for every uuid.
	 */
	public void setGroupMemberships(List<GroupMembership> groupMemberships) {
		this.groupMemberships = groupMemberships;
	}

	/**
	 * A linear scan that returns the first membership whose group uuid equals the argument. It
	 * returns null when none matches or the list is null. A null argument throws
	 * NullPointerException as soon as the list has an entry, and memberships with a null group
	 * uuid never match.
	 */
	public GroupMembership getGroupMembershipByUuid(String uuid) {
		if (groupMemberships == null) {
			return null;
		}

		for (GroupMembership m : groupMemberships) {
			if (uuid.equals(m.getGroupUuid())) {
				return m;
			}
		}

		return null;
	}

	public Integer getAcceptedLicenseVersion() {
		return acceptedLicenseVersion;
	}

	public void setAcceptedLicenseVersion(Integer acceptedLicenseVersion) {
		this.acceptedLicenseVersion = acceptedLicenseVersion;
	}

	public String getAcceptedLicenseLocale() {
		return acceptedLicenseLocale;
	}

	public void setAcceptedLicenseLocale(String acceptedLicenseLocale) {
		this.acceptedLicenseLocale = acceptedLicenseLocale;
	}

	public List<FederatedIdentity> getFederatedIdentities() {
		return federatedIdentities;
	}

	public void setFederatedIdentities(List<FederatedIdentity> federatedIdentities) {
		this.federatedIdentities = federatedIdentities;
	}

	public boolean isPasswordChangeRequired() {
		return passwordChangeRequired;
	}

	public void setPasswordChangeRequired(boolean passwordChangeRequired) {
		this.passwordChangeRequired = passwordChangeRequired;
	}

	public boolean isPasswordSet() {
		return passwordSet;
	}

	public void setPasswordSet(boolean passwordSet) {
		this.passwordSet = passwordSet;
	}

	public Integer getAchievementCount() {
		return achievementCount;
	}

	public void setAchievementCount(Integer achievementCount) {
		this.achievementCount = achievementCount;
	}

	public String getPersonalIdentificationNo() {
		return personalIdentificationNo;
	}

	public void setPersonalIdentificationNo(String personalIdentificationNo) {
		this.personalIdentificationNo = personalIdentificationNo;
	}

	public Long getCurrentWorkReportId() {
		return currentWorkReportId;
	}

	public String getCurrentWorkReportUuid() {
		return currentWorkReportUuid;
	}

	public void setCurrentWorkReportId(Long currentWorkReportId) {
		this.currentWorkReportId = currentWorkReportId;
	}

	public void setCurrentWorkReportUuid(String currentWorkReportUuid) {
		this.currentWorkReportUuid = currentWorkReportUuid;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public List<String> getFeatures() {
		return features;
	}

	public void setFeatures(List<String> features) {
		this.features = features;
	}

	/**
	 * Null-safe on the list: a null features list gives false rather than throwing.
	 */
	public boolean hasFeature(String feature) {
		return features != null && features.contains(feature);
	}

	/**
	 * Static nested holder, so an instance carries no reference to a User and can be serialized or
	 * passed around on its own.
	 */
	public static class FederatedIdentity implements Serializable {
		private Long id;
		private String provider;
		private String emailAddress;
		private String foreignKey;

		public Long getId() {
			return id;
		}

		public void setId(Long id) {
			this.id = id;
		}

		public String getProvider() {
			return provider;
		}

		public void setProvider(String provider) {
			this.provider = provider;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		public void setEmailAddress(String emailAddress) {
			this.emailAddress = emailAddress;
		}

		public String getForeignKey() {
			return foreignKey;
		}

		public void setForeignKey(String foreignKey) {
			this.foreignKey = foreignKey;
		}
	}

	public boolean isImpersonationAllowed() {
		return impersonationAllowed;
	}

	public void setImpersonationAllowed(boolean impersonationAllowed) {
		this.impersonationAllowed = impersonationAllowed;
	}

	public String getMeta() {
		return meta;
	}

	public void setMeta(String meta) {
		this.meta = meta;
	}

	@Override
	public String toString() {
		return "User{" +
				"id=" + id +
				'}';
	}
}
