package com.mivorio.dev887273.app1064086;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind: its clients reach the service through it.
 */
public class ServiceBinder extends Binder {
    public final WeakReference<Service> service;

    public ServiceBinder(Service service) {
        this.service = new WeakReference<>(service);
    }
}
