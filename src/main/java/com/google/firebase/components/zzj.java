package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * Lazy provider. The private sentinel UNINITIALIZED marks "not yet created", so a null result is
 * still cached.
 */
final class zzj<T> implements Provider<T> {
    private static final Object UNINITIALIZED = new Object();
    private volatile Object instance = UNINITIALIZED;
    private volatile Provider<T> provider;

    zzj(ComponentFactory<T> componentFactory, ComponentContainer componentContainer) {
        this.provider = zzk.a(componentFactory, componentContainer);
    }

    static Object access$1100(ComponentFactory componentFactory, ComponentContainer componentContainer) {
        return componentFactory.create(componentContainer);
    }

    @Override
    public final T get() {
        Object obj = this.instance;
        // Creates the value once, on first use.
        if (obj == UNINITIALIZED) {
            // Checked again under the lock so concurrent first calls run the factory only once.
            synchronized (this) {
                obj = this.instance;
                if (obj == UNINITIALIZED) {
                    obj = this.provider.get();
                    this.instance = obj;
                    // Drops the factory provider once the value exists.
                    this.provider = null;
                }
            }
        }
        return (T) obj;
    }
}
