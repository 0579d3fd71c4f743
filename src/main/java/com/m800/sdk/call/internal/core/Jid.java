/*
 * Parses a JID string of the form username@domain/resource into its parts, rejecting input with no
 * '@', nothing before it or nothing after it.
 */
package com.m800.sdk.call.internal.core;

import com.m800.sdk.call.internal.util.Preconditions;

public class Jid {

    private final String jid;

    private final String username;
    private final String domain;
    private final String resource;

    public Jid(String jid) {
        Preconditions.requireNonNull((Object) jid);

        // Whitespace is trimmed first, so the '@' checks, the parts and toString() all use the
        // trimmed text.
        this.jid = jid.trim();
        // The first '@' splits the text: for "u@a@b" the username is "u" and the domain is "a@b".
        int usernameDomainSeparator = this.jid.indexOf('@');
        if (usernameDomainSeparator == -1) {
            throw new IllegalArgumentException("Invalid JID: `@` is missing");
        } else if (usernameDomainSeparator == 0) {
            throw new IllegalArgumentException("Invalid JID: `username` is missing");
        } else if (usernameDomainSeparator == this.jid.length() - 1) {
            throw new IllegalArgumentException("Invalid JID: `carrier` is missing");
        }

        this.username = this.jid.substring(0, usernameDomainSeparator);

        String domainAndResource = this.jid.substring(usernameDomainSeparator + 1);
        int domainResourceSeparator = domainAndResource.indexOf('/');

        // For "u@host/phone" the domain is "host" and the resource "phone"; with no '/' the whole
        // remainder is the domain and the resource is empty.
        if (domainResourceSeparator > -1 && domainResourceSeparator < domainAndResource.length()) {
            this.domain = domainAndResource.substring(0, domainResourceSeparator);
            this.resource = domainAndResource.substring(domainResourceSeparator + 1);
        } else {
            this.domain = domainAndResource;
            this.resource = "";
        }
    }

    @Override
    public String toString() {
        return this.jid;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }
}
