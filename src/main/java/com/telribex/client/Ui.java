package com.telribex.client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;

/** Shared colours, sizes and drawables of the code-built UI (dark cards, light text). */
final class Ui {
    static final int BG0 = 0xFF1E2228;          // dialog card / screen background
    static final int TEXT = 0xFFF1F3F6;         // primary text
    static final int DIM = 0xFFA9B0BB;          // secondary text
    static final int BLUE = 0xFF4D9BFF;         // primary action
    static final int FIELD_STROKE = 0xFF3A404A; // dividers, field outlines
    private static final int PRESSED = 0x40FFFFFF;

    private Ui() {}

    static int dp(Context c, float v) { return Math.round(dpf(c, v)); }

    static float dpf(Context c, float v) { return v * c.getResources().getDisplayMetrics().density; }

    /** A dialog body: the views stacked full width, inset like the dialog's text. */
    static LinearLayout pad(Context c, View... views) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 20), 0, dp(c, 20), dp(c, 12));
        for (View v : views) l.addView(v, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return l;
    }

    static GradientDrawable solid(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dpf(c, radiusDp));
        return g;
    }

    static GradientDrawable stroked(int fill, float radiusDp, int strokeColor, float strokeDp, Context c) {
        GradientDrawable g = solid(fill, radiusDp, c);
        g.setStroke(Math.max(1, dp(c, strokeDp)), strokeColor);
        return g;
    }

    static Drawable clickable(int color, float radiusDp, Context c) {
        return clickable(solid(color, radiusDp, c), radiusDp, c);
    }

    /** The drawable as it is, with a light veil over it while pressed. */
    static Drawable clickable(Drawable base, float radiusDp, Context c) {
        Drawable.ConstantState cs = base.getConstantState();
        Drawable under = cs != null ? cs.newDrawable() : base;
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_pressed},
                new LayerDrawable(new Drawable[]{under, solid(PRESSED, radiusDp, c)}));
        s.addState(new int[0], base);
        return s;
    }
}
