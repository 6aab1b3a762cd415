/*
 * Gives a client bound in the same process a direct reference to the service object it was built
 * with.
 */
package com.quavebex.koplorel;

import android.os.Binder;

/**
 * The binder a service returns from onBind; a client in the same process gets the service from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
