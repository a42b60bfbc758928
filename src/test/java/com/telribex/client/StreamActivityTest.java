/*
 * Runs StreamActivity against a RemoteEnd on 127.0.0.1. open starts the remote with fixed options
 * plus the test's own, saves a device pointing at its port with the given token, and launches the
 * activity with that device's id. What the client sends is checked as text lines the remote
 * decoded, fetched by line while the main looper keeps running. What the user sees is checked
 * through dialogs, toasts, views and DeviceStore, waited for with until.
 */
package com.telribex.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;

import android.media.MediaCrypto;
import android.media.MediaFormat;

import com.lordavik.sdk.SystemDriver;
import com.telribex.remote.RemoteEnd;

import java.nio.ByteBuffer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/** The stream screen against the remote-end stand-in on 127.0.0.1, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class StreamActivityTest {
    private RemoteEnd remote;
    private ActivityController<StreamActivity> ctl;
    private StreamActivity act;
    private DeviceStore.Dev dev;

    private StreamActivity open(String token, String... extra) throws Exception {
        // The remote expects the code 1234, gets the size 180x320 and the H.264 sample to stream,
        // and lists one app, com.android.settings labelled "设置"; with "--port 0" the port is left
        // to it and read back through port().
        String[] base = {"--port", "0", "--code", "1234", "--size", "180x320", "--h264", "stubs/remote/sample.h264",
                "--app", "设置=com.android.settings"};
        String[] args = new String[base.length + extra.length];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        remote = new RemoteEnd(args);
        Application app = RuntimeEnvironment.getApplication();
        // The token is the code the client sends: "1234" matches the remote, "9999" is refused and
        // "123456" is cut to "1234".
        dev = new DeviceStore.Dev("测试机", "127.0.0.1", remote.port(), token);
        DeviceStore.add(app, dev);
        ctl = Robolectric.buildActivity(StreamActivity.class,
                new Intent(app, StreamActivity.class).putExtra(StreamActivity.EXTRA_DEVICE_ID, dev.id)).setup();
        act = ctl.get();
        return act;
    }

    @After public void close() {
        if (ctl != null) ctl.pause().stop().destroy();
        if (remote != null) remote.close();
    }

    private static void until(String what, BooleanSupplier done) { SystemDriver.until(what, done); }

    /** The next uplink line the remote decoded that starts with prefix, keeping the UI running. */
    private String line(String prefix) throws InterruptedException {
        // Up to 15 s in all: each try hands remote.await a wait of 30, and between tries idleFor
        // advances Robolectric's main-looper clock by 20 ms and runs the UI work due, which may be
        // what sends the line.
        long end = System.currentTimeMillis() + 15_000;
        while (System.currentTimeMillis() < end) {
            String l = remote.await(prefix, 30);
            if (l != null) return l;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        throw new AssertionError("remote never got " + prefix);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // No dialog or a hidden one gives "", so contains checks pass only on a dialog still
        // showing.
        return d == null || !d.isShowing() ? "" : Views.all(d.getWindow().getDecorView());
    }

    private void connected() throws InterruptedException { line("HELLO"); until("video", () -> act.client.isModeSupported()); }

    @Test public void wrongTokenShowsTheAuthMessage() throws Exception {
        open("9999");
        until("auth message", () -> dialogText().contains("连接口令不正确"));
        assertTrue(dialogText().contains("重连"));
    }

    @Test public void helloCarriesTheCodeCutToFourCharacters() throws Exception {
        open("123456");
        assertTrue(line("HELLO").startsWith("HELLO code=1234 proto=133"));
    }

    @Test public void deviceChooserSendsTheIdAndStoresTheBattery() throws Exception {
        // Each --device is a name, a battery percent and an optional charging flag, as the chooser
        // row "乙  77%" and the stored battery and charging show.
        open("1234", "--device", "甲:40", "--device", "乙:77:charging");
        until("chooser", () -> dialogText().contains("乙  77%"));
        Views.click(ShadowDialog.getLatestDialog(), "乙");
        assertEquals("SELECT type=9 id=2", line("SELECT"));
        DeviceStore.Dev d = DeviceStore.load(act).get(0);
        assertEquals(77, d.battery);
        assertTrue(d.charging);
    }

    @Test public void cancellingTheChooserLeaves() throws Exception {
        open("1234", "--device", "甲", "--device", "乙");
        until("chooser", () -> dialogText().contains("选择设备"));
        Views.click(ShadowDialog.getLatestDialog(), "取消");
        until("finish", () -> act.isFinishing());
        assertTrue(line("LINK").startsWith("LINK"));
    }

    @Test public void framesReachTheDecoderAndTheFirstFrameIsReported() throws Exception {
        open("1234");
        act.setSurface(new Surface(new SurfaceTexture(0)));
        // DECODE_OK reaches the remote as the report of the first frame, and hasOutput confirms
        // output on the decoder itself.
        assertEquals("DECODE_OK", line("DECODE_OK"));
        assertTrue(act.decoder.hasOutput());
    }

    @Test public void hevcThatCannotBeDecodedFallsBackToH264() throws Exception {
        // A fake "video/hevc" decoder with 64 KiB (1 << 16) buffers whose onConfigured throws, so
        // configuring it fails.
        ShadowMediaCodec.addDecoder("video/hevc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
                    @Override public void onConfigured(MediaFormat f, Surface s, MediaCrypto c, int fl) {
                        throw new IllegalStateException("no HEVC decoder");
                    }
                }));
        open("1234", "--hevc", "stubs/remote/sample.hevc");
        act.setSurface(new Surface(new SurfaceTexture(0)));
        // CODEC_FALLBACK must come first and DECODE_OK after it, so decoding goes on with H.264.
        line("CODEC_FALLBACK");
        line("DECODE_OK");
    }

    @Test public void aFrameTooLargeForTheDecoderAsksForAKeyFrame() throws Exception {
        // "video/avc" gets 64-byte buffers, so a sample frame that does not fit makes the client
        // send REQUEST_KEY.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64,
                (in, out) -> out.put(in)));
        open("1234");
        act.setSurface(new Surface(new SurfaceTexture(0)));
        line("REQUEST_KEY");
    }

    @Test public void keysAndTouchesArriveEncoded() throws Exception {
        open("1234");
        connected();
        act.keys.expand();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        for (int i = 0; i < act.keys.getChildCount(); i++) {
            View k = act.keys.getChildAt(i);
            if ("主页".equals(k.getContentDescription())) k.performClick();
        }
        assertEquals("KEY code=3", line("KEY"));
        until("video laid out", () -> act.video.getWidth() > 0);
        // A tap at half the width and a quarter of the height. Only the leading digits "3276" and
        // "1638" are checked, the second being half the first, so a further digit or rounding
        // either way still passes.
        float x = act.video.getWidth() / 2f, y = act.video.getHeight() / 4f;
        long t = SystemClock.uptimeMillis();
        act.video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 1f, 1f, 0, 1, 1, 0, 0));
        String touch = line("TOUCH");
        assertTrue(touch, touch.startsWith("TOUCH action=0 pointer=0 x=3276") && touch.contains("y=1638"));
    }

    @Test public void firstDragOfTheKeysStaysWhereDroppedAndIsSaved() throws Exception {
        open("1234");
        // Waits until the keys are laid out with their top more than 200 px down, their place
        // before any drag.
        until("keys placed", () -> act.keys.getWidth() > 0 && act.keys.getTop() > 200);
        float x = act.keys.getWidth() / 2f, y = act.keys.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        act.keys.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        for (int i = 1; i <= 2; i++)   // the first move is taken from the dot, the second moves the keys
            act.keys.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 + i, MotionEvent.ACTION_MOVE, x - 100, y - 300, 0));
        act.keys.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x - 100, y - 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = (View) act.keys.getParent();
        // The keys' centre as fractions of the parent's size: below 0.2 across is the left edge,
        // below 0.5 down the upper half.
        float cx = (act.keys.getLeft() + act.keys.getWidth() / 2f) / root.getWidth();
        float cy = (act.keys.getTop() + act.keys.getHeight() / 2f) / root.getHeight();
        assertTrue("left edge, upper half: " + cx + "/" + cy, cx < 0.2f && cy < 0.5f);
        // The same fractions must be saved within 0.01; -1 is the default when nothing was saved,
        // which no fraction can match.
        assertEquals(cx, DeviceStore.prefs(act).getFloat("keys_cx", -1), 0.01f);
        assertEquals(cy, DeviceStore.prefs(act).getFloat("keys_cy", -1), 0.01f);
    }

    @Test public void arrowIsSentAsAnnotationAndClearToo() throws Exception {
        open("1234");
        connected();
        until("video laid out", () -> act.video.getWidth() > 0);
        // menuPick takes a menu position; these tests use 0 for the arrow, 1 for clear, 4 for the
        // microphone, 5 for the clipboard, 7 for the mode, 8 for the shell and 9 for apps.
        act.menuPick(0);
        int l = act.video.getLeft(), top = act.video.getTop();
        long t = SystemClock.uptimeMillis();
        // A down at the video's left and top comes out as the video's point 0,0; a down alone
        // already sends an arrow, tool 1 and colour 0, with both ends there.
        act.annotation.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, l, top, 0));
        assertEquals("ANNOTATE tool=1 color=0 x1=0 y1=0 x2=0 y2=0", line("ANNOTATE"));
        act.menuPick(1);
        assertTrue(line("ANNOTATE").startsWith("ANNOTATE tool=3"));
    }

    @Test public void clipboardGoesBothWays() throws Exception {
        open("1234");
        connected();
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        remote.sendClipboard("来自电脑");
        until("clip in", () -> cm.getPrimaryClip() != null
                && "来自电脑".contentEquals(cm.getPrimaryClip().getItemAt(0).getText()));
        cm.setPrimaryClip(ClipData.newPlainText("x", "来自手机"));
        act.menuPick(5);
        assertEquals("SET_CLIPBOARD 来自手机", line("SET_CLIPBOARD"));
    }

    @Test public void modeResultIsShownAndSaved() throws Exception {
        open("1234");
        connected();
        // Mode 1 is asked for; the remote's result gives the toast, and DeviceStore keeps
        // MODE_VIRTUAL.
        act.menuPick(7);
        assertEquals("SET_MODE mode=1", line("SET_MODE"));
        until("mode toast", () -> "已切换到虚拟屏模式".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(NetClient.MODE_VIRTUAL, DeviceStore.mode(act));
    }

    @Test public void savedModeIsAskedForAgainAfterConnecting() throws Exception {
        // Saved before the activity starts, so the SET_MODE request comes from the stored
        // MODE_DIRECT, sent as mode 0.
        DeviceStore.setMode(RuntimeEnvironment.getApplication(), NetClient.MODE_DIRECT);
        open("1234");
        assertEquals("SET_MODE mode=0", line("SET_MODE"));
    }

    @Test public void shellOutputIsShownAndAnEmptyCommandRefused() throws Exception {
        open("1234");
        connected();
        act.menuPick(8);
        Dialog d = ShadowDialog.getLatestDialog();
        Views.click(d, "执行");
        assertEquals("命令不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        EditText f = (EditText) Views.texts(d.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof EditText).findFirst().get();
        f.setText("echo 远端输出");
        Views.click(d, "执行");
        // The request ends with the command as typed, Chinese text included, and the remote's
        // output then shows in a result dialog.
        assertTrue(line("SHELL_REQ").endsWith("echo 远端输出"));
        until("shell result", () -> dialogText().contains("命令结果") && dialogText().contains("远端输出"));
    }

    @Test public void appListIsShown() throws Exception {
        open("1234");
        connected();
        act.menuPick(9);
        line("APP_LIST_REQ");
        // Each app is shown as label, two spaces and package, here the one given with --app in
        // open.
        until("app list", () -> dialogText().contains("设置  com.android.settings"));
    }

    @Test public void micSendsPcmWhileOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open("1234");
        connected();
        act.menuPick(4);
        assertEquals("MIC bytes=640", line("MIC"));
    }

    @Test public void debugRequestIsAnswered() throws Exception {
        open("1234");
        connected();
        remote.debugRequest();
        String l = line("DEBUG");
        assertTrue(l, l.startsWith("DEBUG {") && l.contains("\"video\":\"180x320\""));
        // The line is "DEBUG " and a JSON object holding the 180x320 size from --size; the 6 taken
        // off is that prefix, so the JSON alone must fit MAX_DEBUG_BYTES.
        assertTrue(l.length() - 6 <= NetClient.MAX_DEBUG_BYTES);
    }

    @Test public void pongGivesRttInTheStatusLine() throws Exception {
        open("1234");
        connected();
        line("PING");
        // Once PING has gone out the status line must show the round trip in whole milliseconds,
        // such as "RTT 12ms".
        until("rtt", () -> act.status.getText().toString().matches(".*RTT \\d+ms.*"));
    }

    @Test public void viewportIsReported() throws Exception {
        open("1234");
        String v = line("VIEWPORT");
        assertNotNull(v);
        assertTrue(v, v.matches("VIEWPORT w=\\d+ h=\\d+ dpi=\\d+"));
    }

    @Test public void droppedLinkOffersReconnect() throws Exception {
        open("1234");
        connected();
        // Closing the remote drops the link; the dialog offers "重连", and "返回" finishes the
        // activity instead.
        remote.close();
        until("error dialog", () -> dialogText().contains("重连"));
        Views.click(ShadowDialog.getLatestDialog(), "返回");
        assertTrue(act.isFinishing());
    }
}
