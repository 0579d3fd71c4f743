package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Lazy provider. The private sentinel a marks "not yet created", so a null result is still cached.
 */
final class zzj<T> implements Provider<T> {
    private static final Object a = new Object();
    private volatile Object b = a;
    private volatile Provider<T> c;

    zzj(ComponentFactory<T> componentFactory, ComponentContainer componentContainer) {
        this.c = zzk.a(componentFactory, componentContainer);
    }

    static Object access$1100(ComponentFactory componentFactory, ComponentContainer componentContainer) {
        return componentFactory.create(componentContainer);
    }

    @Override
    public final T get() {
        Object obj = this.b;
        // Creates the value once, on first use.
        if (obj == a) {
            // Checked again under the lock so concurrent first calls run the factory only once.
            synchronized (this) {
                obj = this.b;
                if (obj == a) {
                    obj = this.c.get();
                    this.b = obj;
                    // Drops the factory provider once the value exists.
                    this.c = null;
                }
            }
        }
        return (T) obj;
    }
}
