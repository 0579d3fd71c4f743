/*
 * Keeps an ordered list of service hosts and a cursor into it for stepping from one host to the
 * next. setConfiguration must run first: it builds the list from the configured hosts, or from the
 * base URL when none are configured, and resets the cursor to the first entry.
 */
package com.m800.verification.internal;

import com.m800.verification.M800VerificationConfiguration;

import java.util.ArrayList;
import java.util.List;

public class HostSelector {

    private String baseUrl;
    private List<String> hosts;
    private String currentHost;
    private M800VerificationConfiguration configuration;
    private int hostIndex;

    public HostSelector(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Every entry gets a trailing '/' when it lacks one, so relative paths can be appended; an
     * empty string is kept as is.
     */
    private void buildHostList(String baseUrl) {
        hosts = new ArrayList<>();
        if (configuration.getHosts() != null) {
            hosts.addAll(configuration.getHosts());
        }
        if (hosts.isEmpty()) {
            if (baseUrl.length() > 0 && baseUrl.charAt(baseUrl.length() - 1) != '/') {
                baseUrl = baseUrl + "/";
            }
            hosts.add(baseUrl);
        }
        // ensure host urls end with '/' for path
        for (int i = 0; i < hosts.size(); i++) {
            String host = hosts.get(i);
            if (host.length() > 0 && host.charAt(host.length() - 1) != '/') {
                hosts.set(i, host + "/");
            }
        }
    }

    public void setConfiguration(M800VerificationConfiguration configuration) {
        this.configuration = configuration;
        buildHostList(baseUrl);
        hostIndex = 0;
        currentHost = hosts.get(hostIndex);
    }

    /**
     * With two hosts, index 0 gives true and index 1 gives false.
     */
    public boolean hasNextHost() {
        return hostIndex < hosts.size() -1;
    }

    public void moveToNextHost() {
        hostIndex++;
        currentHost = hosts.get(hostIndex);
    }

    public String getCurrentHost() {
        return currentHost;
    }
}
