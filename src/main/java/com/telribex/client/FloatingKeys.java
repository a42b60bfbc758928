package com.telribex.client;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A floating, draggable cluster of function keys placed inside a {@code FrameLayout}.
 *
 * <p>This view handles the collapse / expand state machine and drag positioning:</p>
 * <ul>
 *   <li>Collapsed: shows just a small round dot.</li>
 *   <li>Expanded (tap the dot): shows the keys; auto-collapses a few seconds after
 *       inactivity.</li>
 *   <li>Long-press and drag: move the cluster to any position in the parent.</li>
 *   <li>Plain tap: expand / collapse. Released drag: snap to the nearer side edge.</li>
 * </ul>
 *
 * A touch is intercepted only after a long press starts a drag, so short taps remain
 * ordinary clicks. While a drag is active all touches go to this view until release.
 */
public class FloatingKeys extends LinearLayout {

    /** When true, the safe rect is sized for the collapsed dot only. */
    private static final boolean LIMIT_TO_CONTENT = false;

    /** The view whose rect must remain outside the bubble, or null. */
    private View avoidView;

    /** A finger must stay down this long before it becomes a drag (vs. a tap). */
    private static final long  LONG_PRESS_MS = 320;
    /** Time to auto-collapse after the last interaction. */
    private static final long  AUTO_COLLAPSE_MS = 3200;
    /** Delay before collapsing after a key fires. */
    private static final long  COLLAPSE_AFTER_KEY_MS = 140;
    private static final long  SNAP_MS = 200;

    /** Size of the round dot button (dp). */
    private static final int DOT_DP = 32;
    private static final int KEY_DP = 46;
    private static final int EDGE_DP = 10;
    private static final int PAD_DP = 7;

    // --- wiring -------------------------------------------------------------
    private final SharedPreferences prefs;
    private final String key;          // prefs key prefix for the saved position
    private final View dot;            // collapsed dot button
    private final int slop;
    private final int dotPx;
    private final int edgePadPx;
    private final Handler handler = new Handler(Looper.getMainLooper());

    // --- state --------------------------------------------------------------
    private boolean expanded, dragging, pressPending, moved;
    private long expandAt;
    private float downRawX, downRawY;
    private int startLeft, startTop;   // margins at drag start
    /** Last applied layout margins; -1 until the cluster has been positioned. */
    private int lastLeft = -1, lastTop = -1;
    private int lastParentW = -1, lastParentH = -1;
    /**
     * Position of the collapsed dot's CENTRE, as a fraction of the parent's width and
     * height. The centre is used rather than a corner because the cluster's width
     * changes when the keys expand.
     */
    private float cx = 0.5f, cy = 1f;           // cx default 0.5, cy default bottom (1.0)
    private boolean hasSaved;                   // true once a position has been saved

    /** Supplies the visible content rect; stored, not used for placement. */
    public interface ContentBounds { void getVisibleRect(Rect out); }
    private ContentBounds contentBounds;
    private final int[] screenLoc = new int[2];    // reusable for screen→view mapping
    private final Rect   probe    = new Rect();
    private final Rect   clipped  = new Rect();
    private boolean needReanchor;                  // re-place on the next layout pass
    private boolean placed;                         // first geometry placement scheduled
    private ValueAnimator snapAnim;

    // ------------------------------------------------------------------------

    private final Runnable longPress = new Runnable() {
        @Override public void run() {
            // The runnable can still run after the press ended if it was already dequeued, so the
            // flag decides, not the callback's presence.
            if (!pressPending) return;
            pressPending = false;
            // A running snap would otherwise keep rewriting the position during the drag.
            cancelSnap();
            dragging = true;
            // Until the first applyPosition, lastLeft and lastTop are −1, so the drag starts from
            // whatever margins the layout params hold.
            startLeft = lastLeft >= 0 ? lastLeft : marginLeft();
            startTop  = lastTop >= 0 ? lastTop : marginTop();
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            animate().alpha(0.85f).setDuration(80).start();
        }
    };

    private final Runnable autoCollapse = new Runnable() {
        @Override public void run() {
            if (expanded && !dragging) collapse();
        }
    };

    private final Runnable placeTask = new Runnable() {
        @Override public void run() {
            if (!dragging) place();
        }
    };

    private final Runnable collapseAfterKey = new Runnable() {
        @Override public void run() {
            if (!dragging) collapse();
        }
    };

