/*
 * Tracks the names of achievements the server still lists as to do, not Achievement entities.
 * fetchTodoAchievementNames loads the list and stamps the fetch time; achieve and dismiss drop a
 * name locally before queuing a PUT, and verify asks the server directly. A null list means
 * nothing has been fetched since construction or the last clear.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.List;

import se.talromex.core.client.UrlPaths;
import se.talromex.core.client.entities.Achievement;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;

public class AchievementCache extends GenericCache<Achievement> {

	private List<String> todoAchievementNames;
	private long lastFetchTodoTime;
	private RestClient restClient;

	public AchievementCache(RestClient restClient) {
		this.restClient = restClient;
	}

	/**
	 * Returns the fetched name strings, which is why the raw List type is used here.
	 */
	@Override
	public List refresh() throws RestClientException {
		return fetchTodoAchievementNames();
	}

	/**
	 * Test if achievement is complete
	 */
	public boolean verify(String achievementName) throws RestClientException {
		// Only status 200 counts as complete; any other status gives false.
		return restClient.resource(UrlPaths.achievementService)
				.path(achievementName)
				.path("verify")
				.get().getStatus() == 200;
	}

	/**
	 * Achieve achievement, removing from local cache.
	 */
	public void achieve(String achievementName) throws RestClientException {
		// The local removal happens first, while the server call is only queued, so the cache
		// changes even before the request is sent.
		if (todoAchievementNames != null)
			todoAchievementNames.remove(achievementName);
		restClient.resource(UrlPaths.achievementService)
				.path(achievementName)
				.path("achieve").queuePut();
	}

	/**
	 * Dismiss achievement, removing from local cache.
	 */
	public void dismiss(String achievementName) throws RestClientException {
		if (todoAchievementNames != null)
			todoAchievementNames.remove(achievementName);
		restClient.resource(UrlPaths.achievementService)
				.path(achievementName)
				.path("dismiss").queuePut();
	}

	/**
	 * Replaces the list wholesale with the server's answer and records when that happened.
	 */
	public List<String> fetchTodoAchievementNames() throws RestClientException {
		todoAchievementNames = restClient.resource(UrlPaths.achievementService)
				.path("todo").get(ArrayList.class, String.class);
		lastFetchTodoTime = System.currentTimeMillis();
		return todoAchievementNames;
	}

	public List<String> getTodoAchievementNames() {
		return todoAchievementNames;
	}

	/**
	 * After a clear, or before any fetch, lastFetchTime is 0, so this returns the full epoch time
	 * in milliseconds, a very large age.
	 */
	public long getTodoAchievementNamesAge() {
		return System.currentTimeMillis() - lastFetchTodoTime;
	}

	@Override
	public void clear() {
		clearTodoAchievementNames();
	}

	public void clearTodoAchievement(String name) {
		if (todoAchievementNames == null)
			return;
		todoAchievementNames.remove(name);
	}

	public void clearTodoAchievementNames() {
		todoAchievementNames = null; // indicates uninitialized
		lastFetchTodoTime = 0;
	}

	/**
	 * Fixed values: isEmpty is always false and size always 0, whatever the name list holds.
	 */
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isPersistent() {
		return false;
	}

	@Override
	public int size() {
		return 0;
	}
}
