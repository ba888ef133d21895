package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.talromex.core.client.entities.Contract;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;

/**
 * A client managed contract cache.
 *
 */
public class ContractCache extends GenericCache<Contract> {

  /**
   * Full saves leave out the id and the fields for creation, deletion, template and acceptance.
   */
  private static JSONSerializer jsonSerializer = new JSONSerializer()
    .exclude("*.class", "id","creatorId","creationTimeStamp",
             "deleted","template","customerAcceptedTimeStamp","customerAcceptedUserId",
             "supplierAcceptedTimeStamp","supplierAcceptedUserId");

  /**
   * Flexjson applies the first matching expression, so listing the includes before exclude("*")
   * sends only these supplier fields.
   */
  private static JSONSerializer supplierSerializer = new JSONSerializer()
    .include("supplierCustomerId","supplierCustomerUuid",
             "supplierCustomerProjectId","supplierCustomerProjectUuid",
             "supplierCustomerProjectMapping")
    .exclude("*");

  private static JSONSerializer customerSerializer = new JSONSerializer()
    .include("customerGroupId","customerGroupUuid","customerName")
    .exclude("*");

  private final List<Contract> contracts = Collections.synchronizedList(new ArrayList<Contract>());
  private RestClient restClient;
  
  public ContractCache(RestClient restClient) {
    this.restClient = restClient;
  }
  
 /**
   * Updates the local contract cache with a current -- not age dependent --
   * list of contracts that are associated with the current user.
   */
  @Override
  public List refresh() throws RestClientException {
    return fetch();
  }
  
  
  // Fetches all contracts and caches them locally as well
  public List<Contract> fetch() throws RestClientException {
    // The fetch time is stamped before the request, so it is updated even when the request throws.
    lastFetchTime = System.currentTimeMillis();
    List<Contract> newContracts = fetchContracts(restClient);
    if (newContracts != null) {
      contracts.clear();
      contracts.addAll(newContracts);
    }
    // Returns the server's list rather than the cache list. It is null when the server returns
    // null, and the cache then keeps its old contents.
    return newContracts; 
  }

  public static List<Contract> fetchContracts(RestClient client) 
    throws RestClientException {
    // No id or filter is sent. The server decides which contracts belong to the current user.
    return (List<Contract>) client.resource("/core/contract")
      .json()
      .get(ArrayList.class, Contract.class);
  }
  
  public Contract fetch(String uuid) throws RestClientException {
    // merge dereferences the result, so a null response throws NullPointerException here. The same
    // applies to claim, accept and the save methods.
    Contract contract = fetch(restClient, uuid);
    merge(contract);
    return contract;
  }

  // Fetches contract with the given uuid from Core
  public static Contract fetch(RestClient client, String uuid) 
    throws RestClientException {
    return (Contract) client.resource("/core/contract")
      .path(uuid)
      .get(Contract.class); 
    }
  
  public Contract claim(String uuid, String userId) throws RestClientException {
    // The PUT carries no body. The returned contract replaces the cached copy.
    Contract contract = (Contract) restClient.resource("/core/contract").path(uuid)
      .path("claim").path(userId).put(Contract.class);
    merge(contract);
    return contract;
  }
  
  public Contract accept(String uuid) throws RestClientException {
    Contract contract = (Contract) restClient.resource("/core/contract").path(uuid)
      .path("accept").put(Contract.class);
    merge(contract);
    return contract;
  }
  
  /**
   * Saves the given contract with Core and merges it with the local cache.
   * If the saving fails, an exception is thrown instead.
   */
  public Contract save(Contract contract) throws RestClientException {
    Contract saved = save(restClient, contract, jsonSerializer);
    merge(saved);
    return saved;
  }
  
  /**
   * Saves the given contract with Core and merges it with the local cache.
   * Only customer data is included in update operation.
   */
  public Contract saveCustomerData(Contract contract) throws RestClientException {
    Contract saved = save(restClient, contract, customerSerializer);
    merge(saved);
    return saved;
  }
  
  /**
   * Saves the given contract with Core and merges it with the local cache.
   * Only supplier data is included in update operation.
   */
  public Contract saveSupplierData(Contract contract) throws RestClientException {
    System.out.println(supplierSerializer.deepSerialize(contract));
    Contract saved = save(restClient, contract, supplierSerializer);
    merge(saved);
    return saved;
  }
  
  /**
   * Saves the given contract with Core and returns the persisted contract.
   */
  public static Contract save(RestClient client, Contract contract, JSONSerializer serializer) 
    throws RestClientException {
    RestResource resource = client.resource("/core/contract");
    resource.setJsonSerializer(serializer);
    // Both create and update are a PUT to the uuid path, so the contract must carry its uuid.
    return (Contract) resource.path(contract.getUuid()).json().put(Contract.class, contract);
  }
  
  /**
   * Removes the contract with the given uuid from the local cache and
   * deletes it from Core.
   */
  public void delete(String uuid) throws RestClientException {
    // The local copy is removed before the server call, so a failing delete still leaves it gone
    // from the cache.
    Contract contract = getByUuid(uuid);
    if (contract != null) {
      remove(contract);
    }
    restClient.resource("/core/contract").path(uuid).delete();
  }
  
  /**
   * Removes the given contract from the local cache.
   */
  public void remove(Contract contract) {
    contracts.remove(contract);
  }

  /**
   * If the given contract state is already present in the local cache it will
   * be updated. If not it will be added to the local user cache.
   */
  public void merge(Contract contract) {
    // Matching is by uuid. Cached entries with a null uuid never match, so a contract without a
    // uuid is always appended. A replaced contract moves to the end.
    synchronized(contracts) {
      Contract current = getByUuid(contract.getUuid());
      if (current != null) {
        contracts.remove(current);
        contracts.add(contract);
      } else {
        contracts.add(contract);
      }
    }
  }
  
  /**
   * @return the list of contracts for current user
   */
  public List<Contract> getContracts() {
    return contracts;
  }
  
  /**
   * @return the contract with the given uuid or null if not found 
   */
  public Contract getByUuid(String uuid) {
    // The list lock must be held while iterating a synchronized list.
    synchronized(contracts) {
      for (Contract contract : contracts)
        if (contract.getUuid() != null && contract.getUuid().equals(uuid))
          return contract;
    }
    return null;
  }

  @Override
  public boolean isEmpty() {
    return contracts.isEmpty();
  }

  @Override
  public int size() {
    return contracts.size();
  }

  @Override
  public void clear() {
    // Only the list is emptied. lastFetchTime keeps its value.
    contracts.clear();
  }

}
