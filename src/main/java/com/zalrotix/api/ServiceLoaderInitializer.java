package com.zalrotix.api;

/**
 * Makes ServiceLoader look up the SDK's service modules with the class loader that loaded the SDK,
 * whatever the calling thread's context class loader is.
 */
final class ServiceLoaderInitializer implements Runnable {

    @Override
    public void run() {
        Thread.currentThread().setContextClassLoader(GeofencingSdk.class.getClassLoader());
    }
}
