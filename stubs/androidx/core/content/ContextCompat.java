// Stand-in for androidx.core.content.ContextCompat (AndroidX Core, not served as a jar on Maven Central):
// hands on to the Context methods of the platform.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.Executor;

public class ContextCompat {

    protected ContextCompat() {
    }

    public static void startActivity(Context context, Intent intent, Bundle options) {
        context.startActivity(intent, options);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static Executor getMainExecutor(Context context) {
        return context.getMainExecutor();
    }
}
