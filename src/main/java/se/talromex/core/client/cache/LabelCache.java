/*
 * Holds labels from "/core/label" in a synchronized list. fetch replaces the list wholesale,
 * create and update merge the label the server returns, and delete removes the cached entry with
 * the same id once the DELETE request has returned.
 */
package se.talromex.core.client.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.entities.Label;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

public class LabelCache extends GenericCache<Label> {

	private final List<Label> labels = Collections.synchronizedList(new ArrayList<Label>());
	
	private RestClient restClient;

	public LabelCache(RestClient restClient) {
		this.restClient = restClient;
	}
	
	@Override
	public List refresh() throws RestClientException {
		return fetch();
	}

	/**
	 * A null response keeps the old contents. The method returns the cache's own list, not the
	 * fetched copy.
	 */
	public List<Label> fetch() throws RestClientException {
		lastFetchTime = System.currentTimeMillis();
		List<Label> fetchedLabels = restClient.resource("/core/label")
			.get(ArrayList.class, Label.class);
		if (fetchedLabels != null) {
			labels.clear();
			labels.addAll(fetchedLabels);
		}
		return labels;
	}

	public Label createLabel(Label labelToCreate) throws RestClientException {
		Label created = restClient.resource("/core/label")
		.post(Label.class, labelToCreate);
		if (created != null) {
			merge(created);
		}
		return created;
	}
	
	public Label updateLabel(Label label) throws RestClientException {
		Label updated = restClient.resource("/core/label")
		.path(label.getId().toString())
		.put(Label.class, label);
		if (updated != null) {
			merge(updated);
		}
		return updated;
	}
	
	public RestResponse deleteLabel(Label label) throws RestClientException {
		RestResponse result =  restClient.resource("/core/label")
		.path(label.getId().toString())
		.delete();
		// This runs only after the DELETE call returns, so the label stays cached if the request
		// throws.
		labels.remove(getLabelById(label.getId()));
		return result;
	}

	/**
	 * An equal label already present is left alone. A label whose id matches is removed and the
	 * new one is appended at the end, so order can change, and labels without an id are always
	 * appended.
	 */
	public void merge(Label label) {
		synchronized (labels) {
			if (labels.contains(label)) {
				return;
			}
			Label sameLabel;
			if (label.getId() != null) {
				sameLabel = getLabelById(label.getId());
				if (sameLabel != null) {
					labels.remove(sameLabel);
					labels.add(label);
				} else {
					// No label with same id
					labels.add(label);
				}
			} else {
				labels.add(label);
			}
		}
	}

	public Label getLabelById(long labelId) {
		synchronized (labels) {
			for (Label label : labels) {
				if (label.getId() != null && label.getId() == labelId) {
					return label;
				}
			}
			return null;
		}
	}
	
	public List<Label> getLabels() {
		return labels;
	}

	public void setLabels(List<Label> labels) {
		this.labels.clear();
		this.labels.addAll(labels);
	}

	public boolean isEmpty() {
		return labels.isEmpty();
	}

	public int size() {
		return labels.size();
	}

	/**
	 * Resetting lastFetchTime to zero marks the cache as never fetched.
	 */
	public void clear() {
		labels.clear();
		lastFetchTime = 0;
	}

}
