/*
 * Defines a fixed two-way table between short codes and XML element names, covering stream,
 * stanza, error-condition and application elements. ElvavoSlimXMPPMapImpl reads tagToCode to
 * shorten an element name and codeToTag to restore it. The table is filled once in the static
 * initializer, and tagToCode is its inverse view, so the two directions cannot drift apart.
 */
package com.elvavo.channel.slim;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

class ElvavoSlimTags {

	/**
	 * Each element name may appear only once. A second put of the same name under a different code
	 * makes HashBiMap throw and fails class initialization, while a second put of the same code
	 * would replace the name stored earlier.
	 */
	final static BiMap<String, String> codeToTag = HashBiMap.create();
	final static BiMap<String, String> tagToCode;

	static {
		codeToTag.put("\u00faA","stream:stream");
		codeToTag.put("A","active");
		codeToTag.put("B","address");
		codeToTag.put("C","addresses");
		codeToTag.put("D","allocate");
		codeToTag.put("E","attribute");
		codeToTag.put("F","auth");
		codeToTag.put("G","bad-request");
		codeToTag.put("H","block");
		codeToTag.put("I","blocklist");
		codeToTag.put("J","body");
		// Single-letter element names are themselves mapped to other codes, so "c" shortens to "K"
		// and "K" restores "c". Codes and names share one alphabet, so each lookup must use the
		// correct direction.
		codeToTag.put("K","c");
		codeToTag.put("L","challenge");
		codeToTag.put("M","code");
		codeToTag.put("N","composing");
		codeToTag.put("O","conflict");
		codeToTag.put("P","cost");
		codeToTag.put("Q","count");
		codeToTag.put("R","coverSource");
		codeToTag.put("S","create");
		codeToTag.put("T","credentials-expired");
		codeToTag.put("U","data");
		codeToTag.put("V","defined-condition");
		codeToTag.put("W","delay");
		codeToTag.put("X","ephemeral");
		codeToTag.put("Y","error");
		codeToTag.put("Z","f");
		codeToTag.put("a","failure");
		codeToTag.put("b","feature-not-implemented");
		codeToTag.put("c","fetch");
		codeToTag.put("d","file");
		codeToTag.put("e","firstName");
		codeToTag.put("f","firstNameOrFullName");
		codeToTag.put("g","geoloc");
		codeToTag.put("h","group");
		codeToTag.put("i","host-unknown");
		codeToTag.put("j","identity");
		codeToTag.put("k","improper-addressing");
		codeToTag.put("l","inactive");
		codeToTag.put("m","index");
		codeToTag.put("n","internal-server-error");
		codeToTag.put("o","invite");
		codeToTag.put("p","iq");
		codeToTag.put("q","item");
		codeToTag.put("r","item-not-found");
		codeToTag.put("s","joined");
		codeToTag.put("t","kick");
		codeToTag.put("u","lastName");
		codeToTag.put("v","lat");
		codeToTag.put("w","leave");
		codeToTag.put("x","left");
		codeToTag.put("y","lon");
		codeToTag.put("z","elvavo-request");
		codeToTag.put("_","elvavo-response");
		codeToTag.put("\u00c0","elvavo:reason");
		codeToTag.put("\u00c1","elvavoContact");
		codeToTag.put("\u00c2","management-error");
		codeToTag.put("\u00c3","max");
		codeToTag.put("\u00c4","member");
		codeToTag.put("\u00c5","membership");
		codeToTag.put("\u00c6","message");
		codeToTag.put("\u00c7","metadata");
		codeToTag.put("\u00c8","middleName");
		codeToTag.put("\u00c9","n");
		codeToTag.put("\u00ca","nativeContact");
		codeToTag.put("\u00cb","nick");
		codeToTag.put("\u00cc","normalizedPhoneNumber");
		codeToTag.put("\u00cd","not-authorized");
		codeToTag.put("\u00ce","offline");
		codeToTag.put("\u00cf","offsetX");
		codeToTag.put("\u00d0","offsetY");
		codeToTag.put("\u00d1","owner");
		codeToTag.put("\u00d2","pendingCall");
		codeToTag.put("\u00d3","phoneNumber");
		codeToTag.put("\u00d4","pictureSquareUrl");
		codeToTag.put("\u00d5","pictureUrl");
		codeToTag.put("\u00d6","ping");
		codeToTag.put("\u00d8","presence");
		codeToTag.put("\u00d9","profile");
		codeToTag.put("\u00da","profileUrl");
		codeToTag.put("\u00db","properties");
		codeToTag.put("\u00dc","property");
		codeToTag.put("\u00dd","query");
		codeToTag.put("\u00de","receipt");
		codeToTag.put("\u00df","received");
		codeToTag.put("\u00e0","request");
		codeToTag.put("\u00e1","resource");
		codeToTag.put("\u00e2","response");
		codeToTag.put("\u00e3","s");
		codeToTag.put("\u00e4","segment-count");
		codeToTag.put("\u00e5","service-unavailable");
		codeToTag.put("\u00e6","set");
		codeToTag.put("\u00e7","sex");
		codeToTag.put("\u00e8","socialContact");
		codeToTag.put("\u00e9","status");
		codeToTag.put("\u00ea","stream:error");
		codeToTag.put("\u00eb","subject");
		codeToTag.put("\u00ec","success");
		codeToTag.put("\u00ed","t");
		codeToTag.put("\u00ee","tS");
		codeToTag.put("\u00ef","tags");
		codeToTag.put("\u00f0","temporary-auth-failure");
		codeToTag.put("\u00f1","text");
		codeToTag.put("\u00f2","theme");
		codeToTag.put("\u00f3","thread");
		codeToTag.put("\u00f4","token");
		codeToTag.put("\u00f5","unblock");
		codeToTag.put("\u00f6","undefined-condition");
		codeToTag.put("\u00f8","unsupported");
		codeToTag.put("\u00f9","url");
		codeToTag.put("\u00fa","x");

		tagToCode = codeToTag.inverse();
	}

}
