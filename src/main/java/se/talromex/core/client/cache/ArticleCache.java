package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import se.talromex.core.client.entities.Article;
import se.talromex.core.client.entities.PriceList;
import se.talromex.core.client.entities.WorkReportItem;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResource;
import se.talromex.restclient.RestResponse;

/**
 * Cache for articles.
 */
public class ArticleCache extends GenericCache<Article> {
   /**
    * Shared by every instance, and applied only by the static save; the instance save does not set
    * it. The excluded fields, such as id and creationTimeStamp, are left out of the request body.
    */
   private static JSONSerializer jsonSerializer = new JSONSerializer()
      .exclude("*.class", "id", "creatorId", "creationTimeStamp", "deleted",
               "template");

   /**
    * Table containing article data.
    */
   private final List<Article> articles = 
      Collections.synchronizedList(new ArrayList<Article>());
   /**
    * Table containing price list data.
    */
   private final List<PriceList> priceLists = 
      Collections.synchronizedList(new ArrayList<PriceList>());
   /**
    * Rest client to use when communicating with the server.
    */
   private RestClient restClient;

   /**
    * Creates a new instance that connects to the server using the supplied 
    * Rest client instance.
    * 
    * @param restClient
    *    rest client to use when refreshing the cache
    */
   public ArticleCache(RestClient restClient) {
      // The client is not checked here, so a null client only fails on the first server call.
      this.restClient = restClient;
   }

