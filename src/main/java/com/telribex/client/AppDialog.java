package com.telribex.client;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A small modal dialog presented as a rounded card over a dimmed backdrop.
 */
final class AppDialog {

    /**
     * A null handler counts as true, so the dialog closes.
     */
    interface Click { /** @return true to dismiss the dialog after running */ boolean run(); }

    private static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;

    private final Context ctx;
    private final Dialog dlg;
    private final LinearLayout root;
    private LinearLayout btnRow;
    private boolean cancelable = true, cancelOutside = true;

    private AppDialog(Context ctx, String title, View body) {
        this.ctx = ctx;
        dlg = new Dialog(ctx);
        // Must happen before setContentView; the window rejects feature requests once content is
        // set.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Ui.solid(Ui.BG0, 20, ctx));
        if (!TextUtils.isEmpty(title)) {
            TextView t = new TextView(ctx);
            t.setText(title);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            t.setTextColor(Ui.TEXT);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setPadding(dp(20), dp(18), dp(20), dp(12));
            root.addView(t, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        if (body != null) {
            BodyScroll scroll = new BodyScroll(ctx);
            // cap the body height so a tall body can't push the window off screen
            scroll.maxH = (int) (ctx.getResources().getDisplayMetrics().heightPixels * 0.62f);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.setClipToPadding(false);
            scroll.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
            // The weight lets a short window shrink the scroller rather than the button row.
            root.addView(scroll, new LinearLayout.LayoutParams(MATCH, WRAP, 1f));
        }
        dlg.setContentView(root);
    }

    static AppDialog create(Context ctx, String title, View body) {
        return new AppDialog(ctx, title, body);
    }

    static AppDialog text(Context ctx, String title, String message) {
        return new AppDialog(ctx, title, messageView(ctx, message));
    }

    /** The dialog's prose style, exposed so other dialogs can reuse it. */
    static TextView messageView(Context ctx, String message) {
        TextView tv = new TextView(ctx);
        tv.setText(message);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        tv.setTextColor(Ui.DIM);
        tv.setLineSpacing(Ui.dp(ctx, 5), 1f);
        tv.setPadding(Ui.dp(ctx, 20), 0, Ui.dp(ctx, 20), Ui.dp(ctx, 16));
        return tv;
    }

    /** The dialog's list container; {@link #menuItem} rows slot into it. */
    static LinearLayout menu(Context ctx) {
        LinearLayout l = new LinearLayout(ctx);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(0, 0, 0, Ui.dp(ctx, 6));
        return l;
    }

    /** A tappable list row in the given text colour. Caller adds it to a {@link #menu} and
     *  dismisses the dialog from {@code onClick} if appropriate. */
    static View menuItem(Context ctx, String label, int color, View.OnClickListener onClick) {
        TextView t = new TextView(ctx);
        t.setText(label);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setPadding(Ui.dp(ctx, 20), Ui.dp(ctx, 15), Ui.dp(ctx, 20), Ui.dp(ctx, 15));
        t.setBackground(Ui.clickable(Color.TRANSPARENT, 0, ctx));
        t.setOnClickListener(onClick);
        t.setLayoutParams(new LinearLayout.LayoutParams(MATCH, WRAP));
        return t;
    }

    /** Add a button on the right of the action row. Clicking it closes the dialog unless the
     *  handler returns false. */
    AppDialog button(String label, boolean primary, Click onClick) {
        if (btnRow == null) {
            View divider = new View(ctx);
            divider.setBackgroundColor(Ui.FIELD_STROKE);
            // The max keeps the divider at least 1 px on low-density screens where dp(1) could
            // round to 0.
            root.addView(divider, new LinearLayout.LayoutParams(MATCH, Math.max(1, dp(1))));
            btnRow = new LinearLayout(ctx);
            btnRow.setOrientation(LinearLayout.HORIZONTAL);
            // Buttons are added left to right, so the first one added ends up leftmost of the
            // right-aligned group.
            btnRow.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            btnRow.setPadding(dp(10), dp(8), dp(10), dp(8));
            root.addView(btnRow, new LinearLayout.LayoutParams(MATCH, WRAP));
        }
        TextView b = new TextView(ctx);
        b.setText(label);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        b.setTextColor(primary ? Ui.BLUE : Ui.DIM);
        b.setGravity(Gravity.CENTER);
        b.setTypeface(Typeface.DEFAULT, primary ? Typeface.BOLD : Typeface.NORMAL);
        b.setPadding(dp(16), dp(10), dp(16), dp(10));
        b.setBackground(Ui.clickable(0, 12, ctx));
        b.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Runs the handler first; a false result keeps the dialog open.
                boolean close = (onClick == null) || onClick.run();
                if (close) dismiss();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
        // Spacing between neighbouring buttons.
        lp.leftMargin = dp(4);
        btnRow.addView(b, lp);
        return this;
    }

    AppDialog cancelable(boolean v) { cancelable = v; return this; }
    AppDialog cancelOnOutside(boolean v) { cancelOutside = v; return this; }

    void dismiss() {
        // Safe to call when not showing; a failure from a window that is already gone is
        // swallowed.
        try { if (dlg.isShowing()) dlg.dismiss(); } catch (Exception ignored) {}
    }

    AppDialog show() {
        // The flags are applied here, so cancelable() and cancelOnOutside() only take effect when
        // called before show().
        dlg.setCanceledOnTouchOutside(cancelOutside);
        dlg.setCancelable(cancelable);
        Window w = dlg.getWindow();
        if (w != null) {
            // A transparent window background lets the rounded root background show instead of the
            // default dialog frame.
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Dim the screen behind the dialog.
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            w.setDimAmount(0.58f);
            // The window resizes around the keyboard instead of being covered by it.
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
            WindowManager.LayoutParams lp = w.getAttributes();
            // Example: on a 360 dp wide screen the card is min(328, 420) = 328 dp wide.
            lp.width = Math.min(screenW - dp(32), dp(420));
            // Wrap the height; only the body scroller is constrained, so the title and action
            // row remain reachable.
            lp.height = WRAP;
            lp.gravity = Gravity.CENTER;
            w.setAttributes(lp);
        }
        dlg.show();
        return this;
    }

    private int dp(float v) { return Ui.dp(ctx, v); }

    /** A dialog body scroller that always gets a finite viewport. */
    private static final class BodyScroll extends ScrollView {
        int maxH;
        BodyScroll(Context c) { super(c); }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int h = heightMeasureSpec;
            if (maxH > 0 && (MeasureSpec.getMode(h) == MeasureSpec.UNSPECIFIED
                    || MeasureSpec.getSize(h) > maxH)) {
                // AT_MOST lets a short body wrap while a tall one is limited to maxH and scrolls.
                // With maxH 0, or a parent limit below maxH, the parent's spec is used unchanged.
                h = MeasureSpec.makeMeasureSpec(maxH, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, h);
        }
    }
}
