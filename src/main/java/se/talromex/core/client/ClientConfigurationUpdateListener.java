/*
 * Callback that receives a ClientConfiguration when an update is passed to it.
 */
package se.talromex.core.client;

import se.talromex.core.client.entities.ClientConfiguration;

public interface ClientConfigurationUpdateListener {

	void onClientConfigurationUpdate(ClientConfiguration clientConfiguration);
	
}
