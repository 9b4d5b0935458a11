package com.zalrotix.api.internal.module;

/**
 * Runs the initializer that prepares the lookup of service modules, once.
 */
public final class ModuleRegistry {

    private static Runnable initializer;

    private ModuleRegistry() {
    }

    public static synchronized void register(final Runnable moduleInitializer) {
        if (initializer == null) {
            initializer = moduleInitializer;
            moduleInitializer.run();
        }
    }
}