   /**
    * Refreshes (reloads) all data from the server replacing any local data.
    * 
    * @return the reloaded articles
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   @Override
   public List refresh() throws RestClientException {
      // A refresh always reloads the full selectable list; unlike AssetCache there is no
      // incremental variant.
      return fetch();
   }

   /**
    * Fetches the list of selectable articles from the server replacing all 
    * local article data if the list could be fetched.
    * 
    * <p>Updates the last refresh timestamp.</p>
    * 
    * @return the cached articles
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<Article> fetch() throws RestClientException {
      // The timestamp is taken before the request, so it advances even when the server returns no
      // list or the call throws.
      lastFetchTime = System.currentTimeMillis();
      List<Article> l = (List<Article>) restClient.resource("/core/article")
         .path("selectable").get(ArrayList.class, Article.class);
      // A null response keeps the current articles, while an empty list clears them.
      if (l != null) {
         articles.clear();
         articles.addAll(l);
      }
      // This is the live synchronized list, not a copy. Callers that iterate it must hold its
      // lock, and any change they make alters the cache.
      return articles;
   }

   /**
    * Fetches an article from the server and merges it into the cache.
    * 
    * @param uuid
    *    uuid of article
    * @return the fetched article
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public Article fetch(String uuid) throws RestClientException {
      // The static overload does the request; merging puts the fetched instance in place of any
      // cached article with the same uuid.
      Article article = ArticleCache.fetch(restClient, uuid);
      if (article != null) {
         this.merge(article);
      }
      return article;
   }

   /**
    * Fetches an article from the server.
    * 
    * @param restClient
    *     rest client to use when fetching the article
    * @param uuid
    *    uuid of article
    * @return the fetched article
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static Article fetch(RestClient restClient, String uuid) 
      throws RestClientException {
      Article article = (Article)restClient.resource("/core/article").path(uuid)
         .get(Article.class);
      return article;
   }

   /**
    * Fetches a list of articles from the server.
    * 
    * @param restClient
    *    rest client to use when fetching articles
    * @param all
    *    if <code>true</code>, inactive articles are included
    * @param limit
    *    response limit, <code>null</code> for no limit
    * @param offset
    *    response offset, <code>null</code> for no offset
    * @param modified
    *    timestamp to use for fetching only entities that have been modified 
    *    after that timestamp, <code>null</code> for no timestamp
    * @return the fetched articles
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static List<Article> fetch(RestClient restClient, boolean all, 
                                     Long limit, Long offset, Date modified) 
      throws RestClientException {
      RestResource resource = restClient.resource("/core/article").json();
      if (all) {
         // Only the presence of the parameter matters; its value is always empty.
         resource.queryParam("inactive", "");
      }
      if (limit != null) {
         resource.queryParam("limit", limit);
      }
      if (offset != null) {
         resource.queryParam("offset", offset);
      }
      if (modified != null) {
         // Sent as milliseconds since the epoch.
         resource.queryParam("modified", modified.getTime());
      }
      List<Article> list = (List<Article>)resource.get(ArrayList.class, 
                                                       Article.class);
      return list;
   }

   /**
    * Fetches a list of articles from the server filtered by the supplied article 
    * groups.
    * 
    * @param restClient
    *    rest client to use when fetching articles
    * @param groups
    *    article groups to limit the result, <code>null</code> for no limit
    * @param all
    *    if <code>true</code>, inactive articles are included
    * @param limit
    *    response limit, <code>null</code> for no limit
    * @param offset
    *    response offset, <code>null</code> for no offset
    * @param modified
    *    timestamp to use for fetching only entities that have been modified 
    *    after that timestamp, <code>null</code> for no timestamp
    * @return the fetched articles
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static List<Article> fetch(RestClient restClient, String groups, 
                                     boolean all, Long limit, Long offset, 
                                     Date modified) 
      throws RestClientException {
      // Same query as the overload above, plus the group filter, which is passed through as a
      // single string.
      RestResource resource = restClient.resource("/core/article").json();
      if (all) {
         resource.queryParam("inactive", "");
      }
      if (limit != null) {
         resource.queryParam("limit", limit);
      }
      if (offset != null) {
         resource.queryParam("offset", offset);
      }
      if (modified != null) {
         resource.queryParam("modified", modified.getTime());
      }
      if (groups != null) {
         resource.queryParam("groups", groups);
      }
      List<Article> list = (List<Article>)resource.get(ArrayList.class, 
                                                       Article.class);
      return list;
   }

   /**
    * Searches for all articles in the server matching the supplied search 
    * criteria. The cache is not changed.
    * 
    * @param q
    *    search criteria
    * @return the list of matching articles
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<Article> searchArticle(String q) throws RestClientException {
      // The result is returned as it is and never merged into the cache.
      List<Article> l = (List<Article>)restClient.resource("/core/article")
         .path("search").queryParam("q", q)
         .get(ArrayList.class, Article.class);
      return l;
   }

   /**
    * Fetches all articles in the server with the specified article number.
    * 
    * @param articleNo
    *    article number
    * @return the list of articles with the specified article number
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<Article> fetchByArticleNo(String articleNo) 
      throws RestClientException {
      // The server answers with a list, so one article number may match several articles.
      List<Article> l = (List<Article>)restClient.resource("/core/article")
         .path("no").path(articleNo).get(ArrayList.class, Article.class);
      return l;
   }

   /**
    * Fetches the article in the specified group with the specified 
    * article number.
    *
    * @param restClient
    *    rest client to use when fetching the article
    * @param groupUuid
    *    group uuid
    * @param articleNo
    *    group article number
    * @return the fetched article
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static Article fetchByGroupArticleNo(RestClient restClient, 
                                               String groupUuid, 
                                               String articleNo) 
      throws RestClientException {
      // Unlike fetchByArticleNo, a number scoped to a group yields a single article.
      Article a = (Article)restClient.resource("/core/article").path("group") 
         .path(groupUuid).path("no").path(articleNo).get(Article.class);
      return a;
   }

   /**
    * Fetches the number of articles in the specified group.
    * 
    * @param restClient
    *    rest client to use when fetching the number of articles
    * @param groupUuid
    *    group uuid to filter articles by
    * @param all
    *    if <code>true</code>, inactive articles are counted as well
    * @return the number of articles or <code>null</code> if the server 
    *    returned no data
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static Long fetchCountInGroup(RestClient restClient, String groupUuid, 
                                        boolean all) 
      throws RestClientException {
      RestResource resource = restClient.resource("/core/article")
         .path("group").path(groupUuid).path("count");
      if (all) {
         resource.queryParam("inactive", "");
      }
      // The count comes back as plain text. Surrounding whitespace, such as a trailing newline, is
      // trimmed before parsing, and text that is not a number throws NumberFormatException.
      String s = (String)resource.get(String.class);
      Long count = null;
      // No body gives null rather than zero, so callers can tell an unknown count from an empty
      // group.
      if (s != null) {
         count = Long.parseLong(s.trim());
      }
      return count;
   }

   /**
    * Fetches the articles with the specified barcode.
    * 
    * @param barcode
    *    barcode value
    * @return the list of articles with the specified bar code
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<Article> fetchByBarCode(String barcode) 
      throws RestClientException {
      List<Article> l = (List<Article>)restClient.resource("/core/article")
         .path("barcode").path(barcode).get(ArrayList.class, Article.class);
      return l;
   }

   /**
    * Saves the supplied article on the server.
    * 
    * @param article
    *    article to save
    * @return the saved article or <code>null</code> if the server returned no 
    *    article
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public Article save(Article article) throws RestClientException {
      // This overload does not set the class serializer, so the excluded fields are not stripped
      // here. The server's copy replaces the argument; when the server returns nothing, the cache
      // keeps its old instance.
      article = (Article)restClient.resource("/core/article")
         .path(article.getUuid()).put(Article.class, article);
      if (article != null) {
         this.merge(article);
      }
      return article;
   }

   /**
    * Saves the supplied article on the specified server.
    * 
    * @param restClient
    *    rest client to use when saving the article
    * @param article
    *    article to save
    * @return the saved article
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static Article save(RestClient restClient, Article article) 
      throws RestClientException {
      RestResource r = restClient.resource("/core/article");
      // Set before path and json are chained, so the PUT body is written with the exclusions
      // above.
      r.setJsonSerializer(ArticleCache.jsonSerializer);
      article = (Article)r.path(article.getUuid()).json()
         .put(Article.class, article);
      return article;
   }

   /**
    * Deletes the supplied article on the server.
    * 
    * @param article
    *    article to delete
    * @return rest response containing the status code
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public RestResponse delete(Article article) throws RestClientException {
      RestResponse r = restClient.resource("/core/article")
         .path(article.getUuid()).delete();
      // The cache entry is removed only after the server call returns, so if delete throws the
      // article stays cached. It is removed whatever status the response carries. Removal is by
      // equals, so the argument must be the cached instance or equal to it.
      this.articles.remove(article);
      return r;
   }

   /**
    * Undeletes the article with the specified uuid using the specified server.
    * 
    * @param restClient
    *    rest client to use when undeleting the article
    * @param uuid
    *    uuid of article to undelete
    * @return rest response containing the status code
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static RestResponse undelete(RestClient restClient, String uuid) 
      throws RestClientException {
      RestResponse r = restClient.resource("/core/article").path(uuid)
         .path("undelete").put();
      return r;
   }

   /**
    * Fetches all price lists from the server and stores them in the cache 
    * replacing any existing lists.
    * 
    * @return the fetched price lists
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<PriceList> fetchPriceLists() throws RestClientException {
      // Price lists have no fetch timestamp of their own; lastFetchTime is not touched here.
      List<PriceList> l = ArticleCache.fetchPriceLists(restClient);
      if (l != null) {
         this.priceLists.clear();
         this.priceLists.addAll(l);
      }
      return l;
   }

   /**
    * Fetches all price lists from the specified server.
    * 
    * @param restClient
    *    rest client to use when fetching price lists
    * @return the fetched price lists
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public static List<PriceList> fetchPriceLists(RestClient restClient) 
      throws RestClientException {
      List<PriceList> l = (List<PriceList>)restClient.resource("/core/price")
         .path("list").get(ArrayList.class, PriceList.class);
      return l;
   }

   /**
    * Saves the specified price list on the server and stores it in the cache.
    * 
    * @param priceList
    *    price list to save
    * @return the saved price list or <code>null</code> if the server returned 
    *    no price list
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public PriceList savePriceList(PriceList priceList) 
      throws RestClientException {
      // A null response is not merged, so the cache keeps the previous instance.
      priceList = (PriceList)restClient.resource("/core/price").path("list")
         .path(priceList.getUuid()).put(PriceList.class, priceList);
      if (priceList != null) {
         this.merge(priceList);
      }
      return priceList;
   }

   /**
    * Deletes the supplied price list on the server.
    * 
    * @param priceList
    *    price list to delete
    * @return rest response containing the status code
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public RestResponse deletePriceList(PriceList priceList) 
      throws RestClientException {
      RestResponse r = restClient.resource("/core/price").path("list")
         .path(priceList.getUuid()).delete();
      // As with delete(Article), the local entry is removed once the call returns, by equals,
      // whatever the status.
      this.priceLists.remove(priceList);
      return r;
   }

   /**
    * Matches the specified items on the server to suggest prices.
    * 
    * @param items
    *    items to match
    * @return the list of items returned by the server
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<WorkReportItem> fetchPrices(List<WorkReportItem> items) 
      throws RestClientException {
      // Reassigning the parameter does not affect the caller's variable; the suggested prices are
      // in the returned list.
      items = (List<WorkReportItem>)restClient.resource("/core/price")
         .path("items").post(ArrayList.class, WorkReportItem.class, items);
      return items;
   }

   /**
    * Matches the specified items on the server to suggest prices for the 
    * supplied customer.
    * 
    * @param customerUuid
    *    customer to find prices for
    * @param items
    *    items to match
    * @return the list of items returned by the server
    * @throws RestClientException
    *    if an exception occurred when communicating with the server
    */
   public List<WorkReportItem> fetchCustomerPrices(String customerUuid, 
                                                   List<WorkReportItem> items) 
      throws RestClientException { 
      // Same as fetchPrices but priced for one customer; customerUuid becomes a path segment.
      items = (List<WorkReportItem>)restClient.resource("/core/price")
         .path("customer").path(customerUuid).path("items")
         .post(ArrayList.class, WorkReportItem.class, items);
      return items;
   }

