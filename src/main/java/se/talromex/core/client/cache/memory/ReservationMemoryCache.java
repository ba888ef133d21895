/*
 * Keeps reservations and reservation templates in two synchronized lists. Lookups by id, uuid and
 * template id scan a list under its own lock. merge updates reservations by uuid: it removes a
 * match when the incoming reservation is deleted and otherwise keeps the match's position. The
 * template methods fill, empty and search the template list.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import se.talromex.core.client.CoreClient;
import se.talromex.core.client.cache.ReservationCache;
import se.talromex.core.client.entities.Reservation;
import se.talromex.restclient.RestClientException;

public class ReservationMemoryCache extends ReservationCache {

	private final List<Reservation> reservations;
	
	private final List<Reservation> templates;

	public ReservationMemoryCache(CoreClient client) {
		super(client);
		this.reservations = Collections.synchronizedList(new ArrayList<Reservation>());
		this.templates = Collections.synchronizedList(new ArrayList<Reservation>());
	}

	@Override
	public void clear() {
		
	}

	@Override
	public void addAll(List<Reservation> elements) {
		
	}

	@Override
	public void remove(Reservation element) {
		
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public int size() {
		return 0;
	}

	@Override
	public List refresh() throws RestClientException {
		return null;
	}

	@Override
	public void clearTemplates() {
		templates.clear();
	}
	
	@Override
	public void addTemplates(List<Reservation> templates) {
		this.templates.addAll(templates);
	}
	
	@Override
	public List<Reservation> getTemplates() {
	  return templates;
	}
	
	@Override
	public Reservation getTemplateById(Long id) {
		if (id == null) return null;
		synchronized(templates) {
			for (Reservation template : templates) {
				// id is null-checked first, so equals is called on a non-null Long; the first
				// template with that id is returned.
				if (id.equals(template.getId()))
					return template;
			}
			return null;
		}
	}

	@Override
	public Reservation getById(long id) {
		if (reservations == null) return null;
		
		synchronized(reservations) {
			for (Reservation reservation : reservations) {
				if (reservation.getId().equals(id))
					return reservation;
			}
			return null;
		}
	}
	
	@Override
	public Reservation getByUuid(String uuid) {
		if (reservations == null) return null;
		
		synchronized(reservations) {
			for (Reservation reservation : reservations) {
				// The argument is the receiver of equals, so a cached reservation without a uuid
				// never matches.
				if (uuid.equals(reservation.getUuid()))
					return reservation;
			}
			return null;
		}
	}

	@Override
	public Reservation merge(Reservation newReservation) {
		if (newReservation == null) return null;
		
		synchronized(reservations) {
			for (ListIterator<Reservation> iterator = reservations.listIterator(); iterator.hasNext();) {
				Reservation element = iterator.next();
				if (element.getUuid().equals(newReservation.getUuid())) {
					// Remove from cache if deleted.
					if (newReservation.isDeleted()) {
						iterator.remove();
						return newReservation;
					}
							
					// The cached reservation is handed to retainDetailsOnUpdate before
					// iterator.set replaces it at the same index.
					retainDetailsOnUpdate(element, newReservation);
					iterator.set(newReservation);

					return newReservation;
				}
			}
			// Add item if not deleted and not already in cache.
			if (!newReservation.isDeleted())
				reservations.add(newReservation);
		}
		return newReservation;
	}

}
