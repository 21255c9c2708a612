/**
 * Stand-in for android-simple-tooltip's SimpleTooltip: shows the text in a PopupWindow beside
 * the anchor view, and any touch dismisses it. No overlay is drawn.
 */
package io.github.douglasjunior.androidSimpleTooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class SimpleTooltip {
    private final View anchorView;
    private final int gravity;
    private final PopupWindow popup;

    private SimpleTooltip(Builder builder) {
        anchorView = builder.anchorView;
        gravity = builder.gravity;
        TextView textView = new TextView(builder.context);
        textView.setText(builder.textRes);
        textView.setTextColor(Color.WHITE);
        textView.setPadding(24, 16, 24, 16);
        popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        // animated(true) only picks the platform's dialog window animation here, where the library
        // keeps the tooltip moving in a repeating animation.
        popup.setAnimationStyle(builder.animated ? android.R.style.Animation_Dialog : 0);
        popup.setOutsideTouchable(true);
        popup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                popup.dismiss();
                return true;
            }
        });
    }

    /**
     * Places the popup flush against the anchor, with no arrow or margin, where the library's
     * tooltip draws an arrow toward the anchor by default.
     */
    public void show() {
        View content = popup.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = content.getMeasuredWidth();
        int height = content.getMeasuredHeight();
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        int x = location[0] + (anchorView.getWidth() - width) / 2;
        int y = location[1] + (anchorView.getHeight() - height) / 2;
        if (gravity == Gravity.START || gravity == Gravity.LEFT) {
            x = location[0] - width;
        } else if (gravity == Gravity.END || gravity == Gravity.RIGHT) {
            x = location[0] + anchorView.getWidth();
        } else if (gravity == Gravity.TOP) {
            y = location[1] - height;
        } else {
            y = location[1] + anchorView.getHeight();
        }
        popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, x, y);
    }

    public static class Builder {
        private final Context context;
        private View anchorView;
        private int textRes;
        private int gravity = Gravity.BOTTOM;
        private boolean animated;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder anchorView(View anchorView) {
            this.anchorView = anchorView;
            return this;
        }

        /**
         * Takes only a string resource here, where the library's Builder also accepts a
         * CharSequence.
         */
        public Builder text(int textRes) {
            this.textRes = textRes;
            return this;
        }

        public Builder gravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder animated(boolean animated) {
            this.animated = animated;
            return this;
        }

        public Builder transparentOverlay(boolean transparentOverlay) {
            // No overlay is drawn either way.
            return this;
        }

        public SimpleTooltip build() {
            return new SimpleTooltip(this);
        }
    }
}
