/*
 * Drives MainActivity under Robolectric as a user would. Views and dialog buttons are found by
 * their visible labels through Views, and dialog fields are typed in through fill. Results are
 * read back from DeviceStore, toasts, the device list or the started intent. Each test builds its
 * activity through start, and tearDown destroys it and resets the SystemDriver shared by the LAN
 * tests, which go through joined and wait for status changes with SystemDriver.until.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lordavik.sdk.LordaVik;
import com.lordavik.sdk.SystemDriver;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The launcher as a user drives it: devices, defaults, and the virtual LAN. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final SystemDriver sys = new SystemDriver();
    /**
     * Replaced by every call to start, so tearDown only destroys the activity of the latest call;
     * legacyHostIsMigratedOnce destroys its first activity itself for that reason.
     */
    private ActivityController<MainActivity> ctl;

    private MainActivity start() {
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        return ctl.get();
    }

    @After public void tearDown() {
        if (ctl != null) ctl.pause().stop().destroy();
        sys.reset();
    }

    /**
     * The most recently shown dialog, so once a click opens a second one, such as the edit form
     * after the long-press menu, later calls reach that one.
     */
    private static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    private static List<EditText> fields(Dialog d) {
        return Views.texts(d.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText)
                .map(v -> (EditText) v).collect(Collectors.toList());
    }

    /** Fills the open dialog's fields in order (null leaves one as it is) and clicks a button. */
    private static void fill(String button, String... values) {
        List<EditText> f = fields(dialog());
        // More values than fields fails with an index error, while fields past the end of values
        // keep their text; the edit in addEditAndDeleteADevice relies on that to keep the token.
        for (int i = 0; i < values.length; i++) if (values[i] != null) f.get(i).setText(values[i]);
        Views.click(dialog(), button);
    }

    @Test public void addEditAndDeleteADevice() {
        MainActivity a = start();
        Views.find(a.getWindow().getDecorView(), "添加设备").performClick();
        fill("保存", "书房电脑", "192.168.1.20", "9000", "abcd");
        // Views.all ends every text with a newline, so this holds whether the row is one two-line
        // TextView or a name view followed by an address view.
        assertTrue(Views.all(a.deviceList).contains("书房电脑\n192.168.1.20:9000"));

        TextView row = Views.find(a.deviceList, "书房电脑");
        row.performLongClick();
        Views.click(dialog(), "改");
        // The null keeps the IP and the token field lies past the end of values, so only name and
        // port change and the token must still read "abcd".
        fill("保存", "客厅", null, "9001");
        DeviceStore.Dev d = DeviceStore.load(a).get(0);
        assertEquals("客厅", d.name);
        assertEquals(9001, d.port);
        assertEquals("abcd", d.token);

        Views.find(a.deviceList, "客厅").performLongClick();
        Views.click(dialog(), "删除");
        assertTrue(DeviceStore.load(a).isEmpty());
        assertEquals(0, a.deviceList.getChildCount());
    }

    @Test public void emptyIpOrBadPortIsRefused() {
        MainActivity a = start();
        Views.find(a.getWindow().getDecorView(), "添加设备").performClick();
        // A single space counts as an empty IP, and the refusal leaves the dialog open, so the
        // next fill reaches the same form.
        fill("保存", "x", " ");
        assertEquals("IP 不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        fill("保存", null, "10.0.0.2", "70000");
        assertEquals("端口须在 1-65535 之间", ShadowToast.getTextOfLatestToast());
        assertTrue(DeviceStore.load(a).isEmpty());
    }

    @Test public void legacyHostIsMigratedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Written straight into DeviceStore's preferences before the activity exists, as
        // single-host keys ip, port and token with the port as the string "7000".
        DeviceStore.prefs(app).edit().putString("ip", "10.1.2.3").putString("port", "7000")
                .putString("token", "9876").apply();
        MainActivity a = start();
        DeviceStore.Dev d = DeviceStore.load(a).get(0);
        assertEquals("10.1.2.3", d.ip);
        assertEquals(7000, d.port);
        assertEquals("9876", d.token);
        // After the migrated device is removed, a second start must leave the store empty, so the
        // legacy keys are not imported again.
        DeviceStore.remove(a, d.id);
        ctl.pause().stop().destroy();
        start();
        assertTrue(DeviceStore.load(a).isEmpty());
    }

    @Test public void defaultsDialogSyncsTokens() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStore.add(app, new DeviceStore.Dev("a", "10.0.0.1", 1, ""));
        DeviceStore.add(app, new DeviceStore.Dev("b", "10.0.0.2", 1, "own"));
        MainActivity a = start();
        Views.find(a.getWindow().getDecorView(), "默认端口/口令").performClick();
        fill("保存", "9100", "5555");
        // The toast counts 1 device because only a's empty token takes the default 5555, while b
        // keeps "own"; the asserts also depend on load keeping the order the devices were added.
        assertEquals("已保存默认值，1 台设备的口令已同步", ShadowToast.getTextOfLatestToast());
        assertEquals(9100, DeviceStore.defaultPort(a, 0));
        assertEquals("5555", DeviceStore.load(a).get(0).token);
        assertEquals("own", DeviceStore.load(a).get(1).token);
    }

    @Test public void rowTapOpensTheStreamScreenForThatDevice() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceStore.Dev d = new DeviceStore.Dev("平板", "10.0.0.9", 9000, "1");
        DeviceStore.add(app, d);
        MainActivity a = start();
        Views.find(a.deviceList, "平板").performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(StreamActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(d.id, i.getStringExtra(StreamActivity.EXTRA_DEVICE_ID));
    }

    /** Starts the main screen and joins "home-net" with 组网, playing the system's part. */
    private MainActivity joined() {
        // With a null result the shadowed VpnService.prepare reports consent as already given, so
        // no consent screen has to be passed before joining.
        ShadowVpnService.setPrepareResult(null);
        MainActivity a = start();
        a.netId.setText("home-net");
        Views.find(a.getWindow().getDecorView(), "组网").performClick();
        SystemDriver.until("started", () -> "组网已启动".equals(ShadowToast.getTextOfLatestToast()));
        sys.deliver();
        return a;
    }

    @Test public void joinShowsTheVipAndLeaveStopsIt() {
        MainActivity a = joined();
        // The expected address is derived from the same network name with a null second argument,
        // and the status line must begin with "在线 · " and that address.
        String vip = LordaVik.INSTANCE.derive("home-net", null).getVip();
        SystemDriver.until("vip shown", () -> a.lanStatus.getText().toString().startsWith("在线 · " + vip));

        Views.find(a.getWindow().getDecorView(), "断开").performClick();
        sys.deliver();
        SystemDriver.until("stopped", () -> a.lanStatus.getText().toString().startsWith("未连接"));
        assertFalse(LordaVik.INSTANCE.isConnected());
    }

    @Test public void changeHostExplainsABadValueAndMovesTheVip() {
        MainActivity a = joined();
        SystemDriver.until("online", () -> LordaVik.INSTANCE.isConnected());

        View menu = Views.find(a.getWindow().getDecorView(), "菜单");
        menu.performClick();
        Views.click(dialog(), "修改末段");
        fill("确定", "300");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("末段无效"));
        fill("确定", "66");
        SystemDriver.until("changed", () -> "末段已改为 66".equals(ShadowToast.getTextOfLatestToast()));
        sys.deliver();
        SystemDriver.until("new vip", () -> a.lanStatus.getText().toString().contains(".66 ·"));
    }
}
