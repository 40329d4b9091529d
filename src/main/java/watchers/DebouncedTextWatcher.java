package watchers;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Calls back with the view's text once the text has stopped changing for the given delay; each
 * change restarts the wait.
 */
public class DebouncedTextWatcher implements TextWatcher {
    public interface Callback {
        void onText(CharSequence text);
    }

    private final TextView view;
    private final long delayMs;
    private final Callback callback;
    private final Runnable fire;

    public DebouncedTextWatcher(TextView view, long delayMs, Callback callback) {
        this.view = view;
        this.delayMs = delayMs;
        this.callback = callback;
        this.fire = () -> this.callback.onText(this.view.getText());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        view.removeCallbacks(fire);
        view.postDelayed(fire, delayMs);
    }
}
