/*
 * Keeps customers and customer templates in two synchronized lists; lookups scan them under the
 * list's lock. merge swaps a customer matched by uuid into the same slot. Deleted customers are
 * never stored: merging one removes any cached copy and adds nothing. clear resets the customer
 * list with lastModified and lastFetchTime, while clearTemplates empties the templates and resets
 * their fetch time.
 */
package se.talromex.core.client.cache.memory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.cache.CustomerCache;
import se.talromex.core.client.entities.Customer;
import se.talromex.restclient.RestClient;

public class CustomerMemoryCache extends CustomerCache {
	
	private final List<Customer> customers;
	
	private final List<Customer> templates;
	
	public CustomerMemoryCache(RestClient client) {
		super(client);
		this.customers = Collections.synchronizedList(new ArrayList<Customer>());
		this.templates = Collections.synchronizedList(new ArrayList<Customer>());
	}

	@Override
	public Customer getById(long id) {
		synchronized(customers) {
			for (Customer customer : customers) {
				if (customer.getId().longValue() == id)
					return customer;
			}
		}
		return null;
	}

	@Override
	public Customer getByUuid(String uuid) {
		// A null uuid never matches, so merge treats a customer without a uuid as new.
		if (uuid == null) return null;
		synchronized(customers) {
			for (Customer customer : customers) {
				if (uuid.equals(customer.getUuid()))
					return customer;
			}
		}
		return null;
	}

	@Override
	public void addAll(List<Customer> customers) {
		this.customers.addAll(customers);
	}

	@Override
	public Customer merge(Customer newCustomer) {
		synchronized(customers) {
			Customer customer = getByUuid(newCustomer.getUuid());
			// Customer is in cache already.
			if (customer != null) {
				// The index is taken before removal so that the replacement goes back into the
				// same slot. For [A, B, C] and an updated B', the result is [A, B', C]; a deleted
				// B leaves [A, C].
				int index = customers.indexOf(customer);
				customers.remove(customer);
				// Only replace non deleted customers.
				if (!newCustomer.isDeleted())
					customers.add(index, newCustomer);
			}
			// Add new customers only if they are not deleted.
			else if (!newCustomer.isDeleted())
				customers.add(newCustomer);
		}
		
		return newCustomer;
	}

	@Override
	public void remove(Customer customer) {
		customers.remove(customer);
	}

	public List<Customer> getCustomers() {
		return customers;
	}

	public void setCustomers(List<Customer> customers) {
		this.customers.clear();
		this.customers.addAll(customers);
	}

	@Override
	public boolean containsInactiveCustomers() {
		synchronized(customers) {
			for (Customer customer : customers) {
				// True as soon as one cached customer is not active; an empty cache gives false.
				if (!customer.isActive())
					return true;
			}
		}
		return false;
	}
	
	@Override
	public void clearTemplates() {
		templates.clear();
		templatesFetchTime = 0L;
	}

	@Override
	public void addTemplates(List<Customer> templates) {
		this.templates.addAll(templates);
	}
	
	@Override
	public List<Customer> getTemplates() {
	  return templates;
	}
	
	@Override
	public Customer getTemplateForGroupId(Long groupId) {
	  if (groupId == null || templates == null)
	    return null;
	  synchronized(templates) {
	    for (Customer customer : templates) {
	      // The first template whose group id equals the argument wins; later templates with the
	      // same group id are never returned.
	      if (groupId.equals(customer.getGroupId()))
	        return customer;
	    }
	    return null;
	  }
	}

	@Override
	public boolean isEmpty() {
		return customers.isEmpty();
	}

	@Override
	public int size() {
		return customers.size();
	}

	@Override
	public void clear() {
		// Reset last modified.
		lastModified = null;
		customers.clear();
		
		// Reset fetch time.
		lastFetchTime = 0L;
	}

}
