/*
 * Configuration access for a token, a route, scheme-domain-port values (default, friend-list and
 * keyed) and key-to-URL lookup; setters return APIConfig for chaining.
 */
package com.data.ellanix.tng.consumer.net.http.client.config;

public interface APIConfig {
    String getToken();
    APIConfig setToken(String token);
    String getSchemeDomainPort();
    String getFriendListSchemeDomainPort();
    APIConfig setFriendListSchemeDomainPort(String schemeDomainPort);
    String getEndPointByKey(String key);
    String keyToURLStr(String key);
    APIConfig addSchemeDomainPort(String key, String schemeDomainPort);
    String getRoute();
    APIConfig setRoute(String route);
}
