// Stand-in for androidx.media3.session.MediaBrowser (AndroidX Media3): a MediaController of a library
// session.
package androidx.media3.session;

import android.content.Context;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public class MediaBrowser extends MediaController {

    MediaBrowser(SessionToken token) {
        super(token);
    }

    public static final class Builder {
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.token = token;
        }

        /**
         * The future completes at once, without connecting, unlike Media3, whose future completes
         * only after the session connects.
         */
        public ListenableFuture<MediaBrowser> buildAsync() {
            return Futures.immediateFuture(new MediaBrowser(token));
        }
    }
}
