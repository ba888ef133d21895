/*
 * Checked exception for client calls; it wraps a message, another exception or a ServerResponse,
 * which only the last form keeps.
 */
package se.talromex.core.client;

import se.talromex.core.client.dto.ServerResponse;

public class CoreClientException extends Exception {

	private ServerResponse serverResponse;
	
	public CoreClientException(String message) {
		super(message);
	}
	
	public CoreClientException(Exception e) {
		super(e);
	}

	/**
	 * The response must be non-null, since its message becomes the exception message.
	 */
	public CoreClientException(ServerResponse serverResponse) {
		super(serverResponse.getMessage());
		this.serverResponse = serverResponse;
	}
	
	/**
	 * Null unless built from a ServerResponse.
	 */
	public ServerResponse getServerResponse() {
		return serverResponse;
	}
}
