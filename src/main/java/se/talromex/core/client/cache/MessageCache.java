/*
 * Caches messages from "/core/message" in a synchronized list kept newest first, with maxId
 * tracking the highest id merge has seen. fetch replaces the whole list, sending prepends the
 * message the server returns, and merge either updates a message in place or inserts it at the
 * front. The static methods make the same requests without any cache.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.talromex.common.Priority;
import se.talromex.core.client.entities.Message;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

public class MessageCache extends GenericPersistentCache<Message> {

	private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
	
	/**
	 * Only merge raises this; load and addAll leave it unchanged.
	 */
	private long maxId = 0;
	 
	private RestClient restClient;
	
	public MessageCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	public List<Message> getOrFetch(long maxAge, boolean setRead, Integer max) throws RestClientException {
		// getAge exceeding maxAge triggers a new fetch; otherwise the cached list is returned as
		// it is.
		if (getAge() > maxAge) {
			return fetch(setRead, max);
		} else {
			return getMessages();
		}
	}
	
	@Override
	public List refresh() throws RestClientException {
		// Fetches at most 100 messages and does not mark them read.
		return fetch(false, 100);
	}

	public List<Message> fetch(boolean setRead, Integer max) throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
		List<Message> fetchedMessages = fetchMessages(restClient, setRead, max);
		if (fetchedMessages != null) {
			load(fetchedMessages);
		}
		return messages;
	}
	
	/**
	 * With setRead, the request is a POST with an empty body plus "setread" instead of a GET. max
	 * is sent as a string only when given.
	 */
	public static List<Message> fetchMessages(RestClient restClient, boolean setRead, Integer max) throws RestClientException {
		RestResource resource = restClient.resource("/core/message")
		.path("all")
		.json();
		if (setRead) {
			resource.queryParam("setread", "");
		}
		if (max != null) {
			resource.queryParam("max", max.toString());
		}
		List<Message> fetchedMessages;
		if (setRead) {
			fetchedMessages = (List<Message>) resource
					.post(ArrayList.class, Message.class, "");
		} else {
			fetchedMessages = (List<Message>) resource
			.get(ArrayList.class, Message.class);
		}
		return fetchedMessages;		
	}

	
	public Message sendMessage(Message message) throws RestClientException {
		Message updated = sendMessage(restClient, message);
		messages.add(0, updated);
		return updated;
	}
	
	public static Message sendMessage(RestClient restClient, Message message) throws RestClientException {
		// The recipient is "@ALL", "@" plus the group id, or a comma-joined list of user ids. For
		// example, ids 4 and 9 build ",4,9", and dropping the first character gives "4,9".
		String to;
		if (message.isToAll()) {
			to = "@ALL";
		} else if (message.getToGroupId() != null) {
			to = "@" + message.getToGroupId();
		} else {
			to = "";
			for (Long userId : message.getToUserIds()) {
				to += "," + userId;
			}
			to = to.substring(1); // drop leading comma
		}
		return sendMessage(restClient, to, message.getContent(), 
				message.getPriority(), message.getInReplyToId());
	}
	
	public Message sendMessage(String to, String content, Priority priority, Long replyToId) throws RestClientException {
		Message updated = sendMessage(restClient, to, content, priority, replyToId);
		messages.add(0, updated);
		return updated;
	}
	
	/**
	 * priority must be non-null because it is converted with toString. replyTo is included only
	 * when present, and the POST is queued if sending fails.
	 */
	public static Message sendMessage(RestClient restClient, String to, String content, Priority priority, Long replyToId) throws RestClientException {
		Map<String, String> params = new HashMap();
		params.put("to", to);
		params.put("content", content);
		params.put("priority", priority.toString());
		if (replyToId != null) {
			params.put("replyTo", replyToId.toString());
		}
		return restClient.resource("/core/message")
				.queueIfFailed()
				.post(Message.class, params);
	}

	/**
	 * Uses the same recipient encoding as sendMessage, but passes replyTo as a Long rather than a
	 * string. The POST is only queued and no reply is read.
	 */
	public static void queueSendMessage(RestClient restClient, Message message) throws RestClientException {
		String to;
		if (message.isToAll()) {
			to = "@ALL";
		} else if (message.getToGroupId() != null) {
			to = "@" + message.getToGroupId();
		} else {
			to = "";
			for (Long userId : message.getToUserIds()) {
				to += "," + userId;
			}
			to = to.substring(1); // drop leading comma
		}
		Map<String, Object> params = new HashMap();
		params.put("to", to);
		params.put("content", message.getContent());
		params.put("priority", message.getPriority().toString());
		if (message.getInReplyToId() != null) {
			params.put("replyTo", message.getInReplyToId());
		}
		restClient.resource("/core/message").queuePost(params);
	}
	
	/**
	 * Replaces the whole list without adjusting maxId.
	 */
	public void load(List<Message> messages) {
		this.messages.clear();
		this.messages.addAll(messages);
	}

	public Message getMessageById(long messageId) {
		synchronized (messages) {
			for (Message message : messages) {
				if (message.getId() != null && message.getId() == messageId) {
					return message;
				}
			}
			return null;
		}
	}
	
	/**
	 * Returns -1 when no message has the id.
	 */
	public int getIndexById(long messageId) {
		synchronized (messages) {
			for (int i = 0; i < messages.size(); i++) {
				if (messages.get(i).getId() != null && messages.get(i).getId() == messageId) {
					return i;
				}
			}
			return -1;
		}
	}
	
	public List<Message> getMessages() {
		return messages;
	}

	public void setMessages(List<Message> messages) {
		this.messages.clear();
		this.messages.addAll(messages);
	}

	public boolean isEmpty() {
		return messages.isEmpty();
	}

	public int size() {
		return messages.size();
	}

	public Message getById(long messageId) {
		synchronized (messages) {
			for (Message message : messages) {
				if (message.getId() != null && message.getId() == messageId) {
					return message;
				}
			}
			return null;
		}
	}

	public List<Message> getAll() {
		return messages;
	}

	public void clear() {
		messages.clear();
	}

	public void addAll(List<Message> messages2) {
		messages.addAll(messages2);
	}

	public void merge(List<Message> messages) {
		for (Message message : messages) {
			merge(message);
		}
	}
	
	/**
	 * Example with maxId 50: a message with id 42 replaces the one at its index, or goes first if
	 * none is found. A message with id 60 also goes first or replaces its match, and maxId becomes
	 * 60. A message with a null id is prepended and leaves maxId unchanged.
	 */
	public Message merge(Message message) {
		synchronized (messages) {
			if (message.getId() != null && message.getId() <= maxId) {
				// Messages are ordered descending, so the message should already be in the list
				int index = getIndexById(message.getId());
				if (index >= 0) {
					messages.remove(index);
					messages.add(index, message);
				} else {
					// Could not find matching message, just add it first in list
					messages.add(0, message);
				}
			} else {
				// Message is newer than current known max id, then it should be placed first
				int index = message.getId() != null ? getIndexById(message.getId()) : -1;
				if (index >= 0) {
					messages.set(index, message);
				} else {
					messages.add(0, message);
				}
				if (message.getId() != null) {
					maxId = message.getId();
				}
			}
		}
		return message;
	}

	public void remove(Message message) {
		messages.remove(message);
	}

	public Message getByUuid(String uuid) {
		// Messages are looked up only by numeric id here, so lookup by uuid finds nothing.
		return null;
	}

}
