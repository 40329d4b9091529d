// Stand-in for com.google.android.material.snackbar.Snackbar (Material Components, not on Maven
// Central): a short message bar with an optional action button, shown at the bottom of the
// nearest content frame above the given view, and taken away after its duration (in ms) or when
// the action is tapped.
package com.google.android.material.snackbar;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
    private static final int DEFAULT_DURATION_MS = 2750;

    private final ViewGroup parent;
    private final LinearLayout view;
    private final int duration;
    private final Runnable dismissRunnable = this::dismiss;

    private Snackbar(ViewGroup parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setBackgroundColor(0xFF323232);
        view.setPadding(2 * pad, pad, pad, pad);
        TextView message = new TextView(context);
        message.setTextColor(Color.WHITE);
        message.setText(text);
        view.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    public static Snackbar make(View view, CharSequence text, int duration) {
        ViewGroup parent = findSuitableParent(view);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        return new Snackbar(parent, text, duration);
    }

    /**
     * Material also stops at a CoordinatorLayout, and with no FrameLayout above the view it
     * returns null so make throws; here the given view itself is used if it is a ViewGroup.
     */
    private static ViewGroup findSuitableParent(View view) {
        ViewGroup fallback = null;
        View current = view;
        while (current != null) {
            if (current instanceof FrameLayout) {
                if (current.getId() == android.R.id.content) {
                    return (ViewGroup) current;
                }
                fallback = (ViewGroup) current;
            }
            ViewParent p = current.getParent();
            current = p instanceof View ? (View) p : null;
        }
        if (fallback == null && view instanceof ViewGroup) {
            fallback = (ViewGroup) view;
        }
        return fallback;
    }

    public Snackbar setAction(CharSequence text, View.OnClickListener listener) {
        Button action = new Button(parent.getContext());
        action.setText(text);
        action.setTextColor(0xFF80CBC4);
        action.setBackgroundColor(Color.TRANSPARENT);
        action.setOnClickListener(v -> {
            listener.onClick(v);
            dismiss();
        });
        view.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public void show() {
        if (view.getParent() == null) {
            ViewGroup.LayoutParams lp;
            if (parent instanceof FrameLayout) {
                lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            } else {
                lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            parent.addView(view, lp);
        }
        view.removeCallbacks(dismissRunnable);
        // Any duration of zero or less gives 2750 ms, so LENGTH_SHORT (-1) lasts as long as
        // LENGTH_LONG, and LENGTH_INDEFINITE (-2) still hides; Material uses 1500 ms for short and
        // keeps indefinite bars.
        view.postDelayed(dismissRunnable, duration > 0 ? duration : DEFAULT_DURATION_MS);
    }

    public void dismiss() {
        view.removeCallbacks(dismissRunnable);
        if (view.getParent() == parent) {
            parent.removeView(view);
        }
    }
}
