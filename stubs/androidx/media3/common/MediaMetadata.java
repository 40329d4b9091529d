// Stand-in for androidx.media3.common.MediaMetadata (AndroidX Media3, not served as a jar on Maven
// Central): the descriptive fields of a media item.
package androidx.media3.common;

public final class MediaMetadata {

    public final CharSequence artist;
    public final CharSequence displayTitle;
    public final CharSequence subtitle;

    private MediaMetadata(Builder builder) {
        artist = builder.artist;
        displayTitle = builder.displayTitle;
        subtitle = builder.subtitle;
    }

    public static final class Builder {
        private CharSequence artist;
        private CharSequence displayTitle;
        private CharSequence subtitle;

        public Builder setArtist(CharSequence artist) {
            this.artist = artist;
            return this;
        }

        public Builder setDisplayTitle(CharSequence displayTitle) {
            this.displayTitle = displayTitle;
            return this;
        }

        public Builder setSubtitle(CharSequence subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public MediaMetadata build() {
            return new MediaMetadata(this);
        }
    }
}
