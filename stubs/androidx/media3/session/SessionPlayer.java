// Part of the AndroidX Media3 session stand-in: the player a session service holds for its controllers.
// It plays its playlist item after item with the platform MediaPlayer and reports to the controllers'
// listeners. An item that fails to play is skipped as if it had ended.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SessionPlayer {

    private static final Map<ComponentName, SessionPlayer> sessions = new HashMap<>();

    static synchronized SessionPlayer forToken(SessionToken token) {
        SessionPlayer player = sessions.get(token.serviceComponent);
        if (player == null) {
            player = new SessionPlayer(token.context);
            sessions.put(token.serviceComponent, player);
        }
        return player;
    }

    static synchronized void release(ComponentName serviceComponent) {
        SessionPlayer player = sessions.remove(serviceComponent);
        if (player != null) {
            player.clearMediaItems();
        }
    }

    private final Context context;
    private final List<MediaItem> items = new ArrayList<>();
    private final List<Player.Listener> listeners = new ArrayList<>();
    private int currentIndex;
    private int playbackState = Player.STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private MediaPlayer mediaPlayer;

    private SessionPlayer(Context context) {
        this.context = context;
    }

    synchronized void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    synchronized void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    private synchronized List<Player.Listener> listeners() {
        return new ArrayList<>(listeners);
    }

    void addMediaItem(MediaItem item) {
        items.add(item);
        if (items.size() == 1 && playbackState != Player.STATE_IDLE) {
            currentIndex = 0;
            notifyTransition(Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
            startCurrent();
        }
    }

    void removeMediaItem(int index) {
        if (index < 0 || index >= items.size()) {
            return;
        }
        items.remove(index);
        if (index < currentIndex) {
            currentIndex--;
        } else if (index == currentIndex) {
            if (currentIndex >= items.size()) {
                currentIndex = Math.max(0, items.size() - 1);
            }
            if (playbackState != Player.STATE_IDLE) {
                if (items.isEmpty()) {
                    releaseMediaPlayer();
                    setPlaybackState(Player.STATE_ENDED);
                } else {
                    notifyTransition(Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
                    startCurrent();
                }
            }
        }
    }

    void clearMediaItems() {
        items.clear();
        currentIndex = 0;
        releaseMediaPlayer();
        if (playbackState != Player.STATE_IDLE) {
            setPlaybackState(Player.STATE_ENDED);
        }
    }

    int getMediaItemCount() {
        return items.size();
    }

    MediaItem getMediaItemAt(int index) {
        return items.get(index);
    }

    /** Prepares when idle and starts over when ended, as a session does for a controller's play. */
    void play() {
        playWhenReady = true;
        if (playbackState == Player.STATE_IDLE || playbackState == Player.STATE_ENDED) {
            currentIndex = Math.min(currentIndex, Math.max(0, items.size() - 1));
            if (items.isEmpty()) {
                setPlaybackState(Player.STATE_ENDED);
            } else {
                startCurrent();
            }
        } else if (mediaPlayer != null && playbackState == Player.STATE_READY) {
            mediaPlayer.start();
            setPlaying(true);
        }
    }

    void pause() {
        playWhenReady = false;
        if (mediaPlayer != null && playing) {
            mediaPlayer.pause();
        }
        setPlaying(false);
    }

    void stop() {
        releaseMediaPlayer();
        setPlaybackState(Player.STATE_IDLE);
    }

    int getPlaybackState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playing;
    }

    private void startCurrent() {
        releaseMediaPlayer();
        setPlaybackState(Player.STATE_BUFFERING);
        MediaItem item = items.get(currentIndex);
        final MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnCompletionListener(m -> {
            if (m == mediaPlayer) {
                advance();
            }
        });
        // A media3 player would stop in the idle state and report a playback error to its
        // listeners, but here the error is only logged and playback moves on, so listeners see
        // just an automatic item transition or the ended state.
        mp.setOnErrorListener((m, what, extra) -> {
            if (m == mediaPlayer) {
                Log.w("SessionPlayer", "cannot play " + items.get(currentIndex) + ": " + what + "/" + extra);
                advance();
            }
            return true;
        });
        mp.setOnPreparedListener(m -> {
            if (m != mediaPlayer) {
                return;
            }
            setPlaybackState(Player.STATE_READY);
            if (playWhenReady) {
                m.start();
                setPlaying(true);
            }
        });
        try {
            if (item.localConfiguration == null) {
                throw new IllegalArgumentException("no uri");
            }
            mp.setDataSource(context, item.localConfiguration.uri);
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w("SessionPlayer", "cannot play " + item + ": " + e);
            advance();
        }
    }

    private void advance() {
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            notifyTransition(Player.MEDIA_ITEM_TRANSITION_REASON_AUTO);
            startCurrent();
        } else {
            releaseMediaPlayer();
            setPlaying(false);
            setPlaybackState(Player.STATE_ENDED);
        }
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            MediaPlayer mp = mediaPlayer;
            mediaPlayer = null;
            mp.release();
        }
        setPlaying(false);
    }

    private void notifyTransition(int reason) {
        MediaItem item = items.isEmpty() ? null : items.get(currentIndex);
        for (Player.Listener l : listeners()) {
            l.onMediaItemTransition(item, reason);
        }
    }

    private void setPlaybackState(int state) {
        if (playbackState == state) {
            return;
        }
        playbackState = state;
        for (Player.Listener l : listeners()) {
            l.onPlaybackStateChanged(state);
        }
    }

    private void setPlaying(boolean isPlaying) {
        if (playing == isPlaying) {
            return;
        }
        playing = isPlaying;
        for (Player.Listener l : listeners()) {
            l.onIsPlayingChanged(isPlaying);
        }
    }
}
