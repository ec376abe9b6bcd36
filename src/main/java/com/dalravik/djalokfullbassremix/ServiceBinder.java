/*
 * Keeps one service reference for the binder's whole life; getService returns that same instance
 * every time, typed as T.
 */
package com.dalravik.djalokfullbassremix;

import android.os.Binder;

/**
 * What a local service returns from onBind: it hands the bound client the service itself.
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
