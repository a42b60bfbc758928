package com.telribex.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppDialogTest {
    @Test public void buttonResultDecidesWhetherTheDialogCloses() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        AppDialog.text(a, "标题", "内容").button("留下", false, () -> false)
                .button("关闭", true, () -> true).button("默认", false, null).show();
        Dialog d = ShadowDialog.getLatestDialog();
        Views.click(d, "留下");
        assertTrue(d.isShowing());
        Views.click(d, "关闭");
        assertFalse(d.isShowing());
        d.show();
        Views.click(d, "默认");
        assertFalse(d.isShowing());
    }
}
