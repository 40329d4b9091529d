// Stand-in for androidx.transition.Fade (AndroidX Transition): the platform Fade.
package androidx.transition;

public class Fade extends Transition {

    public Fade() {
        super(new android.transition.Fade());
    }
}
