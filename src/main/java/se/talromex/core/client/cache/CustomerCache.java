/*
 * Keeps a client-side set of customers in step with the /core/customer REST resource, while
 * subclasses supply the storage, the template list and inactive-customer tracking. Bulk reads go
 * through the static fetch helper. Pages and incremental updates are merged item by item, while a
 * full fetch replaces the contents. Each batch advances lastModified so the next refresh asks only
 * for newer changes. Pagination state and template state each carry a fetch timestamp that the age
 * getters turn into elapsed milliseconds. Saves and deletes update the cached copy and then call
 * or queue the matching REST request.
 */
package se.talromex.core.client.cache;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.talromex.core.client.entities.CustomField;
import se.talromex.core.client.entities.Customer;
import se.talromex.core.client.entities.CustomerProject;
import se.talromex.core.client.entities.Document;
import se.talromex.core.client.entities.Price;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

public abstract class CustomerCache extends GenericPersistentCache<Customer> implements PaginatedCache<Customer> {
    /**
     * Page size for the paginated API, used by fetchPage and getTotalPages; it is separate from
     * limit, which sizes the chunks of a bulk fetch.
     */
    private static final int pageSize = 100;
    /**
     * Chunk size for fetch(boolean). A chunk of exactly this size means more may follow, so the
     * loop asks for the next offset.
     */
    private static final long limit = 500;
    /**
     * Shared by every instance and by the static save. The excluded properties are left out of the
     * PUT body, so values such as id, creatorId and creationTimeStamp are not sent.
     */
    private static JSONSerializer jsonSerializer = new JSONSerializer()
            .exclude("*.class",
                    "id",
                    "creatorId",
                    "creationTimeStamp",
                    "deleted",
                    "template",
                    "emailInvoice");
    
    /**
     * 1-based number of the last page fetchPage got items for, or 0 when the last page came back
     * empty, so fetchNextPage then starts over at page 1.
     */
    private int currentPage;
    /**
     * When set, list and count requests add an empty-valued inactive query parameter.
     */
    protected boolean includeInactive;
    /**
     * Newest lastModified seen on any fetched customer; once it is non-null, refresh switches to
     * incremental mode.
     */
    protected Date lastModified;
    protected Long totalCount;
    /**
     * Epoch millis of the last count or template fetch; 0 means never, which the age getters
     * report as Long.MAX_VALUE.
     */
    protected long totalCountFetchTime;
    protected long templatesFetchTime;

    private RestClient restClient;
    
    public CustomerCache(RestClient restClient) {
        this.restClient = restClient;
    }
    
    @Override
    public abstract void clear();
    
    public abstract boolean containsInactiveCustomers();

    @Override
    public int getPageSize() {
        return pageSize;
    }
    
    public abstract void addTemplates(List<Customer> templates);
    public abstract void clearTemplates();
    public abstract List<Customer> getTemplates();
    
    /**
     * Reads the count endpoint's plain-text body, trims it and parses it with Long.parseLong, so a
     * non-numeric body throws NumberFormatException, and a null body sets totalCount to null. The
     * fetch time is stamped either way, so getTotalCountAge restarts even when no count came back.
     */
    @Override
    public Long fetchTotalCount() throws RestClientException {
        // Update total count
        RestResource resource = restClient.resource("/core/customer").path("count");
        if (includeInactive)
            resource.queryParam("inactive", "");
        String res = resource.get(String.class);
        if (res != null) {
            totalCount = Long.parseLong(res.trim());
        }
        else {
            totalCount = null;
        }

        totalCountFetchTime = System.currentTimeMillis();
        return totalCount;
    }
    
    public abstract Customer getTemplateForGroupId(Long groupId);
    
    @Override
    public List<Customer> fetchFirstPage() throws RestClientException {
        return fetchPage(1);
    }
    
    /**
     * After an empty page currentPage is 0, so this asks for page 1 again.
     */
    @Override
    public List<Customer> fetchNextPage() throws RestClientException {
        return fetchPage(currentPage + 1);
    }
    
