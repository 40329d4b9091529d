// Stand-in for androidx.media3.common.MediaItem (AndroidX Media3): an id, its metadata and where to play
// it from.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {

    public static final class LocalConfiguration {
        public final Uri uri;

        LocalConfiguration(Uri uri) {
            this.uri = uri;
        }
    }

    public final String mediaId;
    public final MediaMetadata mediaMetadata;
    public final LocalConfiguration localConfiguration;

    private MediaItem(String mediaId, MediaMetadata mediaMetadata, LocalConfiguration localConfiguration) {
        this.mediaId = mediaId;
        this.mediaMetadata = mediaMetadata;
        this.localConfiguration = localConfiguration;
    }

    @Override
    public String toString() {
        return "MediaItem{" + mediaId + ", " + (localConfiguration == null ? null : localConfiguration.uri) + "}";
    }

    public static final class Builder {
        private String mediaId = "";
        private MediaMetadata mediaMetadata = new MediaMetadata.Builder().build();
        private Uri uri;

        public Builder setMediaId(String mediaId) {
            this.mediaId = mediaId;
            return this;
        }

        public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
            return this;
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public MediaItem build() {
            return new MediaItem(mediaId, mediaMetadata, uri == null ? null : new LocalConfiguration(uri));
        }
    }
}
