/*
 * Wraps a serializable body in an RPC query IQ. The child element is a query element in namespace
 * "urn:elvavo:rpc" with node "store", and the body is carried as JSON inside CDATA. When the body
 * is a StoreRequest, the constructor writes the packet id, application key and language into it
 * and makes the IQ a SET; any other body makes a RESULT. The JSON is rebuilt from the current body
 * each time getChildElementXML is called.
 */
package com.elvavo.channel.packet.store;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoRpcQueryIQ;
import com.elvavo.connect.impl.ElvavoConnectConfiguration;
import com.elvavo.json.ElvavoJson;

import java.io.Serializable;

import org.jivesoftware.smack.packet.IQ;

public class StoreFrontIQ<T extends Serializable> extends ElvavoRpcQueryIQ {

    private T mJsonBody;

    public StoreFrontIQ(T jsonBody, ElvavoConnectConfiguration connectConfiguration) {

        this.mJsonBody = jsonBody;

        if (mJsonBody instanceof StoreRequest) {

            StoreRequest storeRequest = (StoreRequest) mJsonBody;

            // The request carries the same id as this IQ packet, so the JSON body and the stanza
            // share one identifier.
            storeRequest.setRequestId(getPacketID());
            storeRequest.setApplicationKey(connectConfiguration.getApplicationKey());
            storeRequest.setLanguage(connectConfiguration.getLanguage());

            setType(IQ.Type.SET);

        } else {
            setType(IQ.Type.RESULT);
        }
    }

    @Override
    public String getChildElementXML() {

        StringBuilder xmlBuilder = new StringBuilder();

        xmlBuilder.append("<").append("query").append(" xmlns=\"").append("urn:elvavo:rpc").append("\" node=\"").append("store").append("\">");

        xmlBuilder.append("<![CDATA[");

        // Splitting every "]]>" keeps the JSON from ending the CDATA section early: "a]]>b"
        // becomes "a]]]]><![CDATA[>b", which reads back as "a]]>b". If serialization failed,
        // String.valueOf turns the null into the text "null".
        xmlBuilder.append(String.valueOf(getChildElementJSON()).replace("]]>", "]]]]><![CDATA[>"));

        xmlBuilder.append("]]>");

        xmlBuilder.append("</").append("query").append(">");

        return xmlBuilder.toString();

    }

    private String getChildElementJSON() {

        String json = null;
        ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
        try {

            // On a JsonProcessingException the error is logged and null is returned.
            json = mapper.writeValueAsString(mJsonBody);


        } catch (JsonProcessingException e) {
            Log.e("StoreFrontIQ.getChildElementJSON", e);
        }

        return json;
    }

}