    /**
     * Call for non-sequential access
     */
    public List<Customer> fetchPage(int pageNo) throws RestClientException {
        lastFetchTime = System.currentTimeMillis();
        // Page pageNo starts at offset (pageNo - 1) * pageSize; for example, page 3 asks for limit
        // 100 at offset 200, and the long cast keeps the product from overflowing int. Returned
        // customers are merged into the existing contents, and a null result leaves currentPage
        // and lastModified unchanged.
        List<Customer> res = fetch(restClient, includeInactive, (long)pageSize, (long)(pageNo - 1) * pageSize, null);
        if (res != null) {
            for (Customer c : res)
                merge(c);
            updateLastModified(res);
            if (res.isEmpty())
                currentPage = 0;
            else
                currentPage = pageNo;
        }
        lastFetchTime = System.currentTimeMillis();
        return res;
    }

    /**
     * Incremental when a lastModified is known, otherwise a full reload; see fetch(boolean).
     */
    @Override
    public List refresh() throws RestClientException {
        return fetch(true);
    }
    
    public List<Customer> fetch() throws RestClientException {
        return fetch(false);
    }
    
    /**
     * Reads customers in chunks of limit (500) until a chunk comes back shorter or null. For
     * example, 1200 customers take chunks of 500, 500 and 200, while exactly 1000 take a third
     * request that returns none. The list returned is the last chunk only; the full set ends up in
     * the cache.
     */
    public List<Customer> fetch(boolean updateOnly) throws RestClientException {
        lastFetchTime = System.currentTimeMillis();
        List<Customer> res;
        
        // Use updateOnly if we have a lastModified item and updateOnly is set
        updateOnly = (updateOnly && lastModified != null);
        
        if (updateOnly) {
            // Fetch in chunks
            long offset = 0;
            do {
                // Only customers modified after lastModified come back. Each is merged, so
                // untouched entries stay, and lastModified moves forward after every chunk.
                res = fetch(restClient, includeInactive, limit, offset, lastModified);
                if (res != null) {
                    for (Customer c : res)
                        merge(c);
                    updateLastModified(res);
                    offset += limit;
                }
            } while (res != null && res.size() == limit);
        }
        else {
            // Fetch in chunks
            long offset = 0;
            do {
                res = fetch(restClient, includeInactive, limit, offset, null);
                if (res != null) {
                    // Clearing waits until the first chunk has arrived, so a null first result or
                    // a thrown exception leaves the old contents in place.
                    if (offset == 0) {
                        // Full fetch: the first chunk replaces the cache contents
                        clear();
                    }
                    addAll(res);
                    updateLastModified(res);
                    offset += limit;
                }
            } while (res != null && res.size() == limit);
        }
        
        lastFetchTime = System.currentTimeMillis();
        return res;
    }
    
    /**
     * Keeps the latest timestamp across the batch and the current value. Customers with no
     * lastModified are skipped, so a batch without any dates leaves it unchanged.
     */
    private void updateLastModified(List<Customer> res) {
        for (Customer c : res) {
            if (c.getLastModified() != null && (lastModified == null || c.getLastModified().getTime() > lastModified.getTime()))
                lastModified = c.getLastModified();
        }
    }
    
    /**
     * Builds GET /core/customer with only the non-null parameters; lastModified goes out as epoch
     * millis in the modified parameter. Static, so no cache instance is needed.
     */
    public static List<Customer> fetch(RestClient restClient, boolean includeInactive, Long limit, Long offset, Date lastModified) throws RestClientException {
        RestResource resource = restClient.resource("/core/customer").json();
        
        if (includeInactive)
            resource.queryParam("inactive", "");
        if (limit != null)
            resource.queryParam("limit", limit);
        if (offset != null)
            resource.queryParam("offset", offset);
        if (lastModified != null)
            resource.queryParam("modified", lastModified.getTime());
        
        ArrayList<Customer> arr = resource.get(ArrayList.class, Customer.class);
        return arr;
    }

