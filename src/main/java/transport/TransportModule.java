/*
 * Supplies the clock by passing the configuration to j4.i_2.f.
 */
package transport;

import m4.a_2;

public abstract class TransportModule {

    static j4.i_2 provideClock(a_2 configuration) {
        return j4.i_2.f(configuration);
    }

}
