/*
 * Carries a service object inside a binder so that a bound client can call the service directly;
 * getService returns the instance given at construction.
 */
package com.obvivio.soysongaudioluna;

import android.os.Binder;

/**
 * Binder that hands a bound client the service it wraps.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return this.service;
    }
}