    /**
     * Same as the other fetch, plus a groups parameter when groupUuid is given.
     */
    public static List<Customer> fetch(RestClient restClient, String groupUuid, boolean includeInactive, Long limit, Long offset, Date lastModified) throws RestClientException {
        RestResource resource = restClient.resource("/core/customer").json();
        
        if (includeInactive)
            resource.queryParam("inactive", "");
        if (limit != null)
            resource.queryParam("limit", limit);
        if (offset != null)
            resource.queryParam("offset", offset);
        if (lastModified != null)
            resource.queryParam("modified", lastModified.getTime());
        if (groupUuid != null)
            resource.queryParam("groups", groupUuid);

        ArrayList<Customer> arr = resource.get(ArrayList.class, Customer.class);
        return arr;
    }
    
    /**
     * Fetches one customer by uuid and merges the server's copy into the cache.
     */
    public Customer fetch(String uuid) throws RestClientException {
        Customer res = fetch(restClient, uuid);
        merge(res);
        return res;
    }
    
    public static Customer fetch(RestClient restClient, String uuid) throws RestClientException {
        return restClient.resource("/core/customer").path(uuid).get(Customer.class);
    }
    
    public static Customer fetchByCustomerNo(RestClient restClient, String customerNo) throws RestClientException {
        return restClient.resource("/core/customer").path("no").path(customerNo).get(Customer.class);
    }
    
    public static Customer fetchByGroupCustomerNo(RestClient restClient, String groupId, String customerNo) throws RestClientException {
        return restClient.resource("/core/customer").path("group").path(groupId).path("no").path(customerNo).get(Customer.class);
    }
    
    /**
     * Like fetchTotalCount but for one group; the result is returned without being stored, and a
     * null body gives null.
     */
    public static Long fetchCountInGroup(RestClient restClient, String groupId, boolean includeInactive) throws RestClientException {
        Long count = null;
        RestResource resource = restClient.resource("/core/customer").path("group").path(groupId).path("count");
        if (includeInactive)
            resource.queryParam("inactive", "");
        String res = resource.get(String.class);
        if (res != null) {
            count = Long.parseLong(res.trim());
        }
        return count;
    }
    
    /**
     * All three searches always send the inactive parameter, so inactive matches are included
     * whatever includeInactive says; results are not merged into the cache.
     */
    public List<Customer> search(String query) throws RestClientException {
        return restClient.resource("/core/customer").path("search").queryParam("q", query).queryParam("inactive", "").get(ArrayList.class, Customer.class);
    }
    
    public List<Customer> searchByProject(String query) throws RestClientException {
        return restClient.resource("/core/customer").path("search/project").queryParam("q", query).queryParam("inactive", "").get(ArrayList.class, Customer.class);
    }

    public List<CustomerProject> searchProject(String query) throws RestClientException {
        return restClient.resource("/core/customer").path("project/search").queryParam("q", query).queryParam("inactive", "").get(ArrayList.class, CustomerProject.class);
    }
    
    /**
     * Replaces the template list only when the server returns one. Clearing and adding run inside
     * a lock on the list from getTemplates, so other code synchronizing on it never sees it half
     * filled.
     */
    public List<Customer> fetchTemplates() throws RestClientException {
        templatesFetchTime = System.currentTimeMillis();
        List<Customer> templates = restClient.resource("/core/customer").path("templates").get(ArrayList.class, Customer.class);
        if (templates != null) {
            synchronized (getTemplates()) {
                clearTemplates();
                addTemplates(templates);
            }
        }
        templatesFetchTime = System.currentTimeMillis();
        return templates;
    }
    
    /**
     * Sends the customer through the static save and merges the server's returned copy, not the
     * argument.
     */
    public Customer save(Customer customer) throws RestClientException {
        Customer res = save(restClient, customer);
        merge(res);
        return res;
    }
    
    /**
     * PUT to /core/customer/{uuid} through the shared jsonSerializer, so the excluded fields are
     * not sent.
     */
    public static Customer save(RestClient restClient, Customer customer) throws RestClientException {
        RestResource resource = restClient.resource("/core/customer");
        resource.setJsonSerializer(jsonSerializer);
        return resource.path(customer.getUuid()).json().put(Customer.class, customer);
    }
    
