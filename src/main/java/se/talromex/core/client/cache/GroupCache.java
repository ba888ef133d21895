package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.talromex.core.client.entities.Group;
import se.talromex.core.client.entities.GroupMembership;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

/**
 * A GroupCache fetches and maintains a list of groups visible to the current
 * user, analogous to the List returned by GET /core/group/all. It also contains
 * utility methods for examining the structure of the groups, such as whether a
 * particular group contains a specified sub-group.
 * <p>
 * GroupCache extends GenericCache for the ability to do duration-conscious
 * updates with getOrFetchGroups().
 */
public class GroupCache extends GenericCache<Group> {
	/**
	 * This is a synchronized list, so single calls are atomic, but iteration must hold the lock on
	 * groups, as the lookup methods do.
	 */
	private final List<Group> groups = Collections.synchronizedList(new ArrayList<Group>());
	private RestClient restClient;

	public GroupCache(RestClient restClient) {
		this.restClient = restClient;
	}

	/**
	 * Fetch groups if the data is older than a specified duration in
	 * milliseconds, otherwise return the cached groups.
	 *
	 * @param maxAge
	 * @return
	 * @throws RestClientException
	 */
	public List<Group> getOrFetchGroups(long maxAge) throws RestClientException {
		if (getAge() > maxAge) {
			return fetch();
		} else {
			return getGroups();
		}
	}

	@Override
	public List refresh() throws RestClientException {
		return fetch();
	}

	/**
	 * Fetches a list of Core Groups reachable by the current user and returns
	 * it.
	 *
	 * @return List of core groups
	 * @throws RestClientException
	 */
	public List<Group> fetch() throws RestClientException {
		// The fetch time is set before the request, so a fetch that throws or returns null still
		// makes the cache count as fresh for getOrFetchGroups.
		lastFetchTime = System.currentTimeMillis();
		List<Group> groups = fetchGroups(restClient);
		if (groups != null) {
			load(groups);
		}
		// This returns the live cached list, not the fetched one; when the server returns null,
		// the previous contents are kept.
		return this.groups;
	}

	public Group fetch(String uuid) throws RestClientException {
		Group group = fetchGroup(restClient, uuid);
		if (group != null) {
			merge(group);
		}
		return group;
	}

	/**
	 * Static method to fetch a group by uuid
	 *
	 * @param restClient
	 *            a restclient
	 * @param uuid
	 *            of the group to fetch
	 * @return a Group
	 * @throws RestClientException
	 */
	public static Group fetchGroup(RestClient restClient, String uuid) throws RestClientException {
		return restClient.resource("/core/group").path(uuid).get(Group.class);
	}

	/**
	 * Static method to fetch all groups
	 *
	 * @param restClient
	 * @return
	 * @throws RestClientException
	 */
	public static List<Group> fetchGroups(RestClient restClient) throws RestClientException {
		return restClient.resource("/core/group").path("all").json().get(ArrayList.class, Group.class);
	}

	public Group createGroup(Group group, String templateId, boolean includeContent, boolean includeMembers)
			throws RestClientException {
		Group newGroup = createGroup(restClient, group, templateId, includeContent, includeMembers);
		if (newGroup != null) {
			// The new group is appended directly rather than merged, so an existing entry with the
			// same uuid is not replaced.
			groups.add(newGroup);
		}
		return newGroup;
	}

	/**
	 * Creates a new group with an optional template.
	 *
	 * @param group
	 *            a group, which needs a name. But can also contain other
	 *            properties
	 * @param templateId
	 *            an optional template id.
	 * @param includeContent
	 *            the resulting group will contain content
	 * @param includeMembers
	 *            the resulting group will contain members
	 * @return
	 * @throws RestClientException
	 */
	public static Group createGroup(RestClient restClient, Group group, String templateId, boolean includeContent,
			boolean includeMembers) throws RestClientException {
		RestResource resource = restClient.resource("/core/group").json();
		if (templateId != null) {
			resource.queryParam("templateId", templateId);
		}
		if (includeContent) {
			// These flags go out as query parameters with empty values, so only their presence is
			// sent.
			resource.queryParam("content", "");
		}
		if (includeMembers) {
			resource.queryParam("members", "");
		}
		return resource.post(Group.class, group);
	}

