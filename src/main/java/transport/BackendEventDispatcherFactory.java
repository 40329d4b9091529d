/*
 * Builds BackendEventDispatcher instances from five providers, one per constructor argument. get()
 * asks each provider for its value, casts it to the parameter type and passes all five to
 * newBackendDispatcher, so every call yields a new dispatcher. A provider that returns the wrong
 * type fails with ClassCastException. create wraps five providers in a factory, while
 * newBackendDispatcher builds a dispatcher straight from values.
 */
package transport;

import e4.b_2;

import j4.a0_2;

import w8.a_2;

import java.util.concurrent.Executor;

public final class BackendEventDispatcherFactory implements b_2 {

    private final a_2 executorProvider;
    private final a_2 registryProvider;
    private final a_2 transportProvider;
    private final a_2 storeProvider;
    private final a_2 schedulerProvider;

    public BackendEventDispatcherFactory(
            a_2 executorProvider,
            a_2 registryProvider,
            a_2 transportProvider,
            a_2 storeProvider,
            a_2 schedulerProvider) {
        this.executorProvider = executorProvider;
        this.registryProvider = registryProvider;
        this.transportProvider = transportProvider;
        this.storeProvider = storeProvider;
        this.schedulerProvider = schedulerProvider;
    }

    public static BackendEventDispatcherFactory create(a_2 executorProvider, a_2 registryProvider, a_2 transportProvider, a_2 storeProvider, a_2 schedulerProvider) {
        return new BackendEventDispatcherFactory(
                executorProvider, registryProvider, transportProvider, storeProvider, schedulerProvider);
    }

    public static BackendEventDispatcher newBackendDispatcher(Executor executor, d4.e_2 registry, a0_2 transport, k4.d_2 eventStore, l4.b_2 eventScheduler) {
        return new BackendEventDispatcher(executor, registry, transport, eventStore, eventScheduler);
    }

    @Override
    public BackendEventDispatcher get() {
        // The order here must match the dispatcher constructor: executor, registry, transport,
        // store, scheduler.
        return newBackendDispatcher(
                (Executor) executorProvider.get(),
                (d4.e_2) registryProvider.get(),
                (a0_2) transportProvider.get(),
                (k4.d_2) storeProvider.get(),
                (l4.b_2) schedulerProvider.get());
    }
}