    /**
     * Merges the local object first so the cache shows the change at once, then queues the PUT;
     * nothing here waits for the server.
     */
    public void queueSave(Customer customer) throws RestClientException {
        merge(customer);
        RestResource resource = restClient.resource("/core/customer");
        resource.setJsonSerializer(jsonSerializer);
        resource.path(customer.getUuid()).queuePut(customer);
    }

    /**
     * Drops the cached entry before queuing the DELETE, so the cache stops showing it while the
     * request waits.
     */
    public void queueDelete(String uuid) throws RestClientException {
        Customer customer = getByUuid(uuid);
        if (customer != null)
            remove(customer);
        restClient.resource("/core/customer").path(uuid).queueDelete();
    }

    /**
     * Removes the entry from the cache before calling the server, so if delete throws, the entry
     * is already gone locally.
     */
    public void delete(String uuid) throws RestClientException {
        Customer customer = getByUuid(uuid);
        if (customer != null)
            remove(customer);
        restClient.resource("/core/customer").path(uuid).delete();
    }

    /**
     * Does not touch the cache.
     */
    public static RestResponse undelete(RestClient restClient, String uuid) throws RestClientException {
        return restClient.resource("/core/customer").path(uuid).path("undelete").put();
    }

    /**
     * GETs one project by numeric id and splices it into its customer through mergeProject.
     */
    public CustomerProject fetchProject(String uuid, long projectId) throws RestClientException {
        CustomerProject res = restClient.resource("/core/customer").path(uuid).path("project").path(Long.toString(projectId)).get(CustomerProject.class);
        mergeProject(uuid, res);
        return res;
    }
    
    public CustomerProject saveProject(String uuid, CustomerProject project) throws RestClientException {
        CustomerProject res = saveProject(restClient, uuid, project);
        mergeProject(uuid, res);
        return res;
    }

    /**
     * A project with no id is new and is POSTed to the project collection; one with an id is PUT
     * to its own path.
     */
    public static CustomerProject saveProject(RestClient restClient, String uuid, CustomerProject project) throws RestClientException {
        CustomerProject res;

        if (project.getId() == null) {
            res = restClient.resource("/core/customer").path(uuid).path("project").post(CustomerProject.class, project);
        }
        else {
            res = restClient.resource("/core/customer").path(uuid).path("project").path(Long.toString(project.getId())).put(CustomerProject.class, project);
        }

        return res;
    }

    /**
     * Updates the cached customer first, then queues a PUT addressed by the project's uuid rather
     * than its numeric id.
     */
    public void queueSaveProject(String uuid, CustomerProject project) throws RestClientException {
        mergeProject(uuid, project);
        restClient.resource("/core/customer").path(uuid).path("project").path(project.getUuid()).queuePut(project);
    }
    
    /**
     * Queues the delete before touching the cache; the local removal is skipped when the customer
     * is not cached.
     */
    public void queueDeleteProject(String custUuid, String projectUuid) throws RestClientException {
        restClient.resource("/core/customer").path(custUuid).path("project").path(projectUuid).queueDelete();

        Customer customer = getByUuid(custUuid);
        if (customer != null) {
            CustomerProject project = customer.getProjectByUuid(projectUuid);
            customer.getProjects().remove(project);
        }
    }
    
    /**
     * Replaces the project with the same uuid at its existing index, keeping list order; for
     * example, a match at index 2 is removed and the new one inserted at 2. With no match or no
     * project list, addProject appends it. The customer then goes through merge so the subclass
     * stores the change. An uncached customer is ignored.
     */
    public void mergeProject(String customerUuid, CustomerProject project) {
        Customer customer = getByUuid(customerUuid);
        if (customer != null) {
            CustomerProject p = customer.getProjectByUuid(project.getUuid());
            int idx = -1;
            if (customer.getProjects() != null)
                idx = customer.getProjects().indexOf(p);
            if (idx >= 0) {
                customer.getProjects().remove(p);
                customer.getProjects().add(idx, project);
            }
            else {
                customer.addProject(project);
            }
            merge(customer);
        }
    }
    