   /**
    * Creates or updates the supplied article in the cache. If an existing 
    * article is updated, the merge method removes that article and inserts 
    * the new one in the cache. The newly inserted instance should be used in 
    * preference to an instance previously fetched from the cache to avoid 
    * having different instances that have each been updated in a different 
    * way.
    * 
    * <p>Note that the cache is not refreshed from the server when this 
    * method is called.</p>
    * 
    * @param article
    *    the article to merge.
    */
   public void merge(Article article) {
      // Matching is by uuid. An article whose uuid is null never matches, so each merge of one
      // appends a new entry. A replaced article moves to the end of the list. The argument must
      // not be null.
      synchronized (articles) {
         Article c = this.getByUuid(article.getUuid());
         if (c != null) {
            articles.remove(c);
            articles.add(article);
         } else {
            articles.add(article);
         }
      }
   }

   /**
    * Creates or updates the supplied article price list in the cache. If an 
    * existing instance is updated, the merge method removes that instance and 
    * inserts the new one in the cache. The newly inserted instance should be 
    * used in preference to an instance previously fetched from the cache to 
    * avoid having different instances that have each been updated in a 
    * different way.
    * 
    * <p>Note that the cache is not refreshed from the server when this 
    * method is called.</p>
    * 
    * @param priceList
    *    the article price list to merge.
    */
   public void merge(PriceList priceList) {
      // Same rules as merge(Article): match by uuid, entries with a null uuid are always appended,
      // and replaced entries move to the end.
      synchronized (priceLists) {
         PriceList c = this.getPriceListByUuid(priceList.getUuid());
         if (c != null) {
            priceLists.remove(c);
            priceLists.add(priceList);
         } else {
            priceLists.add(priceList);
         }
      }
   }

