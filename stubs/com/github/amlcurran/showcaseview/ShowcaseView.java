// Stand-in for com.github.amlcurran.showcaseview.ShowcaseView (ShowcaseView library, not on Maven
// Central): a one-off tip laid over the whole activity. It dims the screen except a circle round
// the target view and shows a title and a text, styled by the given style resource. Built with
// hideOnTouchOutside() a touch hides it; otherwise touches are blocked and reported.
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends RelativeLayout {
    private final Activity activity;
    private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView titleView;
    private final TextView textView;
    private final float radius;
    private Target target;
    private OnShowcaseEventListener listener;
    private boolean hideOnTouch;
    private boolean showing;

    ShowcaseView(Activity activity, int style) {
        super(activity);
        this.activity = activity;
        setWillNotDraw(false);
        setClickable(true);
        dimPaint.setColor(0xB0000000);
        float density = activity.getResources().getDisplayMetrics().density;
        radius = 48 * density;
        Context themed = style != 0 ? new ContextThemeWrapper(activity, style) : activity;
        LinearLayout texts = new LinearLayout(themed);
        texts.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (24 * density);
        texts.setPadding(pad, pad, pad, pad);
        titleView = new TextView(themed);
        titleView.setTextSize(20);
        textView = new TextView(themed);
        if (style == 0) {
            titleView.setTextColor(Color.WHITE);
            textView.setTextColor(Color.WHITE);
        }
        texts.addView(titleView);
        texts.addView(textView);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);
        addView(texts, lp);
    }

    public boolean isShowing() {
        return showing;
    }

    public void show() {
        if (showing) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showing = true;
        if (listener != null) {
            listener.onShowcaseViewShow(this);
        }
    }

    public void hide() {
        if (!showing) {
            return;
        }
        showing = false;
        if (listener != null) {
            listener.onShowcaseViewHide(this);
        }
        // The tip is removed at once with no fade, so onShowcaseViewDidHide follows
        // onShowcaseViewHide directly; ShowcaseView fades the tip out first and reports did-hide
        // after that animation.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        if (listener != null) {
            listener.onShowcaseViewDidHide(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path dim = new Path();
        dim.setFillType(Path.FillType.EVEN_ODD);
        dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (target != null) {
            Point p = target.getPoint();
            int[] own = new int[2];
            getLocationInWindow(own);
            dim.addCircle(p.x - own[0], p.y - own[1], radius, Path.Direction.CW);
        }
        canvas.drawPath(dim, dimPaint);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (hideOnTouch) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Any touch release hides the tip in this stub, wherever it lands; in
                // ShowcaseView, hideOnTouchOutside hides it only for touches outside the showcased
                // circle.
                hide();
            }
        } else if (listener != null) {
            listener.onShowcaseViewTouchBlocked(event);
        }
        // Every touch is consumed here, so none reaches the target through the circle, unlike
        // ShowcaseView, which lets touches inside the circle pass through.
        return true;
    }

    public static class Builder {
        private final Activity activity;
        private Target target;
        private CharSequence title;
        private CharSequence text;
        private int style;
        private OnShowcaseEventListener listener;
        private boolean hideOnTouch;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTarget(Target target) {
            this.target = target;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setStyle(int style) {
            this.style = style;
            return this;
        }

        public Builder setShowcaseEventListener(OnShowcaseEventListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder hideOnTouchOutside() {
            this.hideOnTouch = true;
            return this;
        }

        /** Makes the tip and shows it over the activity. */
        public ShowcaseView build() {
            ShowcaseView view = new ShowcaseView(activity, style);
            view.target = target;
            view.titleView.setText(title);
            view.textView.setText(text);
            view.listener = listener;
            view.hideOnTouch = hideOnTouch;
            view.show();
            return view;
        }
    }
}
