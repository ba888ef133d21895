/*
 * Wraps the "/core/form" REST resource with helpers that fetch, list, save, queue, delete and
 * share forms. It also keeps a local synchronized list of templates with its own fetch timestamp.
 * Instance methods pass the client given at construction to static overloads that take a client
 * directly. fetchTemplates replaces the template list and stamps templatesFetchTime, which
 * getTemplatesAge turns into an age in milliseconds. clearTemplates resets that stamp to 0, so the
 * age reads as Long.MAX_VALUE until the next fetch.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import se.talromex.common.Formatting;
import se.talromex.core.client.entities.CustomForm;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

/**
 * A cache of form templates, with helpers for fetching, saving and
 * sharing forms in Core.
 * 
 */
public class CustomFormCache extends GenericCache<CustomForm> {
 
  /**
   * Used for every save and queueSave body: it drops class info and fields such as id, creatorId,
   * creationTimeStamp and jobId, while include("*") makes flexjson also serialize nested
   * collections, which it otherwise leaves out.
   */
  private static JSONSerializer jsonSerializer = new JSONSerializer()
    .exclude("*.class", "id","creatorId","creationTimeStamp",
             "deleted","jobId").include("*");
  
  /**
   * Zero means the templates were never fetched or were cleared; getTemplatesAge reads that as
   * infinitely old.
   */
  private long templatesFetchTime;
  
  private final List<CustomForm> templates = Collections.synchronizedList(
    new ArrayList<CustomForm>());
  
  private RestClient restClient;
  
  /**
   * Filter for fetchList, where each null field is left out of the request. states starts out
   * holding every CustomForm.State name, so all states are asked for unless the caller edits the
   * list.
   */
  public static class ListQuery {
    public Date from;
    public Date to;
    public Integer limit;
    public Integer offset;
    public Date lastModified;
    public ArrayList<String> states = new ArrayList<String>();
    public ListQuery() {
      for (CustomForm.State state : CustomForm.State.values()) {
        states.add(state.toString());
      }
    }
  }
  
  public CustomFormCache(RestClient restClient) {
    this.restClient = restClient;
  }
  
  public static CustomForm createFromTemplate(CustomForm template) {
    return new CustomForm(template);
  }
  
  // Fetches a form by uuid
  public CustomForm fetch(String uuid) throws RestClientException {
    return fetch(restClient, uuid);
  }
  
  // Fetches a form by uuid for the given job
  public CustomForm fetchForJob(String uuid, String jobId) throws RestClientException {
    return fetchForJob(restClient, uuid, jobId);
  }

  /**
   * The job id goes in a "job" query parameter on the uuid path rather than in the path itself.
   */
  public static CustomForm fetchForJob(RestClient restClient, String uuid, String jobId) 
    throws RestClientException {
    return (CustomForm) restClient.resource("/core/form")
      .path(uuid).queryParam("job", jobId).get(CustomForm.class);  
  }

  public static CustomForm fetch(RestClient restClient, String uuid) 
    throws RestClientException {
    return (CustomForm) restClient.resource("/core/form")
      .path(uuid).get(CustomForm.class);  
  }
  
  // Fetches a list of forms from Core
  public static List<CustomForm> fetchList(RestClient restClient, 
    String path, ListQuery query) throws RestClientException {
    
    // The path is built as list, then the optional sub path, so a path of "x" yields list/x. The
    // query must not be null, since its fields are read without a check.
    RestResource r = restClient.resource("/core/form");
    r.path("list");
    if (path != null) {
      r.path(path);
    }
    
    if (query.from != null) {
      // Dates are sent as epoch milliseconds via getTime().
      r.queryParam("from", query.from.getTime());
    }
    
    if (query.to != null) {
      r.queryParam("to", query.to.getTime());
    }
    
    if (query.limit != null) {
      r.queryParam("limit", query.limit);
    }

    if (query.offset != null) {
      r.queryParam("offset", query.offset);
    }

    if (query.lastModified != null) {
      r.queryParam("modified", query.lastModified.getTime());
    }
    
    // states is always sent, joined with commas, so two states "a" and "b" become "a,b".
    r.queryParam("states", Formatting.join(query.states, ","));

    return (List<CustomForm>)r.get(ArrayList.class, CustomForm.class);
  }
  
  public CustomForm save(CustomForm form) throws RestClientException {
    return save(restClient, form);
  }
  