    /**
     * @param ctx   context.
     * @param prefs app preferences holding the saved {@code cx}/{@code cy}.
     * @param key   prefix for the saved position.
     */
    public FloatingKeys(Context ctx, SharedPreferences prefs, String key) {
        super(ctx);
        this.prefs = prefs;
        this.key = key;
        this.slop = ViewConfiguration.get(ctx).getScaledTouchSlop();
        this.dotPx = Ui.dp(ctx, DOT_DP);
        this.edgePadPx = Ui.dp(ctx, 18);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int p = Ui.dp(ctx, PAD_DP);
        setPadding(p, p, p, p);
        setClickable(true);

        dot = new KeyIconView(ctx, 3);
        dot.setLayoutParams(new LinearLayout.LayoutParams(dotPx, dotPx));
        dot.setContentDescription("展开功能键");
        dot.setBackground(Ui.clickable(0x00FFFFFF, 16, ctx));
        dot.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            expand();
        });
        addView(dot);

        applyBackground();
        loadPos();
    }

    /**
     * Appends a key. Views without LinearLayout params get a square key size with
     * 1dp side margins; existing params are kept.
     */
    public void addKey(View v) {
        LinearLayout.LayoutParams lp;
        if (v.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            lp = (LinearLayout.LayoutParams) v.getLayoutParams();
        } else {
            lp = new LinearLayout.LayoutParams(
                    Ui.dp(getContext(), KEY_DP), Ui.dp(getContext(), KEY_DP));
            lp.leftMargin = lp.rightMargin = Ui.dp(getContext(), 1);
        }
        v.setLayoutParams(lp);
        // A key added while expanded appears at once; otherwise it waits for the next expand.
        v.setVisibility(expanded ? View.VISIBLE : View.GONE);
        addView(v);
    }

    /** Optional provider used as a geometry diagnostic; it does not control bubble placement. */
    public void setContentBounds(ContentBounds cb) {
        contentBounds = cb;
        place();
    }

    /** Rounded translucent chip; tappable while collapsed. */
    private void applyBackground() {
        Context ctx = getContext();
        if (expanded) {
            setBackground(Ui.stroked(0x99000000, 30, 0x3DFFFFFF, 1, ctx));
        } else {
            setBackground(Ui.clickable(
                    Ui.stroked(0x99000000, 23, 0x3DFFFFFF, 1, ctx), 23, ctx));
        }
    }

    /** Reconcile the dot / key visibility with the {@link #expanded} flag. */
    private void applyState() {
        dot.setVisibility(expanded ? GONE : VISIBLE);
        dot.setAlpha(1f);
        // Child 0 is always the dot, because the constructor adds it first and addKey appends
        // after it. childIndex counts only the keys, so the stagger is 0, 35, 70 ms and so on.
        int childIndex = 0;
        for (int i = 1; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Cancelling first keeps a quick collapse from leaving a key half faded or offset.
            child.animate().cancel();
            if (expanded) {
                child.setVisibility(VISIBLE);
                child.setAlpha(0f);
                child.setTranslationY(Ui.dpf(getContext(), 5));
                child.animate().alpha(1f).translationY(0f)
                        .setStartDelay(childIndex * 35L).setDuration(160).start();
                childIndex++;
            } else {
                child.setVisibility(GONE);
                child.setAlpha(1f);
                child.setTranslationY(0f);
            }
        }
        applyBackground();
    }

    public boolean isExpanded() { return expanded; }

    /** Expand the keys. No-op if already open. */
    public void expand() {
        if (expanded) return;
        expanded = true;
        expandAt = SystemClock.uptimeMillis();
        Log.i("TelriBex", "功能键：展开三键");
        applyState();
        reanchor();
        scheduleAutoCollapse();
    }

    /** Collapse to the dot. No-op if already collapsed. */
    public void collapse() {
        if (!expanded) return;
        expanded = false;
        Log.i("TelriBex", "功能键：收回圆点");
        handler.removeCallbacks(autoCollapse);
        applyState();
        reanchor();
    }

    /** True once the keys have been shown long enough to accept a press. */
    public boolean keyAcceptable() {
        // expandAt starts at 0, so before any expand this is always true. After an expand, presses
        // within 220 ms are refused.
        return SystemClock.uptimeMillis() - expandAt >= 220;
    }

    /** Toggle expanded ↔ collapsed. */
    public void toggle() {
        if (expanded) collapse(); else expand();
    }

    /**
     * Cancels the idle timer after a key fires and collapses shortly afterwards.
     */
    public void onKeyPressed() {
        if (!expanded) return;
        handler.removeCallbacks(autoCollapse);
        handler.removeCallbacks(collapseAfterKey);
        // Removing first means repeated key presses restart one 140 ms delay rather than stacking
        // collapses.
        handler.postDelayed(collapseAfterKey, COLLAPSE_AFTER_KEY_MS);
    }

    private void scheduleAutoCollapse() {
        handler.removeCallbacks(autoCollapse);
        if (expanded) handler.postDelayed(autoCollapse, AUTO_COLLAPSE_MS);
    }

    /** Re-snap after a state change (size change), then measure+clamp next frame. */
    private void reanchor() {
        // The flag makes the next layout pass post another placement once the new visibility has
        // been measured.
        needReanchor = true;
        place();        // immediate clamp if measured; otherwise no-op until measured
        post(placeTask);
    }

    /** True if raw screen point (x,y) is on this view's bubble. */
    public boolean containsRaw(float rawX, float rawY) {
        if (getVisibility() != VISIBLE || getWidth() <= 0 || getHeight() <= 0) return false;
        getLocationOnScreen(screenLoc);
        // The right and bottom edges are inclusive.
        return rawX >= screenLoc[0] && rawX <= screenLoc[0] + getWidth()
                && rawY >= screenLoc[1] && rawY <= screenLoc[1] + getHeight();
    }

    @Override protected void onDetachedFromWindow() {
        // The handler uses the main looper and outlives the view, so pending runnables must be
        // dropped here or they would act on a detached view.
        handler.removeCallbacks(longPress);
        handler.removeCallbacks(autoCollapse);
        handler.removeCallbacks(collapseAfterKey);
        handler.removeCallbacks(placeTask);
        cancelSnap();
        super.onDetachedFromWindow();
    }

    // --- position persistence (fractions of the parent size) ------------------

    private void loadPos() {
        // Both coordinates must be present; with only one, the first-launch dock position is used.
        hasSaved = prefs.contains(key + "_cx") && prefs.contains(key + "_cy");
        if (hasSaved) {
            cx = clampf(prefs.getFloat(key + "_cx", 0.5f));
            cy = clampf(prefs.getFloat(key + "_cy", 1f));
        }
    }

    private void savePos() {
        hasSaved = true;
        // apply() writes asynchronously. hasSaved is set first so place() treats cx/cy as a user
        // position from now on.
        prefs.edit().putFloat(key + "_cx", cx).putFloat(key + "_cy", cy).apply();
    }

    // --- placement: clamp into the safe content rect; restore saved fraction ---

    public void reposition() { place(); }

    /** Reapply the persisted proportional position. */
    public void applySavedPosition() { place(); }

    private void place() {
        int parentW = parentW(), parentH = parentH();
        // Before the parent is laid out nothing is placed; onLayout posts the placement later.
        if (parentW <= 0 || parentH <= 0) return;
        // Measure against the parent size so the cluster never exceeds it.
        int cw = View.MeasureSpec.makeMeasureSpec(parentW, View.MeasureSpec.AT_MOST);
        int ch = View.MeasureSpec.makeMeasureSpec(parentH, View.MeasureSpec.AT_MOST);
        measure(cw, ch);
        int bw = getMeasuredWidth();
        int bh = getMeasuredHeight();
        // Nothing to position if measuring yields an empty box, for example when the parent leaves
        // no room.
        if (bw <= 0 || bh <= 0) return;

        // The anchor is always the collapsed dot; the safe rect must be able to hold
        // the fully expanded cluster, otherwise the whole parent is used.
        int dotW = dotPx + getPaddingLeft() + getPaddingRight();
        int dotH = dotPx + getPaddingTop() + getPaddingBottom();
        // Sizing the safe-rect test by the larger of the measured size and the fully expanded size
        // means the collapsed dot and the expanded keys pass or fail it together. Otherwise the
        // inset-aware rect could be used in one state and the full parent in the other, and the
        // anchor would jump on expand.
        int referenceW = LIMIT_TO_CONTENT ? dotW : Math.max(bw, expandedWidth());
        int referenceH = LIMIT_TO_CONTENT ? dotH : Math.max(bh, expandedHeight());
        computeSafeRect(parentW, parentH, referenceW, referenceH);

        int targetLeft, targetTop;
        if (hasSaved) {
            // Center ↔ fraction: exact across any expanded/collapsed size change.
            targetLeft = Math.round(cx * parentW - dotW / 2f);
            targetTop  = Math.round(cy * parentH - dotH / 2f);
        } else {
            // First launch: dock bottom-center near the safe bottom edge.
            targetLeft = Math.round((safe.left + safe.right - dotW) / 2f);
            targetTop  = safe.bottom - dotH - edgePadPx;
        }
        int validLeft = clamp(targetLeft, safe.left + edgePx(),
                Math.max(safe.left + edgePx(), safe.right - edgePx() - dotW));
        int validTop = clamp(targetTop, safe.top + edgePx(),
                Math.max(safe.top + edgePx(), safe.bottom - edgePx() - dotH));

        // Save the anchor represented by the valid collapsed dot, then fit the actual
        // (possibly expanded) cluster around it.
        cx = clampf((validLeft + dotW / 2f) / parentW);
        cy = clampf((validTop + dotH / 2f) / parentH);

        int btnCx = validLeft + dotW / 2;
        int btnCy = validTop + dotH / 2;
        int minLeft = safe.left + edgePx(), maxRight = safe.right - edgePx();
        int minTop = safe.top + edgePx(), maxBottom = safe.bottom - edgePx();
        int left, top;
        // When the cluster is no wider than the dot, it is just the dot and sits exactly on the
        // anchor.
        if (bw <= dotW) {
            left = validLeft;
        } else {
            left = btnCx - bw / 2;
            if (left < minLeft || left + bw > maxRight) {
                // Centred doesn't fit: grow away from the dot's left edge, unless that
                // side lacks room and the other side has enough or more.
                int roomRight = maxRight - validLeft;
                int dotRight = validLeft + dotW;
                int roomLeft = dotRight - minLeft;
                // Worked example: minLeft 30, maxRight 1050, validLeft 900, dotW 138, bw 300.
                // roomRight is 150, which is less than 300, and roomLeft is 1038 − 30 = 1008,
                // which is at least 300. So the row ends at the dot's right edge and left = 738.
                left = roomRight < bw && (roomLeft >= bw || roomRight < roomLeft)
                        ? dotRight - bw : validLeft;
            }
        }
        if (bh <= dotH) {
            top = validTop;
        } else {
            top = btnCy - bh / 2;
            if (top < minTop || top + bh > maxBottom) {
                int roomBelow = maxBottom - validTop;
                int dotBottom = validTop + dotH;
                int roomAbove = dotBottom - minTop;
                // Same rule as the horizontal case: grow upward from the dot's bottom edge only
                // when there is too little room below and the space above is enough or larger.
                top = roomBelow < bh && (roomAbove >= bh || roomBelow < roomAbove)
                        ? dotBottom - bh : validTop;
            }
        }
        left = clamp(left, minLeft, Math.max(minLeft, maxRight - bw));
        top = clamp(top, minTop, Math.max(minTop, maxBottom - bh));
        // The second clamp keeps the cluster within the parent itself. It matters when the safe
        // rect is the full parent, and when the safe edges leave less room than bw or bh.
        applyPosition(
                clamp(left, edgePx(), Math.max(edgePx(), parentW - bw - edgePx())),
                clamp(top, edgePx(), Math.max(edgePx(), parentH - bh - edgePx())));
        resolveAvoid();
    }

    /** Width of the row with every key shown, or 0 if a key has no fixed width. */
    private int expandedWidth() {
        int w = getPaddingLeft() + getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == dot) continue;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            // A key without a fixed pixel width (wrap or match) makes the total unknown. Returning
            // 0 lets the measured width win in the max.
            if (lp == null || lp.width <= 0) return 0;
            w += lp.width + marginsH(lp);
        }
        return w;
    }

    private int expandedHeight() {
        int h = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == dot) continue;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp == null || lp.height <= 0) return 0;
            h = Math.max(h, lp.height + marginsV(lp));
        }
        // With no keys this returns 0, so the measured height is used.
        return h > 0 ? h + getPaddingTop() + getPaddingBottom() : 0;
    }

    /** Margin space participates in the host bounds and therefore in max-extent checks. */
    private static int marginsH(ViewGroup.LayoutParams lp) {
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return 0;
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) lp;
        return p.leftMargin + p.rightMargin;
    }

    private static int marginsV(ViewGroup.LayoutParams lp) {
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return 0;
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) lp;
        return p.topMargin + p.bottomMargin;
    }

    /** The parent's laid-out size changed (rotation etc.) → re-anchor. */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int parentW = parentW();
        int parentH = parentH();
        if (parentW <= 0 || parentH <= 0) return;
        boolean parentChanged = parentW != lastParentW || parentH != lastParentH;
        lastParentW = parentW;
        lastParentH = parentH;
        // react to the first pass, parent size changes and pending re-anchors
        if (!placed || parentChanged || needReanchor) {
            placed = true;
            needReanchor = false;
            // Placement is posted rather than run here because place() measures and calls
            // setLayoutParams, which requests another layout during this pass.
            post(placeTask);
        }
    }

    // --- drag handling ------------------------------------------------------

    @Override public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            // A DOWN that no child consumes reaches onTouchEvent as well, so beginPress can run
            // twice for one touch. That is harmless because it cancels any pending press first.
            case MotionEvent.ACTION_DOWN:
                beginPress(ev);
                return false;                 // let children receive taps
            case MotionEvent.ACTION_MOVE:
                // Returning true makes the framework send ACTION_CANCEL to the pressed child. From
                // then on, this gesture's events go to onTouchEvent.
                if (dragging) return true;    // steal from child buttons during drag
                if (exceededSlop(ev)) cancelPress();
                return false;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                cancelPress();
                if (dragging) { endDrag(); return true; }
                // The touch that held the keys open is over; a key that fires cancels this again.
                scheduleAutoCollapse();
                return false;
            default:
                return false;
        }
    }

    @Override public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginPress(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) { dragTo(ev); return true; }
                if (exceededSlop(ev)) cancelPress();
                return true;
            case MotionEvent.ACTION_UP:
                cancelPress();
                if (dragging) endDrag();
                else if (!moved) performClick();     // plain tap → expand/collapse
                else scheduleAutoCollapse();
                return true;
            case MotionEvent.ACTION_CANCEL:
                cancelPress();
                if (dragging) endDrag();
                else scheduleAutoCollapse();
                return true;
            default:
                return true;
        }
    }

    /** Plain tap (no drag): expand / collapse. */
    @Override public boolean performClick() {
        super.performClick();
        toggle();
        return true;
    }

    private void beginPress(MotionEvent ev) {
        cancelPress();
        dragging = false;
        moved = false;
        downRawX = ev.getRawX();
        downRawY = ev.getRawY();
        pressPending = true;
        handler.postDelayed(longPress, LONG_PRESS_MS);
        // a touch is activity — keep the keys open
        handler.removeCallbacks(autoCollapse);
    }

    private void cancelPress() {
        pressPending = false;
        handler.removeCallbacks(longPress);
    }

    private boolean exceededSlop(MotionEvent ev) {
        float dx = ev.getRawX() - downRawX, dy = ev.getRawY() - downRawY;
        // Comparing squared distances avoids a square root.
        if (dx * dx + dy * dy > (float) slop * slop) {
            moved = true;
            return true;
        }
        return false;
    }

    /** Sets the bubble position from the drag-start margins and current pointer delta. */
    private void dragTo(MotionEvent ev) {
        int parentW = parentW(), parentH = parentH();
        if (parentW <= 0 || parentH <= 0) return;
        int myW = getWidth(), myH = getHeight();
        if (myW <= 0 || myH <= 0) return;
        int elementEdge = edgePx();
        int minL, maxL, minT, maxT;
        // Before the first place() the safe rect is still empty, so the drag is limited to the
        // whole parent without the edge margin.
        if (safe.isEmpty()) {
            minL = 0;
            minT = 0;
            maxL = Math.max(0, parentW - myW);
            maxT = Math.max(0, parentH - myH);
        } else {
            minL = safe.left + elementEdge;
            maxL = Math.max(safe.left + elementEdge, safe.right - elementEdge - myW);
            minT = safe.top + elementEdge;
            maxT = Math.max(safe.top + elementEdge, safe.bottom - elementEdge - myH);
        }
        // Raw screen coordinates are used because the view moves under the finger; view-relative
        // coordinates would feed the movement back into the delta.
        int desiredLeft = Math.round(startLeft + (ev.getRawX() - downRawX));
        int desiredTop  = Math.round(startTop  + (ev.getRawY() - downRawY));
        int left = clamp(desiredLeft, minL, maxL);
        int top  = clamp(desiredTop, minT, maxT);
        // Skipping an unchanged position avoids a layout request for every sub-pixel move.
        if (left == lastLeft && top == lastTop) return;
        applyPosition(left, top);
    }

    /** Drag release: restore opacity, recompute center fraction, and snap to the nearer edge. */
    private void endDrag() {
        dragging = false;
        animate().alpha(1f).setDuration(120).start();
        int w = getWidth(), h = getHeight();
        int parentW = parentW(), parentH = parentH();
        if (w > 0 && h > 0 && parentW > 0 && parentH > 0 && lastLeft >= 0) {
            // The centre is taken from the bubble as currently laid out. place() then reinterprets
            // it as the dot's centre before the snap starts from it.
            cx = clampf((lastLeft + w / 2f) / parentW);
            cy = clampf((lastTop + h / 2f) / parentH);
            hasSaved = true;
        }
        place();
        snapToEdge();
        scheduleAutoCollapse();
    }

    /** Animate the horizontal center to the nearer safe side edge, preserving Y. */
    private void snapToEdge() {
        int parentW = parentW(), parentH = parentH();
        // Without a parent size there is nothing to snap to, so the current position is just
        // placed and saved.
        if (parentW <= 0 || parentH <= 0) { place(); savePos(); return; }
        int dotW = dotPx + getPaddingLeft() + getPaddingRight();
        int cw = View.MeasureSpec.makeMeasureSpec(parentW, View.MeasureSpec.AT_MOST);
        int ch = View.MeasureSpec.makeMeasureSpec(parentH, View.MeasureSpec.AT_MOST);
        measure(cw, ch);
        // place() has just run, but the safe rect is recomputed here with the expanded-size rule
        // before the edge limits are read.
        computeSafeRect(parentW, parentH, Math.max(getMeasuredWidth(), expandedWidth()),
                Math.max(getMeasuredHeight(), expandedHeight()));
        int minCx = safe.left + edgePx();
        int maxCx = safe.right - edgePx();
        // Fractions for the dot's centre at the left and right limits. At 3x density on a 1080 px
        // parent with no insets, edge is 30 and dotW is 138, giving (30 + 69) / 1080 ≈ 0.092 and
        // (1050 − 69) / 1080 ≈ 0.908. A tie snaps left.
        float minFrac = (minCx + dotW / 2f) / parentW;
        float maxFrac = (maxCx - dotW / 2f) / parentW;
        float targetFrac = Math.abs(cx - minFrac) <= Math.abs(maxFrac - cx)
                ? minFrac : maxFrac;
        cancelSnap();
        // 0.002 is about 2 px on a 1080 px parent; below that the position is set directly without
        // animating.
        if (Math.abs(targetFrac - cx) < 0.002f) {
            cx = targetFrac;
            place();
            savePos();
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(cx, targetFrac);
        animator.setDuration(SNAP_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            // Frames that arrive while a new drag is active are ignored so the animation cannot
            // pull the bubble from under the finger.
            if (dragging) return;
            cx = (Float) a.getAnimatedValue();
            place();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                // cancel() also fires onAnimationEnd. cancelSnap() clears snapAnim before
                // cancelling, so a cancelled or superseded animator neither places nor saves. Only
                // a snap that finishes writes the position.
                if (snapAnim != animator) return;
                snapAnim = null;
                place();
                savePos();
            }
        });
        snapAnim = animator;
        animator.start();
    }

    private void cancelSnap() {
        ValueAnimator old = snapAnim;
        snapAnim = null;
        if (old != null) old.cancel();
    }

    // --- helpers ------------------------------------------------------------

    /** Keep the bubble clear of {@code view} (with a 10dp gap) when it is placed. */
    public void setAvoidView(View view) { avoidView = view; }

    private void resolveAvoid() {
        if (avoidView == null || lastLeft < 0) return;
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        if (w <= 0 || h <= 0) return;
        int avoidW = avoidView.getWidth(), avoidH = avoidView.getHeight();
        if (avoidW <= 0 || avoidH <= 0) return;
        int m = Ui.dp(getContext(), 10);
        int left = avoidView.getLeft() - m, top = avoidView.getTop() - m;
        int right = avoidView.getRight() + m, bottom = avoidView.getBottom() + m;
        // The avoided view's left/top/right/bottom are compared directly with this view's margins,
        // so both views are expected in the same parent coordinates.
        if (lastLeft + w <= left || lastLeft >= right) return;   // x doesn't overlap
        if (lastTop + h <= top || lastTop >= bottom) return;     // y doesn't overlap
        int maxL = Math.max(safe.left, safe.right - w);
        int maxT = Math.max(safe.top, safe.bottom - h);
        // prefer moving sideways (keeping y): left of the view, then right of it;
        // otherwise move above, then below
        if (left - w >= safe.left) applyPosition(left - w, Math.min(maxT, lastTop));
        else if (right <= maxL) applyPosition(right, Math.min(maxT, lastTop));
        else if (top - h >= safe.top) applyPosition(Math.min(maxL, lastLeft), top - h);
        // below: only if it still fits in the safe rect
        else if (bottom <= maxT) applyPosition(Math.min(maxL, lastLeft), bottom);
        // nothing fits → keep the current legal spot
    }

    private int marginLeft() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        return lp instanceof FrameLayout.LayoutParams ? ((FrameLayout.LayoutParams) lp).leftMargin : 0;
    }

    private int marginTop() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        return lp instanceof FrameLayout.LayoutParams ? ((FrameLayout.LayoutParams) lp).topMargin : 0;
    }

    private int edgePx() { return Ui.dp(getContext(), EDGE_DP); }

    /** Scratch rect for the cluster's safe area, recomputed at each placement. */
    private final Rect safe = new Rect();

    /**
     * Recomputes the safe rect in the parent's coordinates: the parent rect minus the
     * stable insets and, on API 28+, the display cutout. If the result cannot hold a
     * box of {@code bw} × {@code bh}, the full parent rect is used instead.
     */
    private void computeSafeRect(int parentW, int parentH, int bw, int bh) {
        // Insets are subtracted directly from the parent rect, so the parent is taken to share the
        // window's origin. Example: a 1080 × 2400 parent with a 63 px top inset and a 126 px
        // bottom inset yields (0, 63, 1080, 2274).
        safe.set(0, 0, parentW, parentH);
        WindowInsets wi = getRootWindowInsets();
        if (wi == null) return;
        int l = wi.getStableInsetLeft(), t = wi.getStableInsetTop();
        int r = wi.getStableInsetRight(), b = wi.getStableInsetBottom();
        if (Build.VERSION.SDK_INT >= 28) {
            DisplayCutout cut = wi.getDisplayCutout();
            if (cut != null) {
                l = Math.max(l, cut.getSafeInsetLeft());
                t = Math.max(t, cut.getSafeInsetTop());
                r = Math.max(r, cut.getSafeInsetRight());
                b = Math.max(b, cut.getSafeInsetBottom());
            }
        }
        safe.set(safe.left + l, safe.top + t, safe.right - r, safe.bottom - b);
        // If the inset-reduced area cannot hold a bw × bh box, the whole parent is used instead.
        if (safe.width() < bw || safe.height() < bh) safe.set(0, 0, parentW, parentH);
    }

    private void applyPosition(int l, int t) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (!(lp instanceof FrameLayout.LayoutParams)) return;
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) lp;
        // Forcing TOP|LEFT makes the margins absolute offsets from the parent's top-left corner.
        // Params of any other type leave the view where it is.
        p.gravity = Gravity.TOP | Gravity.LEFT;
        p.leftMargin = l;
        p.topMargin = t;
        lastLeft = l;
        lastTop = t;
        setLayoutParams(p);
    }

    private int parentW() {
        View p = parent();
        return p == null ? 0 : p.getWidth();
    }

    private int parentH() {
        View p = parent();
        return p == null ? 0 : p.getHeight();
    }

    private View parent() { return (ViewGroup) getParent(); }

    private static int clamp(int v, int lo, int hi) {
        // An empty range resolves to the lower bound, so a tiny window pins the bubble to the
        // top-left limit instead of throwing.
        if (hi < lo) return lo;    // empty range (tiny window) → lower bound
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static float clampf(float value) {
        return value < 0f ? 0f : (value > 1f ? 1f : value);
    }
}
