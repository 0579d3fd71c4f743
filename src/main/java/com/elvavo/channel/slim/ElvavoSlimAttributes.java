/*
 * Defines a fixed two-way table between short codes and XML attribute names, including prefixed
 * ones such as xml:lang and xmlns:stream. ElvavoSlimXMPPMapImpl reads attributeToCode to shorten a
 * name and codeToAttribute to restore it. Both are filled once in the static initializer, and the
 * second is the inverse view of the first.
 */
package com.elvavo.channel.slim;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

class ElvavoSlimAttributes {

    /**
     * Each put must bind a new name. A name already present under another code makes HashBiMap
     * throw, which fails class initialization.
     */
    final static BiMap<String, String> codeToAttribute = HashBiMap.create();
    final static BiMap<String, String> attributeToCode;

    static {
        codeToAttribute.put("A","all-identities");
        codeToAttribute.put("B","cid");
        codeToAttribute.put("C","code");
        codeToAttribute.put("D","createdOn");
        codeToAttribute.put("E","date");
        codeToAttribute.put("F","duration");
        codeToAttribute.put("G","expires");
        codeToAttribute.put("H","extendedDetails");
        codeToAttribute.put("I","fileSize");
        codeToAttribute.put("J","from");
        codeToAttribute.put("K","id");
        codeToAttribute.put("L","jid");
        codeToAttribute.put("M","joinedOn");
        codeToAttribute.put("N","elvavo:appkey");
        codeToAttribute.put("O","elvavo:time");
        codeToAttribute.put("P","max-age");
        codeToAttribute.put("Q","mechanism");
        codeToAttribute.put("R","mime-type");
        codeToAttribute.put("S","name");
        codeToAttribute.put("T","network");
        codeToAttribute.put("U","node");
        codeToAttribute.put("V","packageId");
        codeToAttribute.put("W","req");
        codeToAttribute.put("X","scope");
        codeToAttribute.put("Y","seconds");
        codeToAttribute.put("Z","setOn");
        codeToAttribute.put("a","size");
        codeToAttribute.put("b","socialId");
        codeToAttribute.put("c","socialType");
        codeToAttribute.put("d","source");
        codeToAttribute.put("e","sso:errormsg");
        codeToAttribute.put("f","sso:result");
        codeToAttribute.put("g","sso:token");
        codeToAttribute.put("h","stamp");
        codeToAttribute.put("i","subscription");
        codeToAttribute.put("j","thumbnail-cid");
        codeToAttribute.put("k","to");
        codeToAttribute.put("l","transcode");
        codeToAttribute.put("m","ts");
        codeToAttribute.put("n","ttl");
        codeToAttribute.put("o","type");
        codeToAttribute.put("p","uid");
        codeToAttribute.put("q","value");
        codeToAttribute.put("r","ver");
        codeToAttribute.put("s","verified");
        codeToAttribute.put("t","verify:capabilities");
        codeToAttribute.put("u","verify:capsig");
        codeToAttribute.put("v","verify:expires");
        codeToAttribute.put("w","verify:nonce");
        codeToAttribute.put("x","verify:sig");
        codeToAttribute.put("y","version");
        codeToAttribute.put("z","xml:lang");
        codeToAttribute.put("_","xmlns");
        codeToAttribute.put("\u00c0","xmlns:elvavo");
        codeToAttribute.put("\u00c1","xmlns:sso");
        codeToAttribute.put("\u00c2","xmlns:stream");
        codeToAttribute.put("\u00c3","xmlns:verify");

        // The inverse view shares the same entries, so a lookup of "xmlns" returns "_" without a
        // second table being kept.
        attributeToCode = codeToAttribute.inverse();
    }

}
