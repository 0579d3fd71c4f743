/*
 * Wraps one fixed object as a ComponentFactory whose create ignores the container and returns that
 * same object on every call.
 */
package com.google.firebase.components;

final class zzc implements ComponentFactory {
    private final Object a;

    private zzc(Object obj) {
        this.a = obj;
    }

    public static ComponentFactory a(Object obj) {
        return new zzc(obj);
    }

    @Override
    public final Object create(ComponentContainer componentContainer) {
        return this.a;
    }
}
