/*
 * Callback that receives a batch of events as one list.
 */
package se.talromex.core.client;

import java.util.List;

import se.talromex.core.client.entities.Event;

public interface EventListener {

	public void onEventsReceived(List<Event> events);
	
}
