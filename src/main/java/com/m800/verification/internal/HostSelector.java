/*
 * Keeps an ordered list of base hosts and a cursor over it, so a caller can fall back from one
 * host to the next. configure must run before any other method, because it builds the list and
 * sets the cursor. Callers then check hasNextHost, step with moveToNextHost and read
 * getCurrentHost.
 */
package com.m800.verification.internal;

import com.m800.verification.M800VerificationConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostSelector {

    private String baseUrl;
    private M800VerificationConfiguration configuration;
    private List<String> hosts;
    private String currentHost;
    private int hostIndex;

    public HostSelector(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Parse hosts and append forward slash at the end if it is not presented
     */
    private void buildHostList(String baseUrl) {
        String host;

        // The list is rebuilt on each configure call, so hosts from an earlier configuration do
        // not carry over.
        hosts = new ArrayList<>();
        if (configuration.getHosts() != null) {
            hosts.addAll(configuration.getHosts());
        }
        // The base URL is used only when the configuration gives a null or empty host list.
        // Configured hosts replace it entirely.
        if (hosts.isEmpty()) {
            host = baseUrl;
            if (host.length() > 0 && host.charAt(host.length() - 1) != '/') {
                host += "/";
            }
            hosts.add(host);
        }

        for (int i = 0; i < hosts.size(); i++) {
            host = hosts.get(i);
            // Adds a trailing slash to every entry, so "api" becomes "api/". An empty string is
            // left empty.
            if (host.length() > 0 && host.charAt(host.length() - 1) != '/') {
                hosts.set(i, host + "/");
            }
        }
    }

    public void configure(M800VerificationConfiguration configuration) {
        this.configuration = configuration;
        buildHostList(baseUrl);
        hostIndex = 0;
        currentHost = hosts.get(hostIndex);
    }

    public boolean hasNextHost() {
        // With three hosts this is true at index 0 and 1 and false at 2.
        return hostIndex < hosts.size() - 1;
    }

    public int getHostIndex() {
        return hostIndex;
    }

    public void moveToNextHost() {
        // Call only after hasNextHost returned true; past the last entry, get throws.
        hostIndex++;
        currentHost = hosts.get(hostIndex);
    }

    public List<String> getHosts() {
        return Collections.unmodifiableList(hosts);
    }

    public String getCurrentHost() {
        return currentHost;
    }
}
