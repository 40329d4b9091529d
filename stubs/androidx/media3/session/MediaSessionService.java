// Stand-in for androidx.media3.session.MediaSessionService (AndroidX Media3): the service that holds the
// session its controllers connect to (by SessionToken); the session's player is released with the service.
package androidx.media3.session;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public abstract class MediaSessionService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        SessionPlayer.release(new ComponentName(this, getClass()));
        super.onDestroy();
    }
}
