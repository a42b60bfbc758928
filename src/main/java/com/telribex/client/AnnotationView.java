package com.telribex.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent view drawn on top of the stream. While an annotation tool is active it captures
 * touches and draws the arrow locally; every stroke update is also passed to the {@link Sink}
 * as normalized 0-65535 coordinates relative to the video content rect.
 */
final class AnnotationView extends View {

    static final int TOOL_NONE = 0;
    static final int TOOL_ARROW = 1;
    static final int TOOL_CLEAR = 3;

    interface Sink {
        /** The rect of the video content in view px. */
        Rect contentRect();
        /** action: 0 = start, 1 = update, 2 = end. */
        void onAnnotate(int tool, int action, int x1, int y1, int x2, int y2);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Sink sink;
    private int tool = TOOL_NONE;
    private boolean hasArrow, drawing;
    private float sx, sy, cx, cy; // view px: start and current end

    AnnotationView(Context context, Sink sink) {
        super(context);
        this.sink = sink;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFFFF3B30); // red
        shadow.setStyle(Paint.Style.STROKE);
        shadow.setStrokeCap(Paint.Cap.ROUND);
        shadow.setStrokeJoin(Paint.Join.ROUND);
        shadow.setColor(0x99000000);
    }

    void setTool(int t) {
        tool = t;
        if (t == TOOL_NONE) drawing = false;
        invalidate();
    }

    int tool() { return tool; }

    void clearLocal() { hasArrow = false; drawing = false; invalidate(); }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Returning false leaves touches to the views below, so the stream stays usable while no
        // tool is active.
        if (tool == TOOL_NONE) return false;
        float x = e.getX(), y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                drawing = true; hasArrow = true;
                cx = sx = x; cy = sy = y;
                send(0); // start
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move with no down seen by this view is ignored, for example when a tool was
                // switched on mid-gesture.
                if (!drawing) return true;
                cx = x; cy = y;
                send(1); // update
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!drawing) return true;
                cx = x; cy = y;
                send(2); // end
                // hasArrow stays true, so onDraw keeps showing the finished arrow until clearLocal().
                drawing = false; // the local arrow stays drawn until cleared
                invalidate();
                return true;
            default:
                return true;
        }
    }

    // ===== cross-viewer sync =====

    private void send(int action) {
        // A failing sink must never break touch handling; the local arrow is still drawn.
        try {
            Rect cr = sink.contentRect();
            // With no usable content rect nothing is sent, but the stroke is still drawn locally.
            if (cr == null || cr.width() <= 0 || cr.height() <= 0) return;
            // normalize through the video content rect so the coordinates don't depend on
            // this view's size
            int nx1 = norm(sx, cr.left, cr.width());
            int ny1 = norm(sy, cr.top, cr.height());
            int nx2 = norm(cx, cr.left, cr.width());
            int ny2 = norm(cy, cr.top, cr.height());
            sink.onAnnotate(tool, action, nx1, ny1, nx2, ny2);
        } catch (Throwable ignored) {}
    }

    /**
     * Points outside the content rect clamp to 0 or 65535. Example: left 100, width 800, x 500 →
     * 400/800*65535 = 32767.5 → 32768.
     */
    private static int norm(float v, int origin, int extent) {
        return Math.max(0, Math.min(65535, Math.round((v - origin) / extent * 65535f)));
    }

    @Override
    protected void onDraw(Canvas c) {
        if (!hasArrow) return;
        int w = getWidth(), h = getHeight();
        if (w <= 0 || h <= 0) return;
        // Scales with the view, e.g. 1080 px short side → 6.48 px, never below 4 px.
        float sw = Math.max(4, Math.min(w, h) * 0.006f);
        paint.setStrokeWidth(sw);
        // The shadow is 3 px wider and drawn first, so it outlines the red line.
        shadow.setStrokeWidth(sw + 3f);
        c.drawLine(sx, sy, cx, cy, shadow);
        c.drawLine(sx, sy, cx, cy, paint);
        // arrow head at the end point
        double dx = cx - sx, dy = cy - sy;
        double len = Math.hypot(dx, dy);
        // Below 4 px the direction from atan2 is unstable, so only the line is drawn.
        if (len < 4) return;
        double ang = Math.atan2(dy, dx);
        float head = Math.max(16f, Math.min(w, h) * 0.045f);
        // Each barb is 0.45 rad off the shaft and points back from the end point.
        double a1 = ang - 0.45, a2 = ang + 0.45;
        float hx1 = (float) (cx - head * Math.cos(a1)), hy1 = (float) (cy - head * Math.sin(a1));
        float hx2 = (float) (cx - head * Math.cos(a2)), hy2 = (float) (cy - head * Math.sin(a2));
        c.drawLine(cx, cy, hx1, hy1, shadow);
        c.drawLine(cx, cy, hx2, hy2, shadow);
        c.drawLine(cx, cy, hx1, hy1, paint);
        c.drawLine(cx, cy, hx2, hy2, paint);
    }
}
