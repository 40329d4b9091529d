/*
 * Provider-backed factory for the transport. get() pulls the context, event store, clock and
 * settings from its four providers, casts them and passes them to provideTransport. That method
 * delegates to PlatformSelector.selectTransport, so the API level picks the concrete class, and
 * sends the result through e4.d_2.c. Each get() builds a new transport.
 */
package transport;

import android.content.Context;

import e4.b_2;

import j4.a0_2;

import w8.a_2;

public final class PlatformTransportFactory implements b_2 {

    private final a_2 contextProvider;
    private final a_2 storeProvider;
    private final a_2 clockProvider;
    private final a_2 settingsProvider;

    public PlatformTransportFactory(a_2 contextProvider, a_2 storeProvider, a_2 clockProvider, a_2 settingsProvider) {
        this.contextProvider = contextProvider;
        this.storeProvider = storeProvider;
        this.clockProvider = clockProvider;
        this.settingsProvider = settingsProvider;
    }

    public static PlatformTransportFactory create(a_2 contextProvider, a_2 storeProvider, a_2 clockProvider, a_2 settingsProvider) {
        return new PlatformTransportFactory(contextProvider, storeProvider, clockProvider, settingsProvider);
    }

    /**
     * The configuration argument reaches only the transport built below API level 21.
     */
    public static a0_2 provideTransport(Context context, k4.d_2 eventStore, j4.i_2 clock, m4.a_2 configuration) {
        return (a0_2)e4.d_2.c(PlatformSelector.selectTransport(context, eventStore, clock, configuration), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public a0_2 get() {
        return provideTransport((Context)contextProvider.get(), (k4.d_2)storeProvider.get(), (j4.i_2)clockProvider.get(), (m4.a_2)settingsProvider.get());
    }
}