    /**
     * Copies a template by a JSON round trip. deepSerialize drops the id, uuid and name, the
     * nested ids and uuids, the customer numbers, the deleted and template flags and the projects.
     * The deserializer then builds a new Customer, and the use calls give the classes for the
     * values of the prices, documents and customFields maps.
     */
    public Customer createCustomerFromTemplate(Customer templateCustomer) {
        // Create effective customer object
        JSONSerializer ser = new JSONSerializer()
                .exclude("id", "uuid", "name", "*.id", "*.uuid", 
                        "customerNo", "customerNoText", "deleted", "template",
                        "projects");

        JSONDeserializer<Customer> deserializer = new JSONDeserializer<Customer>();
        return deserializer
                .use(null, Customer.class)
                .use("prices.values", Price.class)
                .use("documents.values", Document.class)
                .use("customFields.values", CustomField.class)
                .deserialize(ser.deepSerialize(templateCustomer));
    }
    
    /**
     * Returns a blank project for a null customer or one with no project named #template.
     * Otherwise it copies the first such project by the same JSON round trip as
     * createCustomerFromTemplate, dropping ids, uuids, name, project numbers and deleted.
     */
    public CustomerProject createProjectFromCustomerTemplate(Customer customer) {
        CustomerProject templateProject;
        
        if (customer == null) 
            return new CustomerProject();
        
        templateProject = null;
        if (customer.getProjects() != null) {
            for (CustomerProject p : customer.getProjects()) {
                if ("#template".equals(p.getName())) {
                    templateProject = p;
                    break;
                }
            }
        }
        
        CustomerProject p;
        if (templateProject != null) {
            // Create effective project object
            JSONSerializer ser = new JSONSerializer()
                    .exclude("id", "uuid", "name", "*.id", "*.uuid", 
                            "projectNo", "projectNoText", "deleted");

            JSONDeserializer<CustomerProject> deserializer = new JSONDeserializer<CustomerProject>();
            p = deserializer
                    .use(null, CustomerProject.class)
                    .use("prices.values", Price.class)
                    .use("documents.values", Document.class)
                    .use("customFields.values", CustomField.class)
                    .deserialize(ser.deepSerialize(templateProject));
        }
        else {
            p = new CustomerProject();
        }
        
        return p;
    }
    
    public long getTemplatesFetchTime() {
        return templatesFetchTime;
    }

    public void setTemplatesFetchTime(long templatesFetchTime) {
        this.templatesFetchTime = templatesFetchTime;
    }

    /**
     * 0 means never fetched and yields Long.MAX_VALUE, so a never-loaded template list looks older
     * than any finite limit.
     */
    public synchronized long getTemplatesAge() {
        return templatesFetchTime == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - templatesFetchTime;
    }

    public boolean isIncludeInactive() {
        return includeInactive;
    }

    public void setIncludeInactive(boolean includeInactive) {
        this.includeInactive = includeInactive;
    }

    @Override
    public Long getTotalCount() {
        return totalCount;
    }

    @Override
    public long getTotalCountAge() {
        return totalCountFetchTime == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - totalCountFetchTime;
    }

    public long getTotalCountFetchTime() {
        return totalCountFetchTime;
    }

    public void setTotalCountFetchTime(long totalCountFetchTime) {
        this.totalCountFetchTime = totalCountFetchTime;
    }

    /**
     * Rounds up; for example, 250 customers at 100 per page give 3 pages. An unknown count gives
     * null.
     */
    @Override
    public Integer getTotalPages() {
        return totalCount == null ? null : (int)Math.ceil((double)totalCount / (double)pageSize);
    }

    @Override
    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * The serializer used to serialize customer objects. This is quite important
     * in deciding what data that is sent to the server.
     * 
     * @return The current JSON serializer
     */
    public static JSONSerializer getJsonSerializer() {
        return jsonSerializer;
    }

    /**
     * The serializer used to serialize customer objects. This is quite important
     * in deciding what data that is sent to the server.
     */
    public static void setJsonSerializer(JSONSerializer jsonSerializer) {
        CustomerCache.jsonSerializer = jsonSerializer;
    }
}
