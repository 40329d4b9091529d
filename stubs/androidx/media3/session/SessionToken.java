// Stand-in for androidx.media3.session.SessionToken (AndroidX Media3, not served as a jar on Maven
// Central): names the session service that controllers connect to.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;

public final class SessionToken {

    final Context context;
    final ComponentName serviceComponent;

    public SessionToken(Context context, ComponentName serviceComponent) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.serviceComponent = serviceComponent;
    }

    public String getPackageName() {
        return serviceComponent.getPackageName();
    }

    @Override
    public String toString() {
        return "SessionToken{" + serviceComponent.flattenToShortString() + "}";
    }
}
