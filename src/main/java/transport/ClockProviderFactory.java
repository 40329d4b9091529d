/*
 * get() fetches the configuration from its provider, passes it to TransportModule.provideClock,
 * and sends the result through e4.d_2.c with a fixed message before returning it.
 */
package transport;

import e4.b_2;

import w8.a_2;

public final class ClockProviderFactory implements b_2 {

    private final a_2 provider;

    public ClockProviderFactory(a_2 provider) {
        this.provider = provider;
    }

    public static j4.i_2 provideInstance(m4.a_2 configuration) {
        return (j4.i_2)e4.d_2.c(TransportModule.provideClock(configuration), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ClockProviderFactory create(a_2 provider) {
        return new ClockProviderFactory(provider);
    }

    @Override
    public j4.i_2 get() {
        return provideInstance((m4.a_2)provider.get());
    }

}
