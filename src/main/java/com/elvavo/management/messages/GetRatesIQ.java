package com.elvavo.management.messages;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvavo.Log;
import com.elvavo.channel.packet.ElvavoIQ;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.rate.MUMSGetRatesRequest;

/**
 * Rate query sent as an rpc IQ, carrying the request as JSON inside a CDATA section.
 */
public class GetRatesIQ extends ElvavoIQ {

    private MUMSGetRatesRequest mRequest;

    public GetRatesIQ(MUMSGetRatesRequest request) {
        mRequest = request;
    }

    @Override
    public String getChildElementXML() {
        // The result looks like <query xmlns="urn:elvavo:rpc"
        // node="rate"><![CDATA[{...}]]></query>, with the request JSON inside the CDATA.
        final StringBuilder xmlBuilder = new StringBuilder();

        xmlBuilder.append("<").append("query").append(" xmlns=\"").append("urn:elvavo:rpc").append("\" node=\"").append("rate").append("\">");
        xmlBuilder.append("<![CDATA[");
        // If serialization failed this is null, and StringBuilder appends it as the text "null".
        xmlBuilder.append(String.valueOf(getChildElementJSON()).replace("]]>", "]]]]><![CDATA[>"));
        xmlBuilder.append("]]>");
        xmlBuilder.append("</").append("query").append(">");

        return xmlBuilder.toString();
    }

    /**
     * Returns null when Jackson cannot serialize the request. The error is logged and not
     * rethrown.
     */
    private String getChildElementJSON() {
        String json = null;

        ObjectMapper mapper = ElvavoJson.objectMapperWithNonNull();
        try {
            json = mapper.writeValueAsString(mRequest);
        } catch (JsonProcessingException e) {
            Log.e("GetRatesRequest.getChildElementJSON", e);
        }

        return json;
    }
}
