/*
 * Turns raw response text for a path into a ServerResponse, or throws CoreClientException.
 */
package se.talromex.core.client;

import se.talromex.core.client.dto.ServerResponse;

public interface ResponseContentHandler {

	ServerResponse onResponseContentReceived(String path, String content) throws CoreClientException;
	
}