	/**
	 * Add a member to a group
	 *
	 * @param group
	 * @param userId
	 * @return
	 * @throws RestClientException
	 */
	public Group addMember(Group group, String userId) throws RestClientException {
		Group newGroup = restClient.resource("/core/group").path(group.getUuid()).path("member").path(userId).json()
				.post(Group.class);
		if (newGroup != null) {
			merge(newGroup);
		}
		return newGroup;
	}

	public Group removeMember(Group group, String userId) throws RestClientException {
		// The server delete runs first; if it throws, the local group is left untouched.
		restClient.resource("/core/group").path(group.getUuid()).path("member").path(userId).delete();

		// remove the member locally
		Iterator<GroupMembership> it = group.getMembers().iterator();
		while (it.hasNext()) {
			GroupMembership groupMembership = it.next();
			if (userId.equals(groupMembership.getUserId())) {
				it.remove();
			}
		}

		merge(group);
		return group;
	}

	public Group save(Group group) throws RestClientException {
		Group updatedGroup = save(restClient, group);
		merge(updatedGroup);
		return updatedGroup;
	}

	public static Group save(RestClient restClient, Group group) throws RestClientException {
		return restClient.resource("/core/group").json().path(group.getUuid()).put(Group.class, group);
	}

	public void queueLeaveGroup(Long parentGroupId) throws RestClientException {
		// The local copy is removed right after the request is queued. parentGroupId must not be
		// null.
		restClient.resource("/core/group").path(parentGroupId.toString()).path("member/me").queueDelete();

		// delete locally
		Group group = getGroupById(parentGroupId);
		if (group != null) {
			groups.remove(group);
		}
	}

	/**
	 * Remove the current user from the example group
	 *
	 * @throws RestClientException
	 */
	public void leaveExampleGroup() throws RestClientException {
		restClient.resource("/core/group").path("example/member/me").delete();
	}

	/**
	 * Adds a group unless the existing groups already contain it. A group with
	 * the same uuid is replaced.
	 *
	 * @param g1
	 */
	public void merge(Group g1) {
		synchronized (groups) {

			// leave existing group
			if (groups.contains(g1)) {
				return;
			}

			Group g0 = getByUuid(g1.getUuid());
			if (g0 != null) {
				groups.remove(g0);
				groups.add(g1);
			} else {
				groups.add(g1);
			}
		}
	}

	public void load(List<Group> groups) {
		// Contents are replaced in place, so lists already returned by getGroups show the new
		// groups.
		this.groups.clear();
		this.groups.addAll(groups);
	}

	public List<Group> getGroups() {
		// This is the live synchronized list. Callers that iterate it must synchronize on it.
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups.clear();
		this.groups.addAll(groups);
	}

	public Group getGroupById(long id) {
		synchronized (groups) {
			for (Group group : groups) {
				if (group.getId() == id) {
					return group;
				}
			}
		}
		return null;
	}

	public Group getByUuid(String uuid) {
		synchronized (groups) {
			for (Group group : groups) {
				if (uuid.equals(group.getUuid())) {
					return group;
				}
			}
		}
		return null;
	}

