/*
 * Checks AppDialog under Robolectric: whether a button's handler result closes the dialog, and
 * that a very tall body leaves the button row visible in a short window.
 */
package com.telribex.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppDialogTest {
    @Test public void buttonResultDecidesWhetherTheDialogCloses() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The handler returning false keeps the dialog open, the one returning true closes it, and
        // a null handler also closes it.
        AppDialog.text(a, "标题", "内容").button("留下", false, () -> false)
                .button("关闭", true, () -> true).button("默认", false, null).show();
        Dialog d = ShadowDialog.getLatestDialog();
        Views.click(d, "留下");
        assertTrue(d.isShowing());
        Views.click(d, "关闭");
        assertFalse(d.isShowing());
        // Reopens the same dialog so the third button can be pressed.
        d.show();
        Views.click(d, "默认");
        assertFalse(d.isShowing());
    }

    @Test public void aTallBodyLeavesTheButtonsInAShortWindow() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        View body = new View(a);
        // A body 5000 px tall, far more than the 200 px allowed below.
        body.setMinimumHeight(5000);
        AppDialog.create(a, "标题", body).button("关闭", true, null).show();
        Dialog d = ShadowDialog.getLatestDialog();
        // The card is the first child of the window's content frame; its last child is taken as
        // the button row.
        ViewGroup card = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        card.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        card.layout(0, 0, 300, card.getMeasuredHeight());
        View buttons = card.getChildAt(card.getChildCount() - 1);
        // The row must still get height and end within 200 px, so the body is what gives way.
        assertTrue(buttons.getHeight() > 0 && buttons.getBottom() <= 200);
    }
}