   /**
    * Returns the article with the specified id.
    * 
    * @param id
    *    id of wanted article
    * @return the found article or <code>null</code> if there was no matching 
    *    instance in the cache
    */
   public Article getById(Long id) {
      Article found = null;
      // Iterating a synchronized list requires holding its lock; without it, a concurrent add or
      // remove can throw ConcurrentModificationException.
      synchronized (articles) {
         Iterator<Article> i = articles.iterator();
         while (i.hasNext()) {
            Article article = i.next();
            // Entries without an id are skipped and a null argument matches nothing; if ids
            // repeat, the first match wins.
            if (article.getId() != null && article.getId().equals(id)) {
               found = article;
               break;
            }
         }
      }
      return found;
   }

   /**
    * Returns the article with the specified uuid.
    * 
    * @param uuid
    *    uuid of wanted article
    * @return the article or <code>null</code> if there was no matching  
    *    instance in the cache
    */
   public Article getByUuid(String uuid) {
      Article found = null;
      synchronized (articles) {
         Iterator<Article> i = articles.iterator();
         while (i.hasNext()) {
            Article article = i.next();
            // Same rules as getById, applied to the uuid.
            if (article.getUuid() != null && article.getUuid().equals(uuid)) {
               found = article;
               break;
            }
         }
      }
      return found;
   }

