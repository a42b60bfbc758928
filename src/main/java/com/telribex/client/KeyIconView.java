package com.telribex.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.widget.ImageView;

/** One floating key: 0 = back, 1 = home, 2 = app switch, 3 = the collapsed dot. */
final class KeyIconView extends ImageView {
    private static final int[] ART = {
            R.drawable.key_back, R.drawable.key_home, R.drawable.key_recents, R.drawable.key_dot};
    private static final String[] WORD = {"返回", "主页", "多任务", null};

    private final String word;
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    KeyIconView(Context ctx, int kind) {
        super(ctx);
        int k = Math.max(0, Math.min(3, kind));
        word = WORD[k];
        setImageResource(ART[k]);
        setScaleType(ScaleType.FIT_CENTER);
        int p = Ui.dp(ctx, k == 3 ? 6 : 4);
        setPadding(p, p, p, p);
        if (word != null) setContentDescription(word);
        text.setColor(Ui.TEXT);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        setClickable(true);
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressed keys darken so the press shows on every kind.
        if (isPressed()) setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
        else clearColorFilter();
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (word == null) return;
        text.setTextSize(Math.min(getWidth(), getHeight()) * (word.length() > 2 ? 0.22f : 0.28f));
        c.drawText(word, getWidth() / 2f, getHeight() / 2f - (text.ascent() + text.descent()) / 2f, text);
    }
}
