// Stand-in for androidx.media3.session.MediaController (AndroidX Media3): a Player that controls the
// session held for its SessionToken; every controller of one token controls the same player.
package androidx.media3.session;

import android.content.Context;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

public class MediaController implements Player {

    private final SessionPlayer session;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean released;

    MediaController(SessionToken token) {
        session = SessionPlayer.forToken(token);
    }

    public static final class Builder {
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.token = token;
        }

        public ListenableFuture<MediaController> buildAsync() {
            // The future completes at once, without connecting, unlike Media3, whose future
            // completes only after the controller connects.
            return Futures.immediateFuture(new MediaController(token));
        }
    }

    /** Releases the controller if it was built; cancels the build otherwise. */
    public static void releaseFuture(Future<? extends MediaController> controllerFuture) {
        if (controllerFuture.cancel(true)) {
            return;
        }
        try {
            controllerFuture.get().release();
        } catch (Exception e) {
            // a failed build left nothing to release
        }
    }

    public void release() {
        if (released) {
            return;
        }
        released = true;
        for (Listener l : listeners) {
            session.removeListener(l);
        }
        listeners.clear();
    }

    @Override
    public void addListener(Listener listener) {
        if (!released) {
            listeners.add(listener);
            session.addListener(listener);
        }
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
        session.removeListener(listener);
    }

    /**
     * This call and those below reach the session even after release and from any thread. Media3
     * instead ignores them once the controller is disconnected and throws off the application
     * thread.
     */
    @Override
    public void addMediaItem(MediaItem mediaItem) {
        session.addMediaItem(mediaItem);
    }

    @Override
    public void removeMediaItem(int index) {
        session.removeMediaItem(index);
    }

    @Override
    public void clearMediaItems() {
        session.clearMediaItems();
    }

    @Override
    public int getMediaItemCount() {
        return session.getMediaItemCount();
    }

    @Override
    public MediaItem getMediaItemAt(int index) {
        return session.getMediaItemAt(index);
    }

    @Override
    public void play() {
        session.play();
    }

    @Override
    public void pause() {
        session.pause();
    }

    @Override
    public void stop() {
        session.stop();
    }

    @Override
    public int getPlaybackState() {
        return session.getPlaybackState();
    }

    @Override
    public boolean isPlaying() {
        return session.isPlaying();
    }
}