  public static CustomForm save(RestClient restClient, CustomForm form) 
    throws RestClientException {
    RestResource r = restClient.resource("/core/form");
    // The serializer must be set on the resource before the PUT so the body follows the exclusions
    // above. The form's uuid must be set, as it becomes the path.
    r.setJsonSerializer(jsonSerializer);
    return (CustomForm) r.path(form.getUuid()).json().put(CustomForm.class, form);
  }
  
  public void queueSave(CustomForm form) throws RestClientException {
    RestResource r = restClient.resource("/core/form");
    r.setJsonSerializer(jsonSerializer);
    r.path(form.getUuid()).queuePut(form);
  } 
  
  public RestResponse delete(String uuid) throws RestClientException {
    return restClient.resource("/core/form").path(uuid).delete();
  }
  
  public void queueDelete(String uuid) throws RestClientException {
    restClient.resource("/core/form").path(uuid).queueDelete();
  }
  
  public String fetchShareLink(CustomForm form, String to, 
    boolean internal) throws RestClientException {
    // "internal" is always sent as "true" or "false", but "to" only when given. The result is the
    // response path, not a body.
    RestResource r = restClient.resource("/core/form");
    HashMap<String, String> urlParams = new HashMap<String, String>();
    if (to != null) {
      urlParams.put("to", to);
    }
    
    urlParams.put("internal", Boolean.toString(internal));
    
    RestResponse response = r.path(form.getUuid()+"/share/link").post(urlParams);
    
    return response.getPath();
  }
  
  public String shareByEmail(CustomForm form, 
    String to, 
    String message, boolean internal, 
    boolean pdf) throws RestClientException {
    RestResource r = restClient.resource("/core/form");
    HashMap<String, String> urlParams = new HashMap<String, String>();
    if (to != null) {
      urlParams.put("to", to);
    }
    if (message != null) {
      urlParams.put("message", message);
    }
    
    // Unlike fetchShareLink, internal and pdf are only sent when true and are simply absent
    // otherwise.
    if (internal) {
      urlParams.put("internal", "true");
    }
    
    if (pdf) {
      urlParams.put("pdf", "true");
    }
    
    RestResponse response = r.path(form.getUuid()+"/share/email").post(urlParams);
    
    return response.getPath();
  }
  
  public List<CustomForm> fetchTemplates() throws RestClientException {
    templatesFetchTime = System.currentTimeMillis();
    List<CustomForm> forms = (List<CustomForm>)
      restClient.resource("/core/form")
      .path("templates").get(ArrayList.class, CustomForm.class);
    // A null response keeps the old templates.
    if (forms != null) {
      // Holding the list lock over both clear and add means readers that lock it, like
      // getTemplateById, never see the list half replaced.
      synchronized (templates) {
        clearTemplates();
        addTemplates(forms);
      }
    }
    // clearTemplates zeroed the stamp above, so it must be set again here, or the new templates
    // would look infinitely old.
    templatesFetchTime = System.currentTimeMillis();
    
    return forms;
  }
  
  public void clearTemplates() {
    templates.clear();
    templatesFetchTime = 0;
  }
  
  public void addTemplates(List<CustomForm> forms) {
    templates.addAll(forms);
  }
  
  public CustomForm getTemplateById(Long id) {
    synchronized (templates) {
      for (CustomForm form : templates) {
        // Templates with a null id are skipped, and equals compares the boxed Long by value, so a
        // null argument matches nothing.
        if (form.getId() != null && form.getId().equals(id)) {
          return form;
        }
      }
    }
    
    return null;
  }
  
  /**
   * @return the templates
   */
  public List<CustomForm> getTemplates() {
    return templates;
  }
  
  /**
   * @return the time when templates were fetched
   */
  public long getTemplatesFetchTime() {
    return templatesFetchTime;
  }
  
  /**
   * @param templatesFetchTime the templatesFetchTime to set
   */
  public void setTemplatesFetchTime(long templatesFetchTime) {
    this.templatesFetchTime = templatesFetchTime;
  }

  /**
   * @return the templatesAge
   */
  public synchronized long getTemplatesAge() {
    // Example: fetched at 1000 ms and read at 4000 ms gives an age of 3000. A zero stamp gives
    // Long.MAX_VALUE, so any age limit treats the templates as stale.
    return templatesFetchTime == 0 ? Long.MAX_VALUE :
      System.currentTimeMillis() - templatesFetchTime;
  }

  @Override
  public void clear() {
    // No implementation
  }

  @Override
  public boolean isEmpty() {
    // No implementation
    return true;
  }

  @Override
  public List refresh() throws RestClientException {
    // No implementation
    return null;
  }

  @Override
  public int size() {
    // No implementation
    return 0;
  }

}
