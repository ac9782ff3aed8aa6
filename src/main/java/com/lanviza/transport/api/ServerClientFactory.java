/*
 * Returns a new ServerClient bound to the given server URL on each call.
 */
package com.lanviza.transport.api;

public class ServerClientFactory {

    public ServerClient createClient(String serverUrl) {
        return new ServerClient(serverUrl);
    }
}
