/*
 * Gives typed calls onto the /core/document REST resource without holding any documents. The size,
 * isEmpty, refresh and clear methods are fixed stubs, and clear only resets the fetch time
 * inherited from GenericCache. Document metadata is created, read, updated and deleted either
 * directly or through the client's queue. File content and thumbnails are streamed from URLs
 * carried by the document itself. Relative URLs go through the shared restClient, and absolute
 * ones get a new client from the replaceable DownloadClientProvider.
 */
package se.talromex.core.client.cache;

import flexjson.JSONSerializer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.talromex.core.client.dto.UploadResponse;
import se.talromex.core.client.entities.Document;
import se.talromex.restclient.RestClient;
import se.talromex.restclient.RestClientException;
import se.talromex.restclient.RestResponse;

public class DocumentCache extends GenericCache<Document> {
    private RestClient restClient;
    private DownloadClientProvider downloadClientProvider = new DownloadClientProvider();

    public DocumentCache(RestClient restClient) {
        this.restClient = restClient;
    }

    /**
     * Reports not empty and size 0 regardless, since no documents are stored.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public int size() {
        return 0;
    }
    
    /**
     * Nothing to refresh, so this always returns a new empty list.
     */
    @Override
    public List refresh() throws RestClientException {
        return new ArrayList<>();
    }

    public Document createDocument(Document doc) throws RestClientException {
        return restClient.resource("/core/document").post(Document.class, doc);
    }

    public void queueCreateDocument(Document doc) throws RestClientException {
        restClient.resource("/core/document").queuePost(doc);
    }
            
    public Document fetchDocument(String uuid) throws RestClientException {
        return restClient.resource("/core/document").path(uuid).get(Document.class);
    }

    public Document updateDocument(Document doc) throws RestClientException {
        return restClient.resource("/core/document").path(doc.getUuid()).put(Document.class, doc);
    }

    public void queueUpdateDocument(Document doc) throws RestClientException {
        restClient.resource("/core/document").path(doc.getUuid()).queuePut(doc);
    }
            
    /**
     * Same request as updateDocument.
     */
    public Document save(Document doc) throws RestClientException {
        return restClient.resource("/core/document").path(doc.getUuid()).put(Document.class, doc);
    }

    public void queueSave(Document doc) throws RestClientException {
        restClient.resource("/core/document").path(doc.getUuid()).queuePut(doc);
    }
            
    public RestResponse deleteDocument(String uuid) throws RestClientException {
        return restClient.resource("/core/document").path(uuid).delete();
    }

    public void queueDeleteDocument(String uuid) throws RestClientException {
        restClient.resource("/core/document").path(uuid).queueDelete();
    }
            
    /**
     * Works in two steps: POST the metadata, then PUT the file to whatever path that POST response
     * reports.
     */
    public UploadResponse uploadDocument(Document doc, File file) throws RestClientException {
        RestResponse response = restClient.resource("/core/document").post(doc);
        return restClient.resource(response.getPath()).put(UploadResponse.class, file);
    }

    /**
     * A content URL beginning with / is a path on the main server; anything else is fetched as a
     * full URL with a new client from downloadClientProvider. A missing URL throws instead of
     * returning null.
     */
    public RestResponse fetchDocumentContent(Document doc) throws RestClientException {
        if (doc.getContentUrl() == null)
            throw new RestClientException("Document has no content URL");
        
        if (doc.getContentUrl().startsWith("/"))
            return restClient.resource(doc.getContentUrl()).getStream();
        else
            return downloadClientProvider.getClient(doc.getContentUrl()).resource().getStream();
    }

    /**
     * Same relative-or-absolute rule as fetchDocumentContent, applied to the thumbnail URL.
     */
    public RestResponse fetchThumbnail(Document doc) throws RestClientException {
        if (doc.getThumbUrl() == null)
            throw new RestClientException("Document has no thumbnail URL");
        
        if (doc.getThumbUrl().startsWith("/"))
            return restClient.resource(doc.getThumbUrl()).getStream();
        else
            return downloadClientProvider.getClient(doc.getThumbUrl()).resource().getStream();
    }

    /**
     * Uploads only to a server-relative URL; a missing or external URL throws.
     */
    public UploadResponse uploadDocumentContent(Document doc, File file) throws RestClientException {
        if (doc.getContentUrl() == null)
            throw new RestClientException("Document has no content URL");
        
        if (!doc.getContentUrl().startsWith("/"))
            throw new RestClientException("Document has external content URL");

        return restClient.resource(doc.getContentUrl()).put(UploadResponse.class, file);
    }

    /**
     * Sends type, size and filename as one JSON object to the fileinfo subresource and returns the
     * updated document.
     */
    public Document updateDocumentFileInfo(String uuid, String type, long size, String filename) throws RestClientException {
        HashMap<String, Object> arg = new HashMap<>();
        arg.put("type", type);
        arg.put("size", size);
        arg.put("filename", filename);
        return restClient.resource("/core/document").path(uuid).path("fileinfo").put(Document.class, arg);        
    }

    @Override
    public void clear() {
        lastFetchTime = 0;
    }

    /**
     * Keeps the provider out of the JSON when GenericCache.save writes this cache.
     */
    @Override
    protected JSONSerializer parameterizeSerializer(JSONSerializer ser) {
        return super.parameterizeSerializer(ser)
                .exclude("downloadClientProvider");
    }

    public void setDownloadClientProvider(DownloadClientProvider downloadClientProvider) {
        this.downloadClientProvider = downloadClientProvider;
    }
    
    /**
     * Builds a new RestClient on the given URL for each call.
     */
    public static class DownloadClientProvider {
        public RestClient getClient(String url) {
            return new RestClient(url);
        }
    }
}
