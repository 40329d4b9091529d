/*
 * Chooses the transport by Android API level: 21 and above gets j4.e_2, and older versions get
 * j4.a_2, which is the only one that also receives the configuration.
 */
package transport;

import android.content.Context;
import android.os.Build;

import j4.a0_2;

import m4.a_2;

public abstract class PlatformSelector {

    static a0_2 selectTransport(Context context, k4.d_2 provider, j4.i_2 clock, a_2 configuration) {
        if (Build.VERSION.SDK_INT >= 21) {
            return new j4.e_2(context, provider, clock);
        } else {
            return new j4.a_2(context, provider, configuration, clock);
        }
    }

}