   /**
    * Returns the price list with the specified id.
    * 
    * @param id
    *    id of wanted price list
    * @return the price list or <code>null</code> if there was no matching 
    *    instance in the cache
    */
   public PriceList getPriceListById(Long id) {
      PriceList found = null;
      synchronized (priceLists) {
         Iterator<PriceList> i = priceLists.iterator();
         while (i.hasNext()) {
            PriceList priceList = i.next();
            // Same rules as getById.
            if (priceList.getId() != null && priceList.getId().equals(id)) {
               found = priceList;
               break;
            }
         }
      }
      return found;
   }

   /**
    * Returns the price list with the specified uuid.
    * 
    * @param uuid
    *    uuid of wanted price list
    * @return the price list or <code>null</code> if there was no matching  
    *    instance in the cache
    */
   public PriceList getPriceListByUuid(String uuid) {
      PriceList found = null;
      synchronized (priceLists) {
         Iterator<PriceList> i = priceLists.iterator();
         while (i.hasNext()) {
            PriceList priceList = i.next();
            if (priceList.getUuid() != null && 
                priceList.getUuid().equals(uuid)) {
               found = priceList;
               break;
            }
         }
      }
      return found;
   }

   /**
    * Returns the articles that have the specified article number.
    * 
    * @param articleNo
    *    the article number to search for
    * @return the list of matching articles or empty list if no match
    */
   public List<Article> findByArticleNo(String articleNo) {
      List<Article> result = new ArrayList<Article>();
      synchronized (articles) {
         Iterator<Article> i = articles.iterator();
         while (i.hasNext()) {
            Article article = i.next();
            // Exact, case-sensitive comparison; all matches are returned in list order.
            if (article.getArticleNo() != null && 
                article.getArticleNo().equals(articleNo)) {
               result.add(article);
            }
         }
      }
      return result;
   }

   /**
    * Returns the list of articles with the specified bar code.
    * 
    * @param barcode
    *    the bar code to search for
    * @return the list of matching articles or empty list if no match
    */
   public List<Article> findByBarCode(String barcode) {
      List<Article> result = new ArrayList<Article>();
      synchronized (articles) {
         Iterator<Article> i = articles.iterator();
         while (i.hasNext()) {
            Article article = i.next();
            // Articles whose getBarCodes() is null are skipped.
            if (article.getBarCodes() != null && 
                article.getBarCodes().contains(barcode)) {
               result.add(article);
            }
         }
      }
      return result;
   }

   /**
    * Returns the list of articles stored in the cache.
    * 
    * @return the list of articles
    */
   public List<Article> getArticles() {
      // Live list, as returned by fetch(); callers must synchronize on it while iterating.
      return articles;
   }

   /**
    * Returns the price lists stored in the cache.
    * 
    * @return list of price lists
    */
   public List<PriceList> getPriceLists() {
      return priceLists;
   }

   /**
    * Sets the article list in the cache.
    * 
    * @param articles
    *    the article list.
    */
   public void setArticles(List<Article> articles) {
      // The elements are copied in, so later changes to the argument do not reach the cache.
      // lastFetchTime is left unchanged.
      this.articles.clear();
      this.articles.addAll(articles);
   }

   /**
    * Checks if the cache is empty.
    * 
    * @return <code>true</code> if cache does not contain any articles, 
    *    <code>false</code> otherwise
    */
   @Override
   public boolean isEmpty() {
      // Only articles count; cached price lists do not make the cache non-empty.
      return articles.isEmpty();
   }

   /**
    * Returns the number of articles in the cache.
    * 
    * @return the number of cached articles
    */
   @Override
   public int size() {
      return articles.size();
   }

   /**
    * Clears the cached articles and resets the fetch time. Price lists are 
    * left intact.
    */
   @Override
   public void clear() {
      this.articles.clear();
      // Zero stands for never fetched, so the cache reads as not refreshed afterwards.
      lastFetchTime = 0L;
   }

   /**
    * Returns the json serializer to use to include properties when saving an 
    * article using the Json interface.
    * 
    * @return the json serializer to use
    */
   public static JSONSerializer getJsonSerializer() {
      return jsonSerializer;
   }

   /**
    * Sets the json serializer to use to include properties when saving an 
    * article using the Json interface.
    * 
    * @param jsonSerializer
    *    the json serializer to use
    */
   public static void setJsonSerializer(JSONSerializer jsonSerializer) {
      // Replaces the serializer for every instance and for all later static saves.
      ArticleCache.jsonSerializer = jsonSerializer;
   }
}
