// Stand-in for androidx.media3.common.Tracks (AndroidX Media3): the tracks of the current item (the
// stand-in player reports none).
package androidx.media3.common;

public final class Tracks {

    public static final Tracks EMPTY = new Tracks();

    private Tracks() {
    }

    @Override
    public String toString() {
        return "Tracks[]";
    }
}
