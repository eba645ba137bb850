package com.LorvoBex.sansinternet;

import android.os.Binder;

/**
 * Handed to bound clients so they can call the service directly.
 * @param <T> The type of the service.
 */
public class AudioCacheBinder<T> extends Binder {
    private final T service;

    AudioCacheBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
