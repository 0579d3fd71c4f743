/*
 * Gives out one shared Jackson ObjectMapper, built on first call, that ignores unknown JSON
 * properties when reading and leaves null fields out when writing.
 */
package com.elvavo.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ElvavoJson {
    private static volatile ObjectMapper _sharedObjectMapperForElvavoRequest;

    /**
     * The synchronized method makes sure only one mapper is ever created and configured. Callers
     * share that instance, so changing its settings affects every caller.
     */
    public synchronized static ObjectMapper objectMapperWithNonNull() {
        if (_sharedObjectMapperForElvavoRequest == null) {
            _sharedObjectMapperForElvavoRequest = new ObjectMapper();
            _sharedObjectMapperForElvavoRequest.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            _sharedObjectMapperForElvavoRequest.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        }

        return _sharedObjectMapperForElvavoRequest;
    }
}