	public Group getGroupByName(String name) {
		synchronized (groups) {
			for (Group group : groups) {
				if (name.equals(group.getName())) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * The result starts with groupId, followed by its descendants depth-first in list order. For
	 * example, with 2 under 1, 3 under 2 and 4 under 1, listed 2, 3, 4, asking for 1 gives [1, 2,
	 * 3, 4]. A null groupId gives an empty list.
	 */
	public List<Long> getGroupAndDescendants(Long groupId) {
		List<Long> dataDependencyGroups = new ArrayList<Long>();
		if (groupId == null) {
			return dataDependencyGroups;
		}

		dataDependencyGroups.add(groupId);
		addChildren(groupId, dataDependencyGroups);
		return dataDependencyGroups;
	}

	/**
	 * Searches through all groups to find direct children of parentId. Adds the
	 * the id of each child to childList. Recursively searches each child to
	 * find it's children.
	 *
	 * @param parentId
	 * @param childList
	 */
	private void addChildren(Long parentId, List<Long> childList) {
		synchronized (groups) {
			for (Group group : groups) {
				if (group.getParentGroupId() != null && group.getParentGroupId().equals(parentId)) {
					childList.add(group.getId());
					addChildren(group.getId(), childList);
				}
			}
		}
	}

	public List<Long> getGroupAndAncestors(Long groupId) {
		List<Long> ancestors = new ArrayList<Long>();
		if (groupId == null) {
			return ancestors;
		}

		// The ancestors follow the cached list order, not their order up the chain. Each cached
		// group walks groupId's parent chain, so cost grows with list size times depth.
		ancestors.add(groupId);
		synchronized (groups) {
			for (Group group : groups) {
				if (group.getId() != null && !group.getId().equals(groupId)) {
					if (isEntityGroupValidForGroup(group.getId(), groupId)) {
						ancestors.add(group.getId());
					}
				}
			}
		}
		return ancestors;
	}

	/**
	 * Returns true if idAncestor is the same as group or is a parent of group.
	 * <p>
	 * Returns false if group is null.
	 *
	 * @param idAncestor
	 * @param group
	 * @return
	 */
	public boolean isEntityGroupValidForGroup(Long idAncestor, Group group) {
		if (group == null) {
			return false;
		}
		return isEntityGroupValidForGroup(idAncestor, group.getId());
	}

	/**
	 * Returns true if idAncestor is the same as groupId or is a parent of
	 * groupId.
	 * <p>
	 * Returns false if idAncestor is null.
	 * <p>
	 * Returns true if groupId is null.
	 *
	 * @param idAncestor
	 * @param groupId
	 * @return
	 */
	public boolean isEntityGroupValidForGroup(Long idAncestor, Long groupId) {
		if (idAncestor == null) {
			return false;
		}
		// A null groupId counts as belonging to every non-null ancestor.
		if (groupId == null) {
			return true;
		}

		Long currentId = groupId;
		while (currentId != null) {
			if (currentId.equals(idAncestor)) {
				return true;
			}
			// The walk stops at the first parent that isn't cached, so ancestors above it are
			// never matched.
			Group currentGroup = getGroupById(currentId);
			if(currentGroup!=null){
				currentId = currentGroup.getParentGroupId();
			}else{
				currentId = null;
			}
		}
		return false;
	}

	public Long getDefaultJobTemplateId(Long contextId) {
		if (contextId == null) {
			return null;
		}
		Group currentGroup = getGroupById(contextId);
		if (currentGroup == null) {
			return null;
		}

		// This takes the first non-null template id walking up the cached parents. For example,
		// group 5 with none, under group 3 holding 7, gives 7. An uncached parent ends the search
		// with null.
		do {
			if (currentGroup.getDefaultJobTemplateId() != null) {
				return currentGroup.getDefaultJobTemplateId();
			}
			if (currentGroup.getParentGroupId() == null) {
				currentGroup = null;
			} else {
				currentGroup = getGroupById(currentGroup.getParentGroupId());
			}
		} while (currentGroup != null);

		return null;
	}

	public Long getDefaultWorkReportTemplateId(Long contextId) {
		if (contextId == null) {
			return null;
		}
		Group currentGroup = getGroupById(contextId);
		if (currentGroup == null) {
			return null;
		}

		do {
			if (currentGroup.getDefaultWorkReportTemplateId() != null) {
				return currentGroup.getDefaultWorkReportTemplateId();
			}
			if (currentGroup.getParentGroupId() == null) {
				currentGroup = null;
			} else {
				currentGroup = getGroupById(currentGroup.getParentGroupId());
			}
		} while (currentGroup != null);

		return null;
	}

	/**
	 * Look through group and all ancestor groups to find the first
	 * defaultOrderTemplateId
	 *
	 * @param contextId
	 * @return
	 */
	public Long getDefaultOrderTemplateId(Long contextId) {
		if (contextId == null) {
			return null;
		}
		Group currentGroup = getGroupById(contextId);
		if (currentGroup == null) {
			return null;
		}

		do {
			if (currentGroup.getDefaultOrderTemplateId() != null) {
				return currentGroup.getDefaultOrderTemplateId();
			}
			if (currentGroup.getParentGroupId() == null) {
				currentGroup = null;
			} else {
				currentGroup = getGroupById(currentGroup.getParentGroupId());
			}
		} while (currentGroup != null);

		return null;
	}

	@Override
	public boolean isEmpty() {
		return groups.isEmpty();
	}

	@Override
	public int size() {
		return groups.size();
	}

	@Override
	public void clear() {
		// The fetch time is reset together with the contents.
		groups.clear();
		lastFetchTime = 0;
	}

}
