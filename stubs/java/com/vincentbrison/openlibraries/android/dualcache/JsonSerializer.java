/*
 * Stand-in for the JSON serializer of dualcache (com.vincentbrison.openlibraries.android:
 * dualcache-jsonserializer), which no registry here serves. Turns cache values into JSON text and
 * back with Jackson.
 */
package com.vincentbrison.openlibraries.android.dualcache;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonSerializer<T> implements CacheSerializer<T> {
    private final ObjectMapper mapper = new ObjectMapper();
    private final Class<T> clazz;

    public JsonSerializer(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T fromString(String data) {
        try {
            return mapper.readValue(data, clazz);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read a " + clazz.getName() + " from the cache", e);
        }
    }

    @Override
    public String toString(T object) {
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write a " + clazz.getName() + " to the cache", e);
        }
    }
}
