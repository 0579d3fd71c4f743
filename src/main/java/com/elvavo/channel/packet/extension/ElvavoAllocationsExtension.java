/*
 * Carries a JSON payload in an allocations element, wrapped in CDATA by SimpleElvavoJsonExtension.
 * getAllocations deserializes that JSON into MUMSApplicationProvisionalInformation and returns its
 * instance allocations.
 */
package com.elvavo.channel.packet.extension;

import com.elvavo.Log;
import com.elvavo.json.ElvavoJson;
import com.elvavo.management.messages.dto.MUMSApplicationProvisionalInformation;
import com.elvavo.management.messages.dto.MUMSInstanceAllocation;

import java.util.Collection;

public class ElvavoAllocationsExtension extends SimpleElvavoJsonExtension {
    private static final String LOG_TAG = "ElvavoAllocationsExtension";

    /**
     * Starts with no attribute and no JSON, so toXML writes an empty allocations element until
     * setJson is called.
     */
    public ElvavoAllocationsExtension() {
        super(null, null);
    }

    @Override
    protected String getAttributeName() {
        // No attribute used
        return null;
    }

    @Override
    public String getElementName() {
        return "allocations";
    }

    @Override
    public String getNamespace() {
        return "jabber:iq:elvavo:management";
    }

    /**
     * Gives null both when no JSON is set and when reading fails; failures are only logged, so
     * callers cannot tell these cases apart.
     */
    public Collection<MUMSInstanceAllocation> getAllocations() {
        String json = getJson();
        if (json == null) {
            return null;
        } else {
            try {
                final MUMSApplicationProvisionalInformation info = ElvavoJson.objectMapperWithNonNull().readValue(
                    json, MUMSApplicationProvisionalInformation.class);
                final Collection<MUMSInstanceAllocation> instances = info.getAllocations();
                return instances;
            } catch (Exception e) {
                Log.error(LOG_TAG, e);
                return null;
            }
        }
    }
}
