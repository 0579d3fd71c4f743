/*
 * Provider that defers creation: each get calls zzj.access$1100, which runs the stored factory's
 * create against the stored container. zzj calls it under a lock until it yields a value, then
 * drops it.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

final class zzk implements Provider {
    private final ComponentFactory a;
    private final ComponentContainer b;

    private zzk(ComponentFactory componentFactory, ComponentContainer componentContainer) {
        this.a = componentFactory;
        this.b = componentContainer;
    }

    public static Provider a(ComponentFactory componentFactory, ComponentContainer componentContainer) {
        return new zzk(componentFactory, componentContainer);
    }

    @Override
    public final Object get() {
        return zzj.access$1100(this.a, this.b);
    }
}
