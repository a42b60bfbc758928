package com.telribex.client;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavik.sdk.LordaVik;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/** The stream screen: one device's video, sound and input, joined through NetClient. */
public final class StreamActivity extends Activity implements NetClient.Listener {
    static final String EXTRA_DEVICE_ID = "device_id";
    private static final int REQ_MIC = 7;
    private static final int MIC_BLOCK = 640;   // 20 ms of 16 kHz mono PCM16

    private final Handler ui = new Handler(Looper.getMainLooper());
    final NetClient client = new NetClient(this);
    final H264Decoder decoder = new H264Decoder();
    final AudioPlayer player = new AudioPlayer();
    private DeviceStore.Dev dev;
    private FrameLayout root;
    SurfaceView video;
    AnnotationView annotation;
    FloatingKeys keys;
    TextView status;
    private TextView menuBtn;
    private int videoW, videoH, rtt = -1, shellSeq;
    private long fps, kbps;
    private String remote = "";
    private volatile boolean micOn, a11y;
    private AppDialog errorDialog;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            fps = client.takeFrames();
            kbps = client.takeBytes() * 8 / 1000;
            status.setText(fps + " fps · " + kbps + " kbps · RTT " + (rtt < 0 ? "-" : rtt + "ms")
                    + (remote.isEmpty() ? "" : " · " + remote)
                    + (a11y || client.isA11ySource() ? " · 无障碍控制" : ""));
            ui.postDelayed(this, 1000);
        }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String id = getIntent().getStringExtra(EXTRA_DEVICE_ID);
        for (DeviceStore.Dev d : DeviceStore.load(this)) if (d.id.equals(id)) dev = d;
        if (dev == null) { finish(); return; }

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        video = new SurfaceView(this);
        video.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder h) { setSurface(h.getSurface()); }
            @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hh) {}
            @Override public void surfaceDestroyed(SurfaceHolder h) { setSurface(null); }
        });
        video.setOnTouchListener((v, e) -> { touch(v, e); return true; });
        root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        annotation = new AnnotationView(this, new AnnotationView.Sink() {
            @Override public Rect contentRect() {
                return new Rect(video.getLeft(), video.getTop(), video.getRight(), video.getBottom());
            }
            @Override public void onAnnotate(int tool, int action, int x1, int y1, int x2, int y2) {
                client.sendAnnotate(tool, 0, x1, y1, x2, y2);
            }
        });
        root.addView(annotation, new FrameLayout.LayoutParams(-1, -1));

        status = new TextView(this);
        status.setTextColor(Ui.TEXT);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        status.setText("正在连接 " + dev.name + "…");
        status.setPadding(dp(10), dp(8), dp(10), dp(8));
        root.addView(status, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
        menuBtn = new TextView(this);
        menuBtn.setText("菜单");
        menuBtn.setTextColor(Ui.TEXT);
        menuBtn.setPadding(dp(14), dp(8), dp(14), dp(8));
        menuBtn.setBackground(Ui.clickable(0xCC2A2F37, 14, this));
        menuBtn.setOnClickListener(v -> showMenu());
        FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        mlp.setMargins(dp(8), dp(8), dp(8), dp(8));
        root.addView(menuBtn, mlp);
        menuBtn.measure(0, 0);   // the status line ends before the button, so its text wraps there
        ((FrameLayout.LayoutParams) status.getLayoutParams()).setMarginEnd(menuBtn.getMeasuredWidth() + dp(16));

        keys = new FloatingKeys(this, DeviceStore.prefs(this), "keys");
        int[] codes = {NetClient.KEY_BACK, NetClient.KEY_HOME, NetClient.KEY_APP_SWITCH};
        for (int k = 0; k < 3; k++) {
            final int code = codes[k];
            KeyIconView key = new KeyIconView(this, k);
            key.setOnClickListener(v -> {
                if (!keys.keyAcceptable()) return;
                client.sendKey(code);
                keys.onKeyPressed();
            });
            keys.addKey(key);
        }
        keys.setAvoidView(menuBtn);
        root.addView(keys, new FrameLayout.LayoutParams(-2, -2));
        setContentView(root);

        decoder.setOnNeedKey(client::sendRequestKey);
        decoder.setOnHevcUnsupported(client::sendCodecFallback);
        decoder.setOnFirstFrame(client::sendDecodeOk);
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (r - l != or - ol || b - t != ob - ot) {
                client.sendViewport(r - l, b - t, dpi());
                layoutVideo();
            }
        });
        ui.post(tick);
        connect();
    }

    @Override protected void onDestroy() {
        ui.removeCallbacksAndMessages(null);
        micOn = false;
        client.close();
        decoder.release();
        player.stop();
        super.onDestroy();
    }

    private void connect() {
        String name = LordaVik.INSTANCE.hostname();
        final String clientName = name.isEmpty() ? Build.MODEL : name;
        final int w = root.getWidth() > 0 ? root.getWidth() : getResources().getDisplayMetrics().widthPixels;
        final int h = root.getHeight() > 0 ? root.getHeight() : getResources().getDisplayMetrics().heightPixels;
        new Thread(() -> client.connect(dev.ip, dev.port, dev.token, clientName, w, h, dpi()), "connect").start();
    }

    /** The video output: from the SurfaceHolder callbacks, or from a host that has no display. */
    void setSurface(Surface s) { decoder.setSurface(s); }

    // ===== NetClient.Listener (background threads) =====

    @Override public void onDeviceList(String json) {
        ui.post(() -> {
            LinearLayout m = AppDialog.menu(this);
            AppDialog d = AppDialog.create(this, "选择设备", m).cancelOnOutside(false).cancelable(false);
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    int id = o.getInt("id");
                    boolean hasBattery = o.has("battery");
                    int battery = o.optInt("battery", -1);
                    boolean charging = o.optBoolean("charging", false);
                    String label = o.optString("name", "设备 " + id)
                            + (hasBattery ? "  " + battery + "%" + (charging ? "⚡" : "") : "");
                    m.addView(AppDialog.menuItem(this, label, Ui.TEXT, v -> {
                        d.dismiss();
                        if (hasBattery) DeviceStore.updateBattery(this, dev.ip, dev.port, battery, charging);
                        client.chooseDevice(id);
                    }));
                }
            } catch (Exception e) {
                m.addView(AppDialog.messageView(this, "设备列表无法识别"));
            }
            d.button("取消", false, () -> { client.chooseDevice(-1); finish(); return true; }).show();
        });
    }

    @Override public void onConnected(int w, int h, int flags) {
        onVideoSize(w, h);
        player.start();
        int mode = DeviceStore.mode(this);
        if (mode >= 0 && client.isModeSupported()) client.sendMode(mode);
    }

    @Override public void onVideoSize(int w, int h) {
        decoder.setVideoSize(w, h);
        ui.post(() -> setVideoSize(w, h));
    }

    @Override public void onVideoCodec(int codecId) { decoder.setCodec(codecId); }

    @Override public void onFrame(byte[] annexB) { decoder.push(annexB); }

    @Override public void onAudio(byte[] audio) { player.feed(audio); }

    @Override public void onError(String message) {
        ui.post(() -> {
            if (isFinishing() || errorDialog != null) return;
            errorDialog = AppDialog.text(this, "连接中断", message).cancelable(false).cancelOnOutside(false)
                    .button("返回", false, () -> { finish(); return true; })
                    .button("重连", true, () -> { errorDialog = null; connect(); return true; })
                    .show();
        });
    }

    @Override public void onStatus(int devices, boolean streaming, boolean accessory) {
        remote = "转发端 " + (devices < 0 ? "?" : devices) + " 台" + (streaming ? " · 推流中" : " · 未推流")
                + (accessory ? " · 配件" : "");
    }

    @Override public void onCapability(boolean accessibility) { a11y = accessibility; }

    @Override public void onLatency(int rttMs) { rtt = rttMs; }

    @Override public void onDebugRequest() { client.sendDebug(debugJson()); }

    @Override public void onClipboard(String text) {
        ui.post(() -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("remote", text));
            toast("已收到对方剪贴板");
        });
    }

    @Override public void onModeResult(int st, int requested) {
        if (st == NetClient.MODE_RES_OK) DeviceStore.setMode(this, requested);
        String mode = requested == NetClient.MODE_VIRTUAL ? "虚拟屏模式" : "直连模式";
        String msg = st == NetClient.MODE_RES_OK ? "已切换到" + mode
                : st == NetClient.MODE_RES_UNSUPPORTED ? "对方不支持" + mode
                : st == NetClient.MODE_RES_READONLY ? "对方为只读，拒绝切换"
                : "切换" + mode + "失败";
        ui.post(() -> toast(msg));
    }

    @Override public void onShellResult(int requestId, String output) {
        ui.post(() -> AppDialog.text(this, "命令结果 #" + requestId, output.isEmpty() ? "（无输出）" : output)
                .button("好", true, null).show());
    }

    @Override public void onAppList(String appsJson) {
        ui.post(() -> {
            StringBuilder sb = new StringBuilder();
            try {
                JSONArray arr = new JSONArray(appsJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.optJSONObject(i);
                    sb.append(o == null ? arr.optString(i)
                            : o.optString("name") + "  " + o.optString("package")).append('\n');
                }
            } catch (Exception e) {
                sb.append(appsJson);
            }
            AppDialog.text(this, "应用列表", sb.toString().trim()).button("好", true, null).show();
        });
    }

    // ===== input =====

    /** Pointer events on the video, x/y normalised to 0..65535 over the video's content. */
    private void touch(View v, MotionEvent e) {
        int w = v.getWidth(), h = v.getHeight();
        if (w <= 0 || h <= 0) return;
        int am = e.getActionMasked();
        int action = am == MotionEvent.ACTION_DOWN || am == MotionEvent.ACTION_POINTER_DOWN ? NetClient.TOUCH_DOWN
                : am == MotionEvent.ACTION_MOVE ? NetClient.TOUCH_MOVE : NetClient.TOUCH_UP;
        for (int i = 0; i < e.getPointerCount(); i++) {
            boolean own = am == MotionEvent.ACTION_MOVE || am == MotionEvent.ACTION_CANCEL
                    || i == e.getActionIndex();
            if (!own) continue;
            int x = Math.max(0, Math.min(65535, Math.round(e.getX(i) / w * 65535f)));
            int y = Math.max(0, Math.min(65535, Math.round(e.getY(i) / h * 65535f)));
            int p = Math.max(0, Math.min(255, Math.round(e.getPressure(i) * 255f)));
            client.sendTouch(action, e.getPointerId(i), x, y, p);
        }
    }

    private void showMenu() {
        LinearLayout m = AppDialog.menu(this);
        AppDialog d = AppDialog.create(this, dev.name, m);
        String[] labels = {"标注箭头", "清除标注", "结束标注", player.isMuted() ? "取消静音" : "静音",
                micOn ? "关闭麦克风" : "麦克风", "发送剪贴板", "直连模式", "虚拟屏模式", "执行命令", "应用列表", "断开"};
        for (int i = 0; i < labels.length; i++) {
            final int which = i;
            m.addView(AppDialog.menuItem(this, labels[i], i == 10 ? 0xFFFF6B6B : Ui.TEXT,
                    v -> { d.dismiss(); menuPick(which); }));
        }
        d.button("关闭", false, null).show();
    }

    void menuPick(int which) {
        switch (which) {
            case 0: annotation.setTool(AnnotationView.TOOL_ARROW); break;
            case 1:
                annotation.clearLocal();
                client.sendAnnotate(AnnotationView.TOOL_CLEAR, 0, 0, 0, 0, 0);
                break;
            case 2: annotation.setTool(AnnotationView.TOOL_NONE); break;
            case 3: player.setMuted(!player.isMuted()); break;
            case 4: setMic(!micOn); break;
            case 5: sendClipboard(); break;
            case 6: case 7:
                if (!client.sendMode(which == 6 ? NetClient.MODE_DIRECT : NetClient.MODE_VIRTUAL))
                    toast("对方不支持切换显示模式");
                break;
            case 8: askCommand(); break;
            case 9: client.requestAppList(); toast("正在获取应用列表…"); break;
            default: finish();
        }
    }

    private void sendClipboard() {
        if (!client.isClipboardSupported()) { toast("对方不支持剪贴板"); return; }
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(this) : null;
        if (text == null || text.length() == 0) { toast("剪贴板为空"); return; }
        client.sendClipboard(text.toString());
        toast("已发送剪贴板");
    }

    private void askCommand() {
        EditText f = new EditText(this);
        f.setHint("命令");
        f.setTextColor(Ui.TEXT);
        f.setHintTextColor(Ui.DIM);
        AppDialog.create(this, "执行命令", Ui.pad(this, f)).button("取消", false, null).button("执行", true, () -> {
            String cmd = f.getText().toString().trim();
            if (cmd.isEmpty()) { toast("命令不能为空"); return false; }
            client.sendShellRequest(++shellSeq, cmd);
            return true;
        }).show();
    }

    private void setMic(boolean on) {
        if (on && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            return;
        }
        micOn = on;
        if (!on) return;
        new Thread(() -> {
            int min = AudioRecord.getMinBufferSize(AudioPlayer.RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord rec;
            try {
                rec = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioPlayer.RATE, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(min, MIC_BLOCK * 4));
                rec.startRecording();
            } catch (Exception e) {
                micOn = false;
                ui.post(() -> toast("无法打开麦克风"));
                return;
            }
            byte[] buf = new byte[MIC_BLOCK];
            while (micOn) {
                int n = rec.read(buf, 0, buf.length);
                if (n > 0) client.sendMic(Arrays.copyOf(buf, n));
                else if (n < 0) break;
            }
            rec.stop();
            rec.release();
        }, "mic").start();
        toast("麦克风已打开");
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        if (req == REQ_MIC && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) setMic(true);
        else if (req == REQ_MIC) toast("没有麦克风权限");
    }

    // ===== layout / status =====

    private void setVideoSize(int w, int h) {
        videoW = w; videoH = h;
        layoutVideo();
    }

    /** Keeps the video at its aspect ratio, centred in the screen. */
    private void layoutVideo() {
        int rw = root.getWidth(), rh = root.getHeight();
        if (videoW <= 0 || videoH <= 0 || rw <= 0 || rh <= 0) return;
        float s = Math.min(rw / (float) videoW, rh / (float) videoH);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                Math.round(videoW * s), Math.round(videoH * s), Gravity.CENTER);
        video.setLayoutParams(lp);
    }

    private String debugJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("fps", fps).put("kbps", kbps).put("rtt", rtt)
                    .put("video", videoW + "x" + videoH)
                    .put("decoded", decoder.hasOutput())
                    .put("out", decoder.outWidth() + "x" + decoder.outHeight())
                    .put("audio_bytes", player.writtenBytes())
                    .put("underruns", player.underruns())
                    .put("dropped", player.droppedBlocks())
                    .put("muted", player.isMuted())
                    .put("mic", micOn)
                    .put("sdk", Build.VERSION.SDK_INT);
        } catch (Exception ignored) {}
        return o.toString();
    }

    private int dpi() { return getResources().getDisplayMetrics().densityDpi; }

    private int dp(float v) { return Ui.dp(this, v); }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
