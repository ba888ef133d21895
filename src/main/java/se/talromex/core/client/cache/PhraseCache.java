/*
 * Keeps a local, lock-guarded list of phrases that mirrors the "/core/phrase" REST resource. fetch
 * replaces the whole list from the server and stamps lastFetchTime. Create and update send the
 * entity to the server, then merge the copy the server returns. Delete calls the server, then
 * drops the local entry by id. Readers receive the shared live list itself, not a copy.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.entities.Phrase;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

public class PhraseCache extends GenericCache<Phrase> {
	
	private final List<Phrase> phrases = Collections.synchronizedList(new ArrayList<Phrase>());
	private RestClient restClient;
	
	public PhraseCache(RestClient restClient) {
		this.restClient = restClient;
	}

	@Override
	public List refresh() throws RestClientException {
		return fetch();
	}
	
	public List<Phrase> fetch() throws RestClientException {
		this.lastFetchTime = System.currentTimeMillis();
		// The cached contents are replaced only when the server returns a non-null list. On null,
		// the previous phrases stay and are returned, although lastFetchTime has already been
		// advanced.
		List<Phrase> list = (List<Phrase>)restClient
			.resource("/core/phrase")
			.get(ArrayList.class, Phrase.class);		
		if (list != null) {
			phrases.clear();
			phrases.addAll(list);
		}
		return phrases;		
	}

	public Phrase createPhrase(Phrase phrase) throws RestClientException {
		Phrase newPhrase = (Phrase) restClient
				.resource("/core/phrase")
				.post(Phrase.class, phrase);
		if(newPhrase != null)
			merge(newPhrase);
		return newPhrase;
	}

	public Phrase updatePhrase(Phrase phrase) throws RestClientException {
		Phrase newPhrase = (Phrase) restClient
				.resource("/core/phrase")
				.path(phrase.getId().toString())
				.put(Phrase.class, phrase);
		if(newPhrase != null)
			merge(newPhrase);
		return newPhrase;
	}

	public RestResponse deletePhrase(Phrase phrase) throws RestClientException {
		 RestResponse response = restClient
				.resource("/core/phrase")
				.path(phrase.getId().toString())
				.delete();
			phrases.remove(getPhraseById(phrase.getId()));
		 return response;
	}

	/**
	 * If an equal entry is already present, nothing changes. Otherwise an entry with the same id
	 * is swapped for the given object, or the object is appended when its id is null or unmatched.
	 * Holding the list's lock makes the check and swap atomic.
	 */
	public void merge(Phrase phrase) {
		synchronized (phrases) {
			if (phrases.contains(phrase))
				return;
			if (phrase.getId() != null) {
				Phrase merged = getPhraseById(phrase.getId());
				if (merged != null) {
					phrases.remove(merged);
					phrases.add(phrase);
				} 
				else 
					phrases.add(phrase);
			} 
			else 
				phrases.add(phrase);
		}
	}

	
	public Phrase getPhraseById(long id) {
		synchronized (phrases) {
			for (Phrase phrase : phrases) {
				if (phrase.getId() != null && phrase.getId() == id)
					return phrase;
			}
		}
		return null;
	}
	
	/**
	 * The returned list is the synchronized cache list, so callers must hold its lock while
	 * iterating it.
	 */
	public List<Phrase> getPhrases() {
		return phrases;
	}

	public void setPhrases(List<Phrase> phrases) {
		this.phrases.clear();
		this.phrases.addAll(phrases);
	}

	public boolean isEmpty() {
		return phrases.isEmpty();
	}

	public int size() {
		return phrases.size();
	}
	
	public void clear() {
		phrases.clear();
		this.lastFetchTime = 0;
	}
}
