package com.qualevik.fido.client.sdk.authenticator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the UAF clients on the device.
 */
public class ClientRegistry {
    
    /**
     * Created eagerly, so every caller of getInstance shares this one registry.
     */
    private static ClientRegistry instance = new ClientRegistry();

    /**
     * Retrieve the singleton instance of the client registry.
     */
    public static ClientRegistry getInstance() {
        return instance;
    }
    
    /**
     * Null until the first register call; getClient and getClients treat null as an empty
     * registry.
     */
    Map<String,UafClient> clients;
        
    private ClientRegistry() {

    }

    /**
     * Register a client under its ID.
     */
    public void register(UafClient client) {
        if (clients == null) {
            clients = new HashMap<String,UafClient>();
        }
        // A second client with the same ID replaces the first.
        clients.put(client.getId(), client);
    }
    
    /**
     * Retrieve a client with a given ID.
     */
    public UafClient getClient(String clientId) {
        if (clients == null) {
            return null;
        }
        return clients.get(clientId);
    }

    /**
     * Retrieve a list of all clients.
     * @return All registered clients.
     */
    public List<UafClient> getClients() {
        if (clients == null) {
            return new ArrayList<>();
        }
        // A new list is returned on each call, so callers can change it without affecting the
        // registry. The order follows the HashMap and is not stable.
        List<UafClient> clientsArray = new ArrayList<>(clients.values().size());
        for (UafClient client : clients.values()) {
            clientsArray.add(client);
        }
        return clientsArray;
    }
}
