/*
 * Builds a set-type RPC IQ addressed to credit.earning whose payload is any request object
 * serialized to JSON. The JSON is produced again each time the child XML is built, and it is
 * placed in a CDATA section inside a query element.
 */
package com.elvavo.channel.packet.earncredit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.channel.packet.ElvavoRpcQueryIQ;
import com.elvavo.json.ElvavoJson;

import org.jivesoftware.smack.packet.IQ;

public class EarnCreditRequest extends ElvavoRpcQueryIQ {

    private Object earnRequest;

    public EarnCreditRequest() {
        super();
        setType(IQ.Type.SET);
        setTo("credit.earning");
    }

    public EarnCreditRequest(Object request) {
        this();
        setEarnRequest(request);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append("query").append(" xmlns=\"").append("urn:elvavo:rpc").append("\" node=\"")
                .append("credit.earning").append("\">");
        buf.append("<![CDATA[");
        // Any ]]> in the JSON would end the CDATA early, so it is split across two sections. For
        // example, a]]>b becomes a]]]]><![CDATA[>b, which a parser reads back as a]]>b. If
        // serialization failed, the text null is written.
        buf.append(String.valueOf(getJsonBody()).replace("]]>", "]]]]><![CDATA[>"));
        buf.append("]]>");
        buf.append("</").append("query").append(">");
        return buf.toString();
    }

    private String getJsonBody() {
        String json = null;
        ObjectMapper mapper  = ElvavoJson.objectMapperWithNonNull();
        try {
            json = mapper.writeValueAsString(earnRequest);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setEarnRequest(Object elvavoRequest) {
        earnRequest = elvavoRequest;
    }
}
